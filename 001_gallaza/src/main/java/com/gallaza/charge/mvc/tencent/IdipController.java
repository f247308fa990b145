/*
 * Exposes three GET endpoints under the tencent path that relay player lookup, online count and
 * reward requests to a game server over a socket. Each handler rejects blank parameters, resolves
 * the Server through ChargeFacade, builds a parameter map, and sends it with SocketManager.request
 * under MODULE_ID and a command constant. The game server's Result is returned as is, and
 * exceptions are logged and turned into error Results.
 */
package com.gallaza.charge.mvc.tencent;

import com.gallaza.charge.entity.Server;
import com.gallaza.charge.facade.ChargeFacade;
import com.gallaza.charge.socket.CommunicationException;
import com.gallaza.charge.socket.ConnectionException;
import com.gallaza.charge.socket.SocketManager;
import com.gallaza.module.charge.Result;
import com.gallaza.module.charge.constant.CommonResultCode;
import com.gallaza.module.charge.constant.PlatformMisConstant;
import com.gallaza.module.charge.helper.RequestHelper;

import java.util.HashMap;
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

@RequestMapping("tencent")
@Controller
public class IdipController {

	 private static final Logger logger = LoggerFactory.getLogger(IdipController.class);
	 
	 @Autowired
	 private ChargeFacade chargeFacade;
	 @Autowired
	 private SocketManager clientManager;
	 /**
	  * Module identifier sent with every request from this controller; the endpoints differ only
	  * in the command constant passed beside it.
	  */
	 private final int MODULE_ID = PlatformMisConstant.MODULE;
	 
	 /**
	  * @param userName 玩家平台ID
	  */
	 @RequestMapping(value = "queryPlayer", method = RequestMethod.GET)
	 @ResponseBody
	 public Result<?> queryPlayer(@RequestParam String operator, @RequestParam String userName, @RequestParam String server){
		 // Spring already rejects a request that omits a required parameter, so this check catches
		 // values that are present but empty or whitespace.
		 if(StringUtils.isBlank(operator) || StringUtils.isBlank(userName) || StringUtils.isBlank(server))
			 return Result.ERROR(CommonResultCode.PARAM_ERROR, "参数错误");
		 
		Server serverEntity = chargeFacade.getServer(operator, server);
		// An unknown operator and server pair gets the same PARAM_ERROR as a blank parameter, so
		// callers cannot tell the two apart.
		if(serverEntity == null)	return Result.ERROR(CommonResultCode.PARAM_ERROR, "参数错误");
		Result<?> result = Result.ERROR(-1, "系统繁忙");
		try{
			Map<String,String> paramMap = RequestHelper.queryUserByName(server, userName);
			result = clientManager.request(serverEntity, MODULE_ID, PlatformMisConstant.QUERY_PLAYER_BY_USERNAME, paramMap);			
		} catch (CommunicationException e) {
			logger.error("腾讯回调请求游戏服异常!", e);
			result = Result.ERROR(CommonResultCode.NETWORK_ERROR, "网络异常");
		} catch (ConnectionException e) {
			logger.error("腾讯回调请求游戏服异常!", e);
			result = Result.ERROR(CommonResultCode.NETWORK_ERROR, "网络异常");
		} catch (Exception e) {
			logger.error("腾讯回调请求游戏服异常!", e);
			result = Result.ERROR(CommonResultCode.SERVER_PROGRAMME_ERROR, "网络异常");
		}
		return result;
	 }
	 
	 @RequestMapping(value = "queryOnline", method = RequestMethod.GET)
	 @ResponseBody
	 public Result<?> queryOnline(@RequestParam String operator, @RequestParam String server){
		 if(StringUtils.isBlank(operator) || StringUtils.isBlank(server))
			 return Result.ERROR(CommonResultCode.PARAM_ERROR, "参数错误");
		 
		 Server serverEntity = chargeFacade.getServer(operator, server);
		 if(serverEntity == null)	return Result.ERROR(CommonResultCode.PARAM_ERROR, "参数错误");
		 
		 Result<?> result = Result.ERROR(-1, "系统繁忙");
		 try{
			 // Online count takes no player fields, so the map comes from a no-argument helper and
			 // the target is chosen only by serverEntity.
			 Map<String, Object> paramMap = RequestHelper.queryGameOnline();			 
			 result = clientManager.request(serverEntity, MODULE_ID, PlatformMisConstant.QUERY_ONLINE, paramMap);
		 } catch (CommunicationException e) {
			logger.error("腾讯回调请求游戏服异常!", e);
			result = Result.ERROR(CommonResultCode.NETWORK_ERROR, "网络异常");
		} catch (ConnectionException e) {
			logger.error("腾讯回调请求游戏服异常!", e);
			result = Result.ERROR(CommonResultCode.NETWORK_ERROR, "网络异常");
		} catch (Exception e) {
			logger.error("腾讯回调请求游戏服异常!", e);
			result = Result.ERROR(CommonResultCode.SERVER_PROGRAMME_ERROR, "游戏服务器异常");
		 }
		 return result;
	 }
	 
	 @RequestMapping(value = "sendRewards", method = RequestMethod.GET)
	 @ResponseBody
	 public Result<?> sendRewards(@RequestParam String operator, @RequestParam String server,
			 					 @RequestParam String userName, @RequestParam(defaultValue = "0") int coupon,
			 					 @RequestParam(defaultValue = "0") int coin, @RequestParam(defaultValue = "-1") int itemId, 
			 					 @RequestParam(defaultValue = "0") int itemCount){
		 // Absent numbers default to coupon 0, coin 0, itemId -1 and itemCount 0, so a call naming
		 // only operator, server and userName still reaches the game server; a non-numeric value
		 // fails Spring's conversion before this body runs.
		 if(StringUtils.isBlank(operator) || StringUtils.isBlank(server) || StringUtils.isBlank(userName))
			 return Result.ERROR(CommonResultCode.PARAM_ERROR, "参数错误");
		 
		 Server serverEntity = chargeFacade.getServer(operator, server);
		 if(serverEntity == null)	return Result.ERROR(CommonResultCode.PARAM_ERROR, "参数错误");
		 
		 Result<?> result = Result.ERROR(-1, "系统繁忙");
		 try{
			 // Unlike the other endpoints the map is built here, keyed by the request parameter
			 // names, with numbers boxed as Integer values.
			 Map<String,Object> param = new HashMap<String,Object>();
			 param.put("userName", userName);
			 param.put("server",server);
			 param.put("coupon",coupon);
			 param.put("coin",coin);
			 param.put("itemId",itemId);
			 param.put("itemCount",itemCount);
			 result = clientManager.request(serverEntity, MODULE_ID, PlatformMisConstant.SEND_GIFT, param);
		} catch (CommunicationException e) {
			logger.error("腾讯回调请求游戏服异常!", e);
			result = Result.ERROR(CommonResultCode.NETWORK_ERROR, "网络异常");
		} catch (ConnectionException e) {
			logger.error("腾讯回调请求游戏服异常!", e);
			result = Result.ERROR(CommonResultCode.NETWORK_ERROR, "网络异常");
		} catch (Exception e) {
			logger.error("腾讯回调请求游戏服异常!", e);
			// Unexpected failures here return the literal code -1 rather than
			// SERVER_PROGRAMME_ERROR.
			result = Result.ERROR(-1, "游戏服务器异常");
		 } 
		 return result;
	 }
	 
}
