/*
 * Carries a ChargeLog's order fields as a plain mutable bean. valueOf copies operator, server,
 * order number, target, money, gold, item id and time, and leaves out id, currency, user name,
 * player id, status and remark.
 */
package com.gallaza.charge.model;

import com.gallaza.charge.entity.ChargeLog;

/**
 * 管理后台查询的支付记录
 */
public class PayLog {

	private String operator;

	private String server;

	/**
	 * Named order here but filled from the log's orderId.
	 */
	private String order;

	private long target;

	private int money;

	private int gold;

	private int goodsId;

	/**
	 * Milliseconds, copied unchanged from the log.
	 */
	private long time;

	public static PayLog valueOf(ChargeLog log) {
		PayLog result = new PayLog();
		result.operator = log.getOperator();
		result.server = log.getServer();
		result.order = log.getOrderId();
		result.target = log.getTarget();
		result.money = log.getMoney();
		result.gold = log.getGold();
		result.goodsId = log.getGoodsId();
		result.time = log.getTime();
		return result;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public long getTarget() {
		return target;
	}

	public void setTarget(long target) {
		this.target = target;
	}

	public int getMoney() {
		return money;
	}

	public void setMoney(int money) {
		this.money = money;
	}

	public int getGold() {
		return gold;
	}

	public void setGold(int gold) {
		this.gold = gold;
	}

	public int getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(int goodsId) {
		this.goodsId = goodsId;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
