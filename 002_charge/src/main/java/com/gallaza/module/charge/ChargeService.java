package com.gallaza.module.charge;

import com.gallaza.module.charge.model.TecentParameter;
import com.gallaza.module.charge.model.UserInfo;

/**
 * Charge and lookup operations for a named game server; failures come back wrapped in a Result
 * rather than thrown.
 */
public interface ChargeService {

	/**
	 * Cash and bound cash are separate int amounts credited in one call; orderInfo identifies the
	 * order.
	 */
	public Result<UserInfo> chargeToUser(String serverName, long userId,
			int cashAmount, int bindCashAmount, int activityId,
			String orderInfo);

	/**
	 * Returns a plain int status code instead of a Result.
	 */
	public int givePresentToUser(String serverName, long userId, String title,
			String text);

	/**
	 * Both lookups take a server name and a user or player name and return a long id inside a Result.
	 */
	public Result<Long> queryUser(String serverName, String userName);

	public Result<Long> queryPlayer(String serverName, String playerName);

	/**
	 * 根据UserId逻辑id查询用户信息
	 * 
	 * @param serverName
	 * @param userId
	 * @return 出错信息转换成Result包装后返回
	 */
	public Result<UserInfo> getUserInfoByUser(String serverName, long userId);

	/**
	 * 根据 userName 查询用户信息
	 * 
	 * @param serverName
	 * @param userName
	 */
	public Result<UserInfo> getUserInfoByUser(String serverName, String userName);

	/**
	 * 根据 playerId 查询用户信息
	 * 
	 * @param serverName
	 * @param playerId
	 */
	public Result<UserInfo> getUserInfoByPlayer(String serverName, long playerId);

	/**
	 * 根据 playerName 查询用户信息
	 * 
	 * @param serverName
	 * @param playerName
	 */
	public Result<UserInfo> getUserInfoByPlayer(String serverName,
			String playerName);

	/**
	 * Consumes a token against the given API and returns the parsed parameters.
	 */
	public Result<TecentParameter> consumeToken(String tecentApi, String token);
}
