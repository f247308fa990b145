package com.gallaza.charge.mvc;

import com.google.gson.reflect.TypeToken;
import com.gallaza.charge.entity.ChargeLog;
import com.gallaza.charge.entity.Extra;
import com.gallaza.charge.entity.ExtraLog;
import com.gallaza.charge.entity.Server;
import com.gallaza.charge.entity.Statistics;
import com.gallaza.charge.entity.type.ChargeLogStatus;
import com.gallaza.charge.facade.ChargeFacade;
import com.gallaza.charge.log.PayLogger;
import com.gallaza.charge.socket.SocketException;
import com.gallaza.charge.socket.SocketManager;
import com.gallaza.charge.util.CryptUtil;
import com.gallaza.charge.util.JsonUtil;
import com.gallaza.module.charge.Result;
import com.gallaza.module.charge.helper.RequestHelper;
import com.gallaza.module.charge.model.UserInfo;
import com.gallaza.module.charge.result.KaiYingResult;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 充值接入的接口
 */
@Controller
@RequestMapping("pay")
public class PayController {

	/** 日志 */
	private final static Logger log = LoggerFactory
			.getLogger(PayController.class);

	@Autowired
	private ChargeFacade chargeFacade;

	@Autowired
	private SocketManager clientManager;

	@Autowired(required = false)
	@Qualifier("game_charge_key")
	private String game_charge_key;

	@RequestMapping("by/wanweiyou")
	@ResponseBody
	public String chargeByUsername(@RequestParam String orderid,// SDK平台的订单号
								   @RequestParam String username,// 玩家帐号
								   @RequestParam String productname,// 充值的產品名稱
								   @RequestParam int amount,// 充值数量
								   @RequestParam String roleid,// 角色编号
								   @RequestParam String serverid,// 充值的服务器编号
								   @RequestParam int appid,// 平台给游戏分配的编号
								   @RequestParam int paytime,// 支付时间
								   @RequestParam(required=false,defaultValue="") String remarks,// 备注
								   @RequestParam String token //签名
	) {
		log.error("wanweiyou请求参数 orderid[{}] username[{}] productname[{}] amount[{}] roleid[{}] serverid[{}] appid[{}] paytime[{}] remarks[{}] token[{}]",orderid, username, productname, amount, roleid, serverid,appid, paytime, remarks, token);
		Server server = chargeFacade.getServer("wanweiyou", serverid);
		if (server == null) {
			return String.valueOf(-2);
		}

		StringBuffer sb = new StringBuffer();
		sb.append("orderid=").append(orderid).append("&username=").append(username).append("&productname=").append(productname);
		sb.append("&amount=").append(amount).append("&roleid=").append(roleid).append("&serverid=").append(serverid);
		sb.append("&appid=").append(appid).append("&paytime=").append(paytime).append("&remarks=").append(remarks);
		sb.append("&appkey=").append(server.getEncryptionKey());
		try {
			String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
			if(!signMatches(str, token)){
				return String.valueOf(-3);
			}
		} catch (Exception e) {
			log.error("鉴别密匙是否正确出错", e);
			throw new RuntimeException(e);
		}

		Currency moneyType = Currency.getInstance("CNY");
		long userId = Long.valueOf(roleid);

		// 与代码中的数额做对应映射
		int goodsId = 0;

		if(amount == 10){
			goodsId = 8438;
		} else if(amount == 20){
			goodsId = 8439;
		} else if(amount == 50){
			goodsId = 8440;
		} else if(amount == 100){
			goodsId = 8441;
		} else if(amount == 200){
			goodsId = 8442;
		} else if(amount == 500){
			goodsId = 8443;
		} else if(amount == 1000){
			goodsId = 8444;
		} else if(amount == 2000){
			goodsId = 8445;
		} else if(amount == 28){
			goodsId = 8446;
		} else if(amount == 1500){
			goodsId = 8447;
		} else if(amount == 3000){
			goodsId = 8448;
		} else {
			return String.valueOf(-3);
		}

		return charge(server, userId, moneyType, (int)amount, (int)(amount * 100), goodsId, orderid);
	}

