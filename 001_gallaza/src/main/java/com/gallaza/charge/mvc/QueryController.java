/*
 * Answers read-only lookups of game users by relaying them to the game server over a socket. Every
 * handler first resolves the operator and server pair through chargeFacade and rejects unknown
 * pairs. It then builds the request map with RequestHelper from the entity's own server identifier
 * and sends it with clientManager under a ChargeCmd. The JSON reply is parsed into a typed Result.
 * A success is passed on, or reformatted for the name lookups. Any other code becomes a
 * lookup-specific error, and a SocketException becomes SOCKET_ERROR.
 */
package com.gallaza.charge.mvc;

import com.google.gson.reflect.TypeToken;
import com.gallaza.charge.constant.QueryCode;
import com.gallaza.charge.entity.Server;
import com.gallaza.charge.facade.ChargeFacade;
import com.gallaza.charge.socket.SocketException;
import com.gallaza.charge.socket.SocketManager;
import com.gallaza.charge.util.JsonUtil;
import com.gallaza.module.charge.Result;
import com.gallaza.module.charge.constant.ResultCode;
import com.gallaza.module.charge.helper.RequestHelper;
import com.gallaza.module.charge.model.UserInfo;
import com.gallaza.module.charge.socket.ChargeCmd;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 查询接口，提供对游戏内数据的各种查询，所返回的所有数据，不应该对其进行任何可能的操作，仅限查看，否则会对游戏进行数据污染
 * 
 */
@Controller
@RequestMapping("query")
public class QueryController {
	/**
	 * Carries each command to the game server that the resolved Server entity describes, and
	 * returns its reply as a JSON string.
	 */
	@Autowired
	private SocketManager clientManager;
	@Autowired
	private ChargeFacade chargeFacade;

	/**
	 * 查询所输入的昵称是否存在对应的用户
	 * 
	 * @param name
	 *            待查询的用户昵称
	 * @param operator
	 *            运营商名称
	 * @param server
	 *            服务器标识
	 * @return 查询结果，Content即为所查询的UserId
	 */
	@RequestMapping("{operator}/{server}/by/username")
	public @ResponseBody
	Result<String> verifyUsername(@PathVariable String operator,
			@PathVariable String server, @RequestParam String name) {
		// Resolving the entity first means a bad operator or server never reaches the socket
		// layer; null maps to INVALID_SERVER.
		Server serverEntity = chargeFacade.getServer(operator, server);
		if (serverEntity == null)
			return Result.ERROR(QueryCode.INVALID_SERVER, "无效的运营商或服务器标识");

		// Only read after a success reply, so the zero start value never reaches the caller.
		long userId = 0;
		try {
			// The map is built from serverEntity.getServer(), the entity's value, not the raw path
			// text.
			Map<String, String> value = RequestHelper.queryUserByName(
					serverEntity.getServer(), name);
			String json = clientManager.request(serverEntity, ChargeCmd.QUERY_USER_BY_NAME, value);
			// The anonymous TypeToken subclass keeps the generic type Result<Long> at run time, so
			// Gson can parse content as a Long and not as a raw number or map.
			Result<Long> result = JsonUtil.fromJson(json,
					new TypeToken<Result<Long>>() {
					});
			// Any non-success code from the game, such as an unknown name, is replaced by this
			// controller's own code and message; the game's own message is not passed on.
			if (result.getCode() != ResultCode.SUCCESS)
				return Result.ERROR(QueryCode.INVALID_USER_ID, "无效的用户标识");
			userId = result.getContent();
		} catch (SocketException e) {
			// Only SocketException becomes an error result; any other exception thrown in this
			// block leaves the method.
			return Result.ERROR(QueryCode.SOCKET_ERROR, "与游戏服务器通信异常");
		}

		// The id goes out as text: content 10086 gives Result.SUCCESS("10086"), matching the
		// declared Result<String>.
		return Result.SUCCESS(Long.toString(userId));
	}

