/*
 * Holds one int module id and a set of String keys, each key's value being its own name written in
 * camelCase or snake_case.
 */
package com.gallaza.module.charge.constant;

/**
 * Interface fields are implicitly public static final, so these are compile-time constants copied
 * into callers, which must be recompiled when a value changes.
 */
public interface ChargeConstant {

	public int MODULE_ID = 100;

	public String CMD = "cmd";

	public String SERVER = "server";

	public String SIGN = "sign";

	public String USER_ID = "userId";
	
	public String USER_NAME = "userName";

	public String PLAYER_ID = "playerId";
	
	public String PLAYER_NAME = "playerName";

	public String GOLD = "gold";

	public String COIN = "coin";

	public String COUPON = "coupon";

	public String ORDER = "order";
	
	public String NAME = "name";
	
	public String CONTENT = "content";
	
	public String TOKEN = "token";
	
	public String AMT = "amt";
	
	/**
	 * Unlike most keys here, this one and the next are snake_case, so their exact spelling must be
	 * kept.
	 */
	public String PAYAMT_COINS = "payamt_coins";
	
	public String PUBACCT_PAYAMT_COINS = "pubacct_payamt_coins";
	
	public String RMB = "rmb";
	
	public String INCOME = "income";
	
	public String DETAIL = "detail";
	
	/**	活动ID	*/
	public String ACTIVITY_ID = "activityId";
	
	/**	订单号	*/
	public String BILLNO = "billno";
	
	/** 协议id */
	public String CONTRACT_ID = "contractId";
	
	/** 周期数 */
	public String CYCLE = "cycle";
	
	/** 间隔步长 */
	public String STEP = "step";
	
	/** 物品id */
	public String GOODS_ID = "goodsId";
}