	@RequestMapping("by/yunos")
	@ResponseBody
	public String yunosCharge(@RequestParam String orderid,// SDK平台的订单号
								   @RequestParam String username,// 玩家帐号
								   @RequestParam String productname,// 充值的產品名稱
								   @RequestParam int amount,// 充值数量
								   @RequestParam String roleid,// 角色编号
								   @RequestParam String serverid,// 充值的服务器编号
								   @RequestParam int appid,// 平台给游戏分配的编号
								   @RequestParam int paytime,// 支付时间
								   @RequestParam(required=false,defaultValue="") String remarks,// 备注
								   @RequestParam String token //签名
	) {
		log.error("yunos请求参数 orderid[{}] username[{}] productname[{}] amount[{}] roleid[{}] serverid[{}] appid[{}] paytime[{}] remarks[{}] token[{}]",orderid, username, productname, amount, roleid, serverid,appid, paytime, remarks, token);
		Server server = chargeFacade.getServer("yunos", serverid);
		if (server == null) {
			return String.valueOf(-2);
		}

		StringBuffer sb = new StringBuffer();
		sb.append("orderid=").append(orderid).append("&username=").append(username).append("&productname=").append(productname);
		sb.append("&amount=").append(amount).append("&roleid=").append(roleid).append("&serverid=").append(serverid);
		sb.append("&appid=").append(appid).append("&paytime=").append(paytime).append("&remarks=").append(remarks);
		sb.append("&appkey=").append(server.getEncryptionKey());
		try {
			String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
			if(!signMatches(str, token)){
				return String.valueOf(-3);
			}
		} catch (Exception e) {
			log.error("鉴别密匙是否正确出错", e);
			throw new RuntimeException(e);
		}

		Currency moneyType = Currency.getInstance("CNY");
		long userId = Long.valueOf(roleid);

		// 与代码中的数额做对应映射
		int goodsId = 0;

		if(amount == 10){
			goodsId = 8438;
		} else if(amount == 20){
			goodsId = 8439;
		} else if(amount == 50){
			goodsId = 8440;
		} else if(amount == 100){
			goodsId = 8441;
		} else if(amount == 200){
			goodsId = 8442;
		} else if(amount == 500){
			goodsId = 8443;
		} else if(amount == 1000){
			goodsId = 8444;
		} else if(amount == 2000){
			goodsId = 8445;
		} else if(amount == 28){
			goodsId = 8446;
		} else if(amount == 1500){
			goodsId = 8447;
		} else if(amount == 3000){
			goodsId = 8448;
		} else {
			return String.valueOf(-3);
		}

		return charge(server, userId, moneyType, (int)amount, (int)(amount * 100), goodsId, orderid);
	}

	/**
	 * 通知游戏服务器充值并记录充值日志
	 */
	private String charge(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order){
		if (chargeFacade.isExist(server, order)) {
			// 重复订单
			PayLogger.chargeError(server, order, userId, money, gold, goodsId,
					-5);
			return "success";
		}

		try {
			// 游戏内充值
			Map<String, String> value = RequestHelper.toCharge(server.getServer(),
					userId, gold, goodsId, order, getSign(server, order));
			Result<UserInfo> result = JsonUtil.fromJson(clientManager.request(
					server, 10001, value),
					new TypeToken<Result<UserInfo>>() {});
			int resultCode = result.getCode();
			if (resultCode == 0 || resultCode == -8803) {
				if(resultCode == -8803){
					PayLogger.chargeError(server, order, userId, money, gold, goodsId,
							-5);
					return "success";
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]",resultCode, getChargeInfo(server, order, userId, money, gold, goodsId));
				}

				switch (resultCode) {
					case -8801: {
						PayLogger.chargeError(server, order, userId, money, gold,
								goodsId, -4);
						return String.valueOf(-4);
					}
					default: {
						PayLogger.chargeError(server, order, userId, money, gold,
								goodsId, -10);
						return String.valueOf(-4);
					}
				}
			}

			ChargeLog chargeLog = ChargeLog.valueOf(server, order, userId,
					currency, money, gold, goodsId, result.getContent(), "");
			Set<ExtraLog> extraLogs = new HashSet<ExtraLog>();
			Collection<Extra> extras = Collections.emptySet();
			Statistics statistics = chargeFacade.getStatistics(chargeLog, extras);
			Integer extraResult;
			// 赠送额外充值收益逻辑
			for (Extra extra : extras) {
				if (!extra.match(statistics)) {
					continue;
				}

				try {
					// 通知游戏服务器，赠送额外充值收益
					extraResult = giveExtra(server, userId, extra);
					PayLogger.extraSuccess(server, order, userId,
							extra.getId(), extraResult);
				} catch (SocketException e) {
					extraResult = -100;
					log.error("赠送额外充值收益时有通讯异常", e);
					PayLogger.extraError(server, order, userId, extra.getId(),
							extraResult);
				}

				if (extraResult != 0) {
					chargeLog.setStatus(ChargeLogStatus.PART);
				}

				ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, extraResult);
				extraLogs.add(extraLog);
			}

