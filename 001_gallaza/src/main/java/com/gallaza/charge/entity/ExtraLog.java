/*
 * valueOf takes the charge's operator, server and order number from a ChargeLog as copied strings
 * instead of linking to the log row. It keeps the Extra as a many-to-one reference, along with the
 * integer the game server returned.
 */
package com.gallaza.charge.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * 一次充值所得额外收益的记录，result 为游戏服务器的返回值；充值以运营商、服务器与订单号标识
 */
@Entity
@Table(name = "charge_extra_log")
public class ExtraLog {

	@Id
	@GenericGenerator(name = "system-uuid", strategy = "uuid")
	@GeneratedValue(generator = "system-uuid")
	@Column(columnDefinition = "char(32)")
	private String id;

	private String operator;

	private String server;

	private String orderId;

	@ManyToOne
	private Extra extra;

	/**
	 * Boxed, so a null passed to valueOf is stored as is.
	 */
	private Integer result;

	public static ExtraLog valueOf(ChargeLog chargeLog, Extra extra, Integer result) {
		ExtraLog log = new ExtraLog();
		log.operator = chargeLog.getOperator();
		log.server = chargeLog.getServer();
		log.orderId = chargeLog.getOrderId();
		log.extra = extra;
		log.result = result;
		return log;
	}

	public Extra getExtra() {
		return extra;
	}
}
