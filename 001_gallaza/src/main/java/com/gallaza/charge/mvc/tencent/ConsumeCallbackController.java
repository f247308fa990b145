/*
 * Relays the payment platform's consume callback to a game server. It checks the four required
 * parameters and resolves the server from operator and server name through the charge facade. It
 * then sends a CONSUME_TOKEN request with openid, token, income and detail over the socket
 * manager. The game server's JSON reply is returned as the Result, and exceptions become error
 * Results.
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
 * 腾讯消耗回调接口
 */
@RequestMapping("tencent")
@Controller
public class ConsumeCallbackController {

	private static final Logger logger = LoggerFactory.getLogger(ConsumeCallbackController.class);

	@Autowired
	private ChargeFacade chargeFacade;

	@Autowired
	private SocketManager clientManager;

	/**
	 * income defaults to 0 and detail to "{}" when the request omits them.
	 */
	@RequestMapping(value = "consume_callback", method = RequestMethod.GET)
	@ResponseBody
	public Result<?> callback(@RequestParam String operator, @RequestParam String openid, @RequestParam String server,
			@RequestParam String token,
			@RequestParam(required = false, defaultValue = "0")int income,
			@RequestParam(required = false, defaultValue = "{}")String detail) {
		// Logged at error level on every call, with the token and the current epoch milliseconds.
		logger.error("充值服收到腾讯 token [{}] 回调 , 当前时间 [{}].",token,System.currentTimeMillis());
		if (StringUtils.isBlank(operator) || StringUtils.isBlank(openid) 
				|| StringUtils.isBlank(server) || StringUtils.isBlank(token)) {
			return Result.ERROR(CallbackCode.INVAILD_PARAM,"参数错误");
		}

		//查询运营商下的服
		Server serverEntity = chargeFacade.getServer(operator, server);
		
		// An unknown operator and server pair gets the same INVAILD_PARAM answer as a blank
		// parameter.
		if(serverEntity == null) {
			return Result.ERROR(CallbackCode.INVAILD_PARAM,"参数错误");
		}
		
		// Default answer, replaced by the game server's reply or by one of the catch branches.
		Result<?> result = Result.ERROR(CallbackCode.BUSY,"系统繁忙");
		try {
			Map<String, String> consumeTokeMap = RequestHelper.consumeToken(openid,token,income,detail);
			
			result = JsonUtil.fromJson(clientManager.request(serverEntity, ChargeCmd.CONSUME_TOKEN, consumeTokeMap),
					new TypeToken<Result<?>>() {
			});
		} catch (CommunicationException e) {
			logger.error("腾讯回调请求游戏服异常!",e);
			result = Result.ERROR(CallbackCode.NETWORK_ERROR,"网络异常");
		} catch (ConnectionException e) {
			logger.error("腾讯回调请求游戏服异常!",e);
			result = Result.ERROR(CallbackCode.NETWORK_ERROR,"网络异常");
		} catch (Exception e) {
			logger.error("腾讯回调请求游戏服异常!",e);
			result = Result.ERROR(CallbackCode.PROGRAM_ERROR,"网络异常");
		}
		
		return result;
	}
}
