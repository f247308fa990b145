/*
 * Integer result codes for the token endpoint: zero on success, a distinct negative value per
 * rejection.
 */
package com.gallaza.charge.mvc.tencent;

/**
 * 相关错误代码定义
 */
public interface TokenCode {
	
	public static final int SUCCESS = 0;
	
	/**
	 * 无效的运营商或者服务器标识
	 */
	public static final int INVALID_SERVER = -1;

	/**
	 * 无效的验证码
	 */
	public static final int INVAILD_SIGN = -2;
	
	/**
	 * 无效的Token(已经存在或者格式不对)
	 */
	public static final int INVAILD_TOKEN = -3;
}
