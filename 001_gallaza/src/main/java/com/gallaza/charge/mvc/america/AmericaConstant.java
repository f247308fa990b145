/*
 * Numeric module and command ids for the VIP game-server requests, plus a key string.
 */
package com.gallaza.charge.mvc.america;

public interface AmericaConstant {
	
	/** 模块定义 */
	int MODULE_ID = 103;
	
	String AMERICA_VIP = "AMERICA_VIP";
	
	/** 查询玩家信息，用户名 */
	int QUERY_USER_BY_NAME = 1;
	/** 开通月卡 */
	int OPEN_VIP = 2;
	

}
