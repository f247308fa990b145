/*
 * Every builder returns a new HashMap. Most start from toServer, which puts the server and one
 * identifying key, and then add their own entries as strings. chargeVip and queryGameOnline return
 * Object maps without a server entry, and consumeToken has none either. The Tencent task and feed
 * builders take the server as an int and store its decimal text.
 */
package com.gallaza.module.charge.helper;

import static com.gallaza.module.charge.constant.ChargeConstant.*;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the parameter maps of the commands sent to the game server. The maps are mutable, so a
 * sender may add its own keys.
 */
public class RequestHelper {

	/**
	 * For example, toCharge("S", 1001, 300, 1, "ORDER-H", "sign") gives server S, user id "1001",
	 * gold "300", goods id "1", and the order and sign as given.
	 */
	public static Map<String, String> toCharge(String server, long userId, int gold, int goodsId, String order, String sign) {
		Map<String, String> value = toUser(server, userId);
		value.put(GOLD, String.valueOf(gold));
		value.put(GOODS_ID, String.valueOf(goodsId));
		value.put(ORDER, order);
		value.put(SIGN, sign);
		return value;
	}

	public static Map<String, String> toGivePresent(String server, long userId, String name, String content) {
		Map<String, String> value = toUser(server, userId);
		value.put(NAME, name);
		value.put(CONTENT, content);
		return value;
	}

	/**
	 * Gives the same map as getUserInfoByUserName.
	 */
	public static Map<String, String> queryUserByName(String server, String name) {
		return getUserInfoByUserName(server, name);
	}

	public static Map<String, String> getUserInfoByUserName(String server, String userName) {
		return toServer(server, USER_NAME, userName);
	}

	public static Map<String, String> getUserInfoByPlayerName(String server, String playerName) {
		return toServer(server, PLAYER_NAME, playerName);
	}

	public static Map<String, String> getUserInfoByUserId(String server, long userId) {
		return toUser(server, userId);
	}

	public static Map<String, String> getUserInfoByPlayerId(String server, long playerId) {
		return toServer(server, PLAYER_ID, String.valueOf(playerId));
	}

	/**
	 * Values keep their Java types: a Long user id and Integer gold and cycle, not strings.
	 */
	public static Map<String, Object> chargeVip(long userId, int gold, int cycle, String order) {
		Map<String, Object> value = new HashMap<String, Object>();
		value.put(USER_ID, userId);
		value.put(GOLD, gold);
		value.put(CYCLE, cycle);
		value.put(ORDER, order);
		return value;
	}

	/**
	 * Empty but mutable; the online query carries no parameters.
	 */
	public static Map<String, Object> queryGameOnline() {
		return new HashMap<String, Object>();
	}

	/**
	 * The Tencent openid is the player's platform id, sent as the user name.
	 */
	public static Map<String, String> consumeToken(String openid, String token, int income, String detail) {
		Map<String, String> value = new HashMap<String, String>();
		value.put(USER_NAME, openid);
		value.put(TOKEN, token);
		value.put(INCOME, String.valueOf(income));
		value.put(DETAIL, detail);
		return value;
	}

	/**
	 * Built on checkTaskCompletion, so it already holds the server and the openid as user name.
	 */
	public static Map<String, String> consumeFeedToken(int server, String openid, String activityId, String token, String billno) {
		Map<String, String> value = checkTaskCompletion(server, openid);
		value.put(ACTIVITY_ID, activityId);
		value.put(TOKEN, token);
		value.put(BILLNO, billno);
		return value;
	}

	public static Map<String, String> checkTaskCompletion(int server, String openid) {
		return toServer(String.valueOf(server), USER_NAME, openid);
	}

	public static Map<String, String> taskProvideAward(int server, String openid, String contractId, int step) {
		Map<String, String> value = checkTaskCompletion(server, openid);
		value.put(CONTRACT_ID, contractId);
		value.put(STEP, String.valueOf(step));
		return value;
	}

	private static Map<String, String> toUser(String server, long userId) {
		return toServer(server, USER_ID, String.valueOf(userId));
	}

	/**
	 * A caller that later puts a key already present replaces its value.
	 */
	private static Map<String, String> toServer(String server, String key, String value) {
		Map<String, String> map = new HashMap<String, String>();
		map.put(SERVER, server);
		map.put(key, value);
		return map;
	}
}