	/**
	 * 根据用户昵称查询用户信息
	 * <p>
	 * 返回的Content封装为{@link UserInfo}，由Json转换提取
	 * 
	 * @param name
	 *            待查询的用户昵称
	 * @param operator
	 *            运营商名称
	 * @param server
	 *            服务器标识
	 * @return 查询结果
	 */
	@RequestMapping("{operator}/{server}/userinfo/by/username")
	public @ResponseBody
	Result<?> getUserInfoByUser(@RequestParam String name,
			@PathVariable String operator, @PathVariable String server) {
		Server serverEntity = chargeFacade.getServer(operator, server);
		if (serverEntity == null)
			return Result.ERROR(QueryCode.INVALID_SERVER, "无效的运营商或服务器标识");
		try {
			Map<String, String> value = RequestHelper.getUserInfoByUserName(
					serverEntity.getServer(), name);
			// Same flow as the name check, but a success reply is returned as parsed, with its
			// UserInfo content unchanged.
			String json = clientManager.request(serverEntity, ChargeCmd.GET_USERINFO_BY_USER_NAME, value);
			Result<UserInfo> result = JsonUtil.fromJson(json,
					new TypeToken<Result<UserInfo>>() {
					});
			if (result.getCode() == ResultCode.SUCCESS)
				return result;
			// Reached for every non-success code, so any game-side failure looks like an unknown
			// user name to the caller.
			return Result.ERROR(QueryCode.INVALID_USER_NAME, "无效的用户名");
		} catch (SocketException e) {
			return Result.ERROR(QueryCode.SOCKET_ERROR, "与游戏服务器通信异常");
		}
	}

	/**
	 * 根据角色名查询用户信息
	 * <p>
	 * 返回的Content封装为{@link UserInfo}，由Json转换提取
	 * 
	 * @param name
	 *            待查询的角色名
	 * @param operator
	 *            运营商名称
	 * @param server
	 *            服务器标识
	 * @return 查询结果
	 */
	@RequestMapping("{operator}/{server}/userinfo/by/playername")
	public @ResponseBody
	Result<?> getUserInfoByPlayer(@RequestParam String name,
			@PathVariable String operator, @PathVariable String server) {
		Server serverEntity = chargeFacade.getServer(operator, server);
		if (serverEntity == null)
			return Result.ERROR(QueryCode.INVALID_SERVER, "无效的运营商或服务器标识");
		try {
			Map<String, String> value = RequestHelper.getUserInfoByPlayerName(
					serverEntity.getServer(), name);
			// Looks up by role name, not account name; only the command and the failure code
			// differ from the user-name handler.
			String json = clientManager.request(serverEntity, ChargeCmd.GET_USERINFO_BY_PLAYER_NAME, value);
			Result<UserInfo> result = JsonUtil.fromJson(json,
					new TypeToken<Result<UserInfo>>() {
					});
			if (result.getCode() == ResultCode.SUCCESS)
				return result;
			return Result.ERROR(QueryCode.INVALID_PLAYER_NAME, "无效的角色名");
		} catch (SocketException e) {
			return Result.ERROR(QueryCode.SOCKET_ERROR, "与游戏服务器通信异常");
		}
	}

	/**
	 * 根据用户标识查询用户信息
	 * <p>
	 * 返回的Content封装为{@link UserInfo}，由Json转换提取
	 * 
	 * @param id
	 *            待查询的用户标识
	 * @param operator
	 *            运营商名称
	 * @param server
	 *            服务器标识
	 * @return 查询结果
	 */
	@RequestMapping("{operator}/{server}/userinfo/by/userid")
	public @ResponseBody
	Result<?> getUserInfoByUser(@RequestParam long id,
			@PathVariable String operator, @PathVariable String server) {
		// This overload shares the Java name with the name-based one, but Spring tells them apart
		// by the userid path; the id must parse as a long or binding fails before this body runs.
		Server serverEntity = chargeFacade.getServer(operator, server);
		if (serverEntity == null)
			return Result.ERROR(QueryCode.INVALID_SERVER, "无效的运营商或服务器标识");
		try {
			Map<String, String> value = RequestHelper.getUserInfoByUserId(
					serverEntity.getServer(), id);
			String json = clientManager.request(serverEntity, ChargeCmd.GET_USERINFO_BY_USER_ID, value);
			Result<UserInfo> result = JsonUtil.fromJson(json,
					new TypeToken<Result<UserInfo>>() {
					});
			if (result.getCode() == ResultCode.SUCCESS)
				return result;
			return Result.ERROR(QueryCode.INVALID_USER_ID, "无效的用户标识");
		} catch (SocketException e) {
			return Result.ERROR(QueryCode.SOCKET_ERROR, "与游戏服务器通信异常");
		}
	}