			chargeFacade.save(chargeLog, extraLogs, statistics);

			if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
				PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId,
						0);
				return "success";
			} else {
				PayLogger.chargeError(server, order, userId, money, gold, goodsId, 1);
				return String.valueOf(1);
			}
		} catch (SocketException e) {
			String message = "充值通讯异常";
			log.error(message, e);
			PayLogger.chargeError(server, order, userId, money, gold, goodsId,
					-8);
			return String.valueOf(-8);
		} finally {
			chargeFacade.release(server, order);
		}
	}

	/**
	 * 赠送额外的充值收益
	 */
	private Integer giveExtra(Server server, long userId, Extra extra)
			throws SocketException {
		Map<String, String> value = null;
		value = RequestHelper.toGivePresent(server.getServer(), userId,
				extra.getName(), extra.getContent());
		return JsonUtil.fromJson(
				clientManager.request(server, 10002,
						value), new TypeToken<Result<Integer>>() {}).getContent();

	}

	private String getChargeInfo(Server server, String order, long userId,
								 int money, int gold, int goodsId) {
		StringBuilder builder = new StringBuilder();
		builder.append("OPERATOR:").append(server.getOperator()).append(" ");
		builder.append("SERVER:").append(server.getServer()).append(" ");
		builder.append("ORDER:").append(order).append(" ");
		builder.append("TARGER:").append(userId).append(" ");
		builder.append("MONEY:").append(money).append(" ");
		builder.append("GOLD:").append(gold).append(" ");
		builder.append("GOODSID:").append(goodsId);
		return builder.toString();
	}

	private static boolean signMatches(String expected, String actual) {
		if (expected == null || actual == null) {
			return false;
		}
		return MessageDigest.isEqual(
				expected.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8),
				actual.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
	}

	private String getSign(Server server,String...params){
		StringBuffer sb = new StringBuffer();
		for (String val : params)
		{
			sb.append(val);
		}
		sb.append(game_charge_key);

		try {
			return CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			log.error("密匙生成失败:",e);
			throw new RuntimeException(e);
		}
	}

	@RequestMapping("by/kaiying")
	@ResponseBody
	public String kaiyingChargeByUid(
			@RequestParam String order_id,// 平台充值订单号
			@RequestParam String app_order_id,// 应用订单号
			@RequestParam int sid, // 用户区服ID
			@RequestParam String uid, // 平台用户ID
			@RequestParam int coins,// 发放金币数
			@RequestParam int money,// 充值人民币金额（单位为“分”）
			@RequestParam int time,// 购买时间
			@RequestParam String sign			 // MD5(uid + sid + time + order_id + app_order_id + coins + money + "#" + 签名密钥)
	){

		log.error("kaiying请求参数 order_id[{}] app_order_id[{}] sid[{}] uid[{}] coins[{}] money[{}] time[{}] sign[{}]",order_id, app_order_id, sid, uid, coins, money, time, sign);
		Server server = chargeFacade.getServer("kaiying", String.valueOf(sid));
		if (server == null) {
			KaiYingResult kaiYingResult = new KaiYingResult(11,"INVALID_SERVER");
			return JsonUtil.toJson(kaiYingResult);
		}

		StringBuffer sb = new StringBuffer();
		sb.append(uid).append(sid).append(time).append(order_id).append(app_order_id).append(coins).append(money).append("#").append(server.getEncryptionKey());
		try {
			String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
			if(!signMatches(str, sign)){
				KaiYingResult kaiYingResult = new KaiYingResult(-3,"INVAILD_SIGN");
				return JsonUtil.toJson(kaiYingResult);
			}
		} catch (Exception e) {
			log.error("鉴别密匙是否正确出错", e);
			throw new RuntimeException(e);
		}

		Currency moneyType = Currency.getInstance("CNY");
		long userId = Long.valueOf(uid);

		// 与代码中的数额做对应映射
		int goodsId = 0;

		if(money == 1000){
			goodsId = 8438;
		} else if(money == 2000){
			goodsId = 8439;
		} else if(money == 5000){
			goodsId = 8440;
		} else if(money == 10000){
			goodsId = 8441;
		} else if(money == 20000){
			goodsId = 8442;
		} else if(money == 50000){
			goodsId = 8443;
		} else if(money == 100000){
			goodsId = 8444;
		} else if(money == 200000){
			goodsId = 8445;
		} else if(money == 2800){
			goodsId = 8446;
		} else if(money == 150000){
			goodsId = 8447;
		} else if(money == 300000){
			goodsId = 8448;
		} else {
			KaiYingResult kaiYingResult = new KaiYingResult(-6,"CHARGE_FAILURE");
			return JsonUtil.toJson(kaiYingResult);
		}

		return kaiyingCharge(server, userId, moneyType, (int)(money/100), coins, goodsId, order_id);
	}


	private String kaiyingCharge(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order){
		if (chargeFacade.isExist(server, order)) {
			// 重复订单
			PayLogger.chargeError(server, order, userId, money, gold, goodsId,
					-5);
			KaiYingResult kaiYingResult = new KaiYingResult(-2,"DUPLICATE_ORDER");
			return JsonUtil.toJson(kaiYingResult);
		}

		try {
			// 游戏内充值
			Map<String, String> value = RequestHelper.toCharge(server.getServer(),
					userId, gold, goodsId, order, getSign(server, order));
			Result<UserInfo> result = JsonUtil.fromJson(clientManager.request(
					server, 10001, value),
					new TypeToken<Result<UserInfo>>() {});
			int resultCode = result.getCode();
			if (resultCode == 0 || resultCode == -8803) {
				if(resultCode == -8803){
					PayLogger.chargeError(server, order, userId, money, gold, goodsId,
							-5);
					KaiYingResult kaiYingResult = new KaiYingResult(-2,"DUPLICATE_ORDER");
					return JsonUtil.toJson(kaiYingResult);
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]",resultCode, getChargeInfo(server, order, userId, money, gold, goodsId));
				}

				switch (resultCode) {
					case -8801: {
						PayLogger.chargeError(server, order, userId, money, gold,
								goodsId, -4);
						KaiYingResult kaiYingResult = new KaiYingResult(-1,"USER_NOT_FOUND");
						return JsonUtil.toJson(kaiYingResult);
					}
					default: {
						PayLogger.chargeError(server, order, userId, money, gold,
								goodsId, -10);
						KaiYingResult kaiYingResult = new KaiYingResult(-1,"USER_NOT_FOUND");
						return JsonUtil.toJson(kaiYingResult);
					}
				}
			}

			ChargeLog chargeLog = ChargeLog.valueOf(server, order, userId,
					currency, money, gold, goodsId, result.getContent(), "");
			Set<ExtraLog> extraLogs = new HashSet<ExtraLog>();
			Collection<Extra> extras = Collections.emptySet();
			Statistics statistics = chargeFacade.getStatistics(chargeLog, extras);
			Integer extraResult;
			// 赠送额外充值收益逻辑
			for (Extra extra : extras) {
				if (!extra.match(statistics)) {
					continue;
				}

				try {
					// 通知游戏服务器，赠送额外充值收益
					extraResult = giveExtra(server, userId, extra);
					PayLogger.extraSuccess(server, order, userId,
							extra.getId(), extraResult);
				} catch (SocketException e) {
					extraResult = -100;
					log.error("赠送额外充值收益时有通讯异常", e);
					PayLogger.extraError(server, order, userId, extra.getId(),
							extraResult);
				}

				if (extraResult != 0) {
					chargeLog.setStatus(ChargeLogStatus.PART);
				}

				ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, extraResult);
				extraLogs.add(extraLog);
			}

			chargeFacade.save(chargeLog, extraLogs, statistics);

			if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
				PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId,
						0);
				KaiYingResult kaiYingResult = new KaiYingResult(1,"");
				return JsonUtil.toJson(kaiYingResult);
			} else {
				PayLogger.chargeError(server, order, userId, money, gold, goodsId, 1);
				KaiYingResult kaiYingResult = new KaiYingResult(-7,"SERVER_ERROR");
				return JsonUtil.toJson(kaiYingResult);
			}
		} catch (SocketException e) {
			String message = "充值通讯异常";
			log.error(message, e);
			PayLogger.chargeError(server, order, userId, money, gold, goodsId,
					-8);
			KaiYingResult kaiYingResult = new KaiYingResult(-8,"SOCKET_ERROR");
			return JsonUtil.toJson(kaiYingResult);
		} finally {
			chargeFacade.release(server, order);
		}

	}

	@RequestMapping("by/tanwan")
	@ResponseBody
	public String tanWanCharge(
			@RequestParam String out_trade_no, // 请求接口时传入的单号
			@RequestParam String trade_no, // 格式：'serverID.RoleID'
			@RequestParam String total_fee,//  充值金额，单位元
			@RequestParam String notify_time,// 支付回调时间
			@RequestParam String sign // 签名
	) {
		log.error("tanwan请求参数 out_trade_no[{}] trade_no[{}] total_fee[{}] notify_time[{}] sign[{}]",out_trade_no, trade_no, total_fee, notify_time, sign);

		//解析
		String[] param = trade_no.split("\\.");
		String serverId = param[0];
		String playerId = param[1];
		double fee = Double.valueOf(total_fee);
		int money = (int)fee;

		Server server = chargeFacade.getServer("tanwan", serverId);
		if (server == null) {
			return String.valueOf(-2);
		}

		StringBuffer sb = new StringBuffer();
		sb.append("notify_time=").append(notify_time).append("&out_trade_no=").append(out_trade_no);
		sb.append("&total_fee=").append(total_fee).append("&trade_no=").append(trade_no).append(server.getEncryptionKey());
		try {
			String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
			if(!signMatches(str, sign)){
				return String.valueOf(-3);
			}
		} catch (Exception e) {
			log.error("鉴别密匙是否正确出错", e);
			throw new RuntimeException(e);
		}

		Currency moneyType = Currency.getInstance("CNY");
		long userId = Long.valueOf(playerId);

		// 与代码中的数额做对应映射
		int goodsId = 0;

		if(money == 10){
			goodsId = 8438;
		} else if(money == 20){
			goodsId = 8439;
		} else if(money == 50){
			goodsId = 8440;
		} else if(money == 100){
			goodsId = 8441;
		} else if(money == 200){
			goodsId = 8442;
		} else if(money == 500){
			goodsId = 8443;
		} else if(money == 1000){
			goodsId = 8444;
		} else if(money == 2000){
			goodsId = 8445;
		} else if(money == 28){
			goodsId = 8446;
		} else if(money == 1500){
			goodsId = 8447;
		} else if(money == 3000){
			goodsId = 8448;
		} else {
			return String.valueOf(-3);
		}

		return charge(server, userId, moneyType, (int)money, (int)(fee * 100), goodsId, out_trade_no);
	}

}
