/*
 * Lists int result codes: zero means success, and each failure has its own negative code from
 * -8801 to -8807.
 */
package com.gallaza.module.charge.constant;

public interface ResultCode {
	/**
	 * The only non-negative code here.
	 */
	public final static int SUCCESS				= 0;

	/** 用户不存在 */
	public final static int USER_NOT_FOUND		= -8801;

	/** 玩家不存在 */
	public final static int PLAYER_NOT_FOUND	= -8802;
	
	/** 充值重复 */
	public final static int CHARGE_DUPLICATE	= -8803;
	
	/** 程序异常 */
	public final static int PROGRAM_EXCEPTION	= -8804;
	
	/** 充值超时	*/
	public final static int CHARGE_TIME_OUT		= -8805;
	
	/** 参数错误	*/
	public final static int PARAM_ERROR			= -8806;
	
	/** 订单ID不存在	*/
	public final static int CHARGE_NOT_EXISTS			= -8807;
}