	/**
	 * 根据角色标识查询用户信息
	 * <p>
	 * 返回的Content封装为{@link UserInfo}，由Json转换提取
	 * 
	 * @param id
	 *            待查询的角色标识
	 * @param operator
	 *            运营商名称
	 * @param server
	 *            服务器标识
	 * @return 查询结果
	 */
	@RequestMapping("{operator}/{server}/userinfo/by/playerid")
	public @ResponseBody
	Result<?> getUserInfoByPlayer(@RequestParam long id,
			@PathVariable String operator, @PathVariable String server) {
		// Same flow keyed by a numeric role id; a non-success reply maps to INVALID_PLAYER_ID.
		Server serverEntity = chargeFacade.getServer(operator, server);
		if (serverEntity == null)
			return Result.ERROR(QueryCode.INVALID_SERVER, "无效的运营商或服务器标识");
		try {
			Map<String, String> value = RequestHelper.getUserInfoByPlayerId(
					serverEntity.getServer(), id);
			String json = clientManager.request(serverEntity, ChargeCmd.GET_USERINFO_BY_PLAYER_ID, value);
			Result<UserInfo> result = JsonUtil.fromJson(json,
					new TypeToken<Result<UserInfo>>() {
					});
			if (result.getCode() == ResultCode.SUCCESS)
				return result;
			return Result.ERROR(QueryCode.INVALID_PLAYER_ID, "无效的角色标识");
		} catch (SocketException e) {
			return Result.ERROR(QueryCode.SOCKET_ERROR, "与游戏服务器通信异常");
		}
	}

	/**
	 * 查询所输入的昵称是否存在对应的用户
	 * <p>
	 * 旧式路径，新式路径为：{operator}/{server}/by/username
	 * 
	 * @param name
	 *            待查询的用户昵称
	 * @param operator
	 *            运营商名称
	 * @param server
	 *            服务器标识
	 * @return 查询结果，Content即为所查询的UserId
	 */
	@RequestMapping("{operator}/{server}/username/{name}")
	public @ResponseBody
	Result<String> oldVerifyUsername(@PathVariable String name,
			@PathVariable String operator, @PathVariable String server) {
		// Body matches verifyUsername step for step; only the name now comes from the last path
		// segment, not a request parameter.
		Server serverEntity = chargeFacade.getServer(operator, server);
		if (serverEntity == null)
			return Result.ERROR(QueryCode.INVALID_SERVER, "无效的运营商或服务器标识");

		long userId = 0;
		try {
			Map<String, String> value = RequestHelper.queryUserByName(
					serverEntity.getServer(), name);
			String json = clientManager.request(serverEntity, ChargeCmd.QUERY_USER_BY_NAME, value);
			Result<Long> result = JsonUtil.fromJson(json,
					new TypeToken<Result<Long>>() {
					});
			if (result.getCode() != ResultCode.SUCCESS)
				return Result.ERROR(QueryCode.INVALID_USER_ID, "无效的用户标识");
			userId = result.getContent();
		} catch (SocketException e) {
			return Result.ERROR(QueryCode.SOCKET_ERROR, "与游戏服务器通信异常");
		}

		return Result.SUCCESS(Long.toString(userId));
	}
}
