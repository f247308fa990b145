/*
 * Shared integer result codes: zero means success and each failure kind has its own negative value
 * from -1 to -8, so any negative result signals failure.
 */
package com.gallaza.module.charge.constant;

public interface CommonResultCode {
	
	/** 成功 */						
	int	SUCCESS 						= 0;
	
	/** 服务器无响应			*/	
	int SERVER_NO_RESPONSE	            = -1;
	
	/** 服务器程序错误			*/	
	int SERVER_PROGRAMME_ERROR			= -2;
	
	/**	网络错误	*/					
	int NETWORK_ERROR					= -3;
	
	/** 该用户不存在	*/			
	int	USER_NOT_EXISTS					= -4;
	
	/**	业务侧业务条件不满足	*/		
	int BUSSINESS_CONDITIONS_NOT_OK     = -5;
	
	/** 已经请求	*/			
	int ORDER_REPEAT                    = -6;
	
	/**	sign校验错误，无权限  */				
	int NO_RIFHT                        = -7;
	
	/** 参数错误	*/			
	int PARAM_ERROR 					= -8;
	
}
