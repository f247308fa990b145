package com.gallaza.charge.mvc.america;

/**
 * Codes returned as the chargeVip response body; game server codes pass through unchanged.
 */
public interface AmericaResultCode {

	/** 平台错误 */
	int PROGRAM_ERROR = -1;
	/** 通信错误 */
	int NETWORK_ERROR = -2;
	
	/** 成功 */
	int SUCESS = 0;
	/** 签名错误 */
	int SIG_ERROR = 1;
	/** 玩家不存在 */
	int USER_NOT_EXISTS = 2;
	/** 参数错误 */
	int PARAM_ERROR = 3;
	/** 非法IP */
	int ILLEGAL_IP = 4;
	/** 订单重复 */
	int ORDER_DUPLICATE = 5;
	
	
}
