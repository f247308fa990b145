package com.gallaza.module.charge.constant;

/**
 * Status codes from 0 to 13; 13 reports a repeated transaction that already succeeded, so it is
 * not a failure.
 */
public interface CallbackCode {
	
	/**	成功	*/
	int SUCCESS		= 0;
	
	/**	服务器忙，请过段时间重试	*/
	int BUSY		= 1;
	
	/**	token已过期	*/
	int TOKEN_TIMEOUT	= 2;
	
	/**	找不到token	*/
	int TOKEN_NOT_FOUND	= 3;
	
	/**	无效的参数	*/
	int INVAILD_PARAM		= 4;
	
	/**	成功消耗token	*/
	int TOKEN_CONSUME_SUCCESS		= 5;
	
	/**	用户不存在	*/
	int USER_NOT_EXISTS		= 6;
	
	/**	验证服务器端程序错误	*/
	int PROGRAM_ERROR		= 7;
	
	/**	业务侧业务系统错误	*/
	int BUSINESS_ERROR		= 8;
	
	/**	扣款失败*/
	int TOKEN_CONSUME_FAIL  = 9;
	
	/**	网络错误	*/
	int NETWORK_ERROR		= 10;
	
	/**	非服务时间	*/
	int OUT_OF_SERVICE_TIME		= 11;
	
	/**	不满足使用条件	*/
	int CONDITIONS_NOT_ARRIVE		= 12;
	
	/**	重复交易，请求已经成功	*/
	int REPEAT_TRANSACTION_SUCCESS		= 13;
}
