/*
 * Receives two task-market callbacks under the tencent path, one asking whether a player finished
 * a task and one asking for its reward to be delivered, and forwards each to the game server
 * chosen by operator and server. Both handlers log the raw parameters, reject blank ones or an
 * unknown server with INVAILD_PARAM, build the map with RequestHelper, and send it through
 * SocketManager with a ChargeCmd command. The reply is parsed into a Result with JsonUtil, and
 * exceptions become CallbackCode error Results.
 */
package com.gallaza.charge.mvc.tencent;

import com.google.gson.reflect.TypeToken;
import com.gallaza.charge.entity.Server;
import com.gallaza.charge.facade.ChargeFacade;
import com.gallaza.charge.socket.CommunicationException;
import com.gallaza.charge.socket.ConnectionException;
import com.gallaza.charge.socket.SocketManager;
import com.gallaza.charge.util.JsonUtil;
import com.gallaza.module.charge.Result;
import com.gallaza.module.charge.constant.CallbackCode;
import com.gallaza.module.charge.helper.RequestHelper;
import com.gallaza.module.charge.socket.ChargeCmd;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 腾讯任务集市
 */

@RequestMapping("tencent")
@Controller
public class TaskMarketCallbackController {

	private static final Logger logger = LoggerFactory.getLogger(TaskMarketCallbackController.class);
	
	@Autowired
	private ChargeFacade chargeFacade;
	@Autowired
	private SocketManager clientManager;
	
	/**
	 * 查询任务集市是否完成
	 * @param openid	玩家平台ID
	 */
	@RequestMapping(value = "check_completion", method = RequestMethod.GET)
	@ResponseBody
	public Result<?> check_completion(@RequestParam String operator, @RequestParam String openid, @RequestParam String server){
		// Logged before validation, so rejected and malformed callbacks are recorded too.
		logger.error("充值服收到腾讯 查询任务集市是否完成  回调  openid : [{}], operator : [{}], server : [{}]", openid, operator, server);
		if(StringUtils.isBlank(openid) || StringUtils.isBlank(server) || StringUtils.isBlank(operator))
			return Result.ERROR(CallbackCode.INVAILD_PARAM, "参数错误");

		Server serverEntity = chargeFacade.getServer(operator, server);

		if(serverEntity == null)	return Result.ERROR(CallbackCode.INVAILD_PARAM, "参数错误");

		Result<?> result = Result.ERROR(CallbackCode.BUSY, "系统繁忙");
		try{
			// The server string is parsed only after getServer has matched it, so a non-numeric
			// server that still matches, for example "s1", throws NumberFormatException here and
			// ends as PROGRAM_ERROR rather than INVAILD_PARAM.
			Map<String, String> paramMap = RequestHelper.checkTaskCompletion(Integer.parseInt(server), openid);
			// The anonymous TypeToken subclass keeps the generic type Result<?> at runtime so
			// JsonUtil can turn the game server's reply into a Result.
			result = JsonUtil.fromJson(clientManager.request(serverEntity, ChargeCmd.QUERY_TASK_FINISHED, paramMap), new TypeToken<Result<?>>(){});
		} catch (CommunicationException e) {
			logger.error("腾讯回调请求游戏服异常!", e);
			result = Result.ERROR(CallbackCode.NETWORK_ERROR, "网络异常");
		} catch (ConnectionException e) {
			logger.error("腾讯回调请求游戏服异常!", e);
			result = Result.ERROR(CallbackCode.NETWORK_ERROR, "网络异常");
		} catch (Exception e) {
			logger.error("腾讯回调请求游戏服异常!", e);
			result = Result.ERROR(CallbackCode.PROGRAM_ERROR, "网络异常");
		}

		return result;
	}

	
	/**
	 * 任务集市发货回调
	 * @param contractId	礼包ID
	 */
	@RequestMapping(value = "provide_award", method = RequestMethod.GET)
	@ResponseBody
	public Result<?> provide_award(@RequestParam String operator, @RequestParam String openid, @RequestParam String server,
								   @RequestParam String contractId, @RequestParam(required = false, defaultValue = "-1") String step){
		logger.error("充值服收到腾讯 任务集市发货回调  openid : [{}], operator : [{}], server : [{}], contractId : [{}], step : [{}]",
				openid, operator, server, contractId, step);
		if(StringUtils.isBlank(openid) || StringUtils.isBlank(server) || StringUtils.isBlank(operator) || StringUtils.isBlank(contractId))
			return Result.ERROR(CallbackCode.INVAILD_PARAM, "参数错误");

		Server serverEntity = chargeFacade.getServer(operator, server);

		if(serverEntity == null)	return Result.ERROR(CallbackCode.INVAILD_PARAM, "参数错误");

		Result<?> result = Result.ERROR(CallbackCode.BUSY, "系统繁忙");
		try{
			// step defaults to "-1" when absent and is parsed to the int -1; a value such as "two"
			// throws NumberFormatException and returns PROGRAM_ERROR, as does a non-numeric
			// server.
			Map<String, String> paramMap = RequestHelper.taskProvideAward(Integer.parseInt(server), openid, contractId, Integer.parseInt(step));
			result = JsonUtil.fromJson(clientManager.request(serverEntity, ChargeCmd.TASK_REWARD_CALL_BACK, paramMap), new TypeToken<Result<?>>(){});
		} catch (CommunicationException e) {
			logger.error("腾讯回调请求游戏服异常!", e);
			result = Result.ERROR(CallbackCode.NETWORK_ERROR, "网络异常");
		} catch (ConnectionException e) {
			logger.error("腾讯回调请求游戏服异常!", e);
			result = Result.ERROR(CallbackCode.NETWORK_ERROR, "网络异常");
		} catch (Exception e) {
			// Every other exception is reported as PROGRAM_ERROR, kept apart from the
			// NETWORK_ERROR used for the two socket exceptions.
			logger.error("腾讯回调请求游戏服异常!", e);
			result = Result.ERROR(CallbackCode.PROGRAM_ERROR, "网络异常");
		}

		return result;
	}
}
