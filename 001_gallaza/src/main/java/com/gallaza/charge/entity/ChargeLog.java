/*
 * Records one charge as a persisted row: the operator and server strings copied from a Server, the
 * order number, the charged user, the amounts, the item, a status and a millisecond timestamp.
 * Instances come from the two valueOf factories. The UserInfo variant unpacks the user name and
 * player id and passes them to the other factory. That factory fills every field except id, status
 * and time.
 */
package com.gallaza.charge.entity;

import com.gallaza.charge.entity.type.ChargeLogStatus;
import com.gallaza.module.charge.model.UserInfo;

import java.util.Currency;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * 充值记录
 */
@Entity
@Table(name = "charge_log")
public class ChargeLog {

	@Id
	@GenericGenerator(name = "system-uuid", strategy = "uuid")
	@GeneratedValue(generator = "system-uuid")
	@Column(columnDefinition = "char(32)")
	private String id;

	/**
	 * 运营商标识
	 */
	private String operator;

	/**
	 * 服务器标识
	 */
	private String server;

	/**
	 * 平台订单号
	 */
	private String orderId;

	/**
	 * 充值目标用户ID
	 */
	private long target;

	private Currency currency;

	private int money;

	private int gold;

	private int goodsId;

	private String userName;

	private long playerId;

	/**
	 * Stored as the enum constant's name. A new log starts as COMPLETE until setStatus changes it.
	 */
	@Enumerated(EnumType.STRING)
	private ChargeLogStatus status = ChargeLogStatus.COMPLETE;

	/**
	 * 充值时间(毫秒)
	 */
	private long time = System.currentTimeMillis();

	private String remark;

	public static ChargeLog valueOf(Server server, String order, long target, Currency currency, int money, int gold, int goodsId, UserInfo userInfo, String remark) {
		if (userInfo == null) {
			// Without user info, the log keeps a null user name and player id 0.
			return valueOf(server, order, target, currency, money, gold, goodsId, null, 0, remark);
		}
		return valueOf(server, order, target, currency, money, gold, goodsId, userInfo.getUserName(), userInfo.getPlayerId(), remark);
	}

	public static ChargeLog valueOf(Server server, String order, long target, Currency currency, int money, int gold, int goodsId, String userName, long playerId, String remark) {
		ChargeLog result = new ChargeLog();
		// Only the two identifying strings are kept, not a reference to the Server row, so a later
		// setOperator or setServer on that object leaves this log's values unchanged.
		result.operator = server.getOperator();
		result.server = server.getServer();
		result.orderId = order;
		result.target = target;
		result.currency = currency;
		result.money = money;
		result.gold = gold;
		result.goodsId = goodsId;
		result.userName = userName;
		result.playerId = playerId;
		result.remark = remark;
		return result;
	}

	public String getId() {
		return id;
	}

	public String getOperator() {
		return operator;
	}

	public String getServer() {
		return server;
	}

	public String getOrderId() {
		return orderId;
	}

	public long getTarget() {
		return target;
	}

	public Currency getCurrency() {
		return currency;
	}

	public int getMoney() {
		return money;
	}

	public int getGold() {
		return gold;
	}

	public int getGoodsId() {
		return goodsId;
	}

	public String getUserName() {
		return userName;
	}

	public long getPlayerId() {
		return playerId;
	}

	public ChargeLogStatus getStatus() {
		return status;
	}

	public void setStatus(ChargeLogStatus status) {
		this.status = status;
	}

	public long getTime() {
		return time;
	}

	public String getRemark() {
		return remark;
	}

	@Override
	public String toString() {
		// Leaves out currency, item, user name, player id, time and remark, e.g. OP-S order:A1
		// target:7 money:100 gold:10000 status:COMPLETE.
		return operator + "-" + server + " order:" + orderId + " target:" + target + " money:" + money + " gold:" + gold + " status:" + status;
	}
}
