/*
 * Assigns int command codes: 10001 to 10008 for charging, presents, name lookups and user-info
 * queries, then 100 to 103 for the token and callback commands.
 */
package com.gallaza.module.charge.socket;

public interface ChargeCmd {
	public static final int CHARGE_TO_USER					= 10001;

	public static final int GIVE_PRESENT_TO_USER			= 10002;
	
	public static final int QUERY_USER_BY_NAME 				= 10003;
	
	public static final int QUERY_PLAYER_BY_NAME 			= 10004;
	
	public static final int GET_USERINFO_BY_USER_ID			= 10005;
	
	public static final int GET_USERINFO_BY_USER_NAME		= 10006;
	
	public static final int GET_USERINFO_BY_PLAYER_ID		= 10007;
	
	public static final int GET_USERINFO_BY_PLAYER_NAME		= 10008;

	/**
	 * Numbering drops to the 100 range here, and this value is the same as MODULE_ID in
	 * ChargeConstant.
	 */
	public static final int CONSUME_TOKEN					= 100;

	/** 预发货，玩家收礼品成功，掉用此回调函数 */
	public final static int FEED_CALL_BACK					= 101;

	/** 任务完成,调用回调 */
	public final static int TASK_REWARD_CALL_BACK			= 102;
	
	/** 查询任务完成 */
	public final static int QUERY_TASK_FINISHED				= 103;
}
