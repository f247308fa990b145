/*
 * Receives payment callbacks from many distribution channels over HTTP and credits the paying
 * player on the matching game server. Each public endpoint parses its channel's parameters, finds
 * a Server through ChargeFacade by operator and server id, and checks an MD5 signature that uses
 * that server's encryption key. Most endpoints then map the paid amount to one of eleven goods
 * ids, 8438 to 8448, before calling a private helper. The helpers all follow the same steps. They
 * reject an order ChargeFacade already tracks, send CHARGE_TO_USER through SocketManager with a
 * sign from getSign, map the game server's result code, build and save a ChargeLog with its
 * statistics, and call release in a finally block. The helpers differ only in the text or JSON
 * each channel gets back.
 */
package com.gallaza.charge.mvc;

import com.google.gson.reflect.TypeToken;
import com.gallaza.charge.constant.Android07073PayCode;
import com.gallaza.charge.constant.H54399PayCode;
import com.gallaza.charge.constant.H5602PayCode;
import com.gallaza.charge.constant.H57977PayCode;
import com.gallaza.charge.constant.H57K7KPayCode;
import com.gallaza.charge.constant.H59377PayCode;
import com.gallaza.charge.constant.KaiYingPayCode;
import com.gallaza.charge.constant.LianyunYYPayCode;
import com.gallaza.charge.constant.OperatorConstant;
import com.gallaza.charge.constant.PayCode;
import com.gallaza.charge.constant.WarmbBloodPayCode;
import com.gallaza.charge.constant.YYPayCode;
import com.gallaza.charge.constant.YiWanPayCode;
import com.gallaza.charge.constant.YiYuPayCode;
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
import com.gallaza.charge.util.PartitionIdHelper;
import com.gallaza.module.charge.Result;
import com.gallaza.module.charge.constant.ResultCode;
import com.gallaza.module.charge.helper.RequestHelper;
import com.gallaza.module.charge.model.UserInfo;
import com.gallaza.module.charge.result.H552WanResult;
import com.gallaza.module.charge.result.H57K7KResult;
import com.gallaza.module.charge.result.H59377Result;
import com.gallaza.module.charge.result.HortorResult;
import com.gallaza.module.charge.result.JunHaiResult;
import com.gallaza.module.charge.result.KaiYingResult;
import com.gallaza.module.charge.result.LianyunYYResult;
import com.gallaza.module.charge.result.QuReResult;
import com.gallaza.module.charge.result.YYResult;
import com.gallaza.module.charge.result.YiYuResult;
import com.gallaza.module.charge.socket.ChargeCmd;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 充值接入的接口
 * <p>
 * 渠道充值，默认都是人民币充值
 * <p>
 * 充值中转处理类
 * <p>
 * 接收指定平台服务器发来的充值请求
 * <p>
 * 充值相关的控制器
 */
@Controller
@RequestMapping("pay")
public class PayController {

	/** 日志 */
	private final static Logger log = LoggerFactory
			.getLogger(PayController.class);

	/**
	 * Used for server lookup by operator and server id, order tracking through isExist and
	 * release, statistics, and saving charge logs. Every endpoint and helper goes through it.
	 */
	@Autowired
	private ChargeFacade chargeFacade;

	/**
	 * Sends commands such as CHARGE_TO_USER and GIVE_PRESENT_TO_USER to a Server and returns the
	 * reply as a JSON string. The helpers turn its SocketException into a socket-error reply.
	 */
	@Autowired
	private SocketManager clientManager;

	/**
	 * Secret that getSign appends when signing charge requests sent to game servers. Because of
	 * required=false, the field stays null when no bean with this qualifier exists, and
	 * StringBuffer.append then writes the four characters null into the signed text.
	 */
	@Autowired(required = false)
	@Qualifier("game_charge_key")
	private String game_charge_key;

	/**
	 * Receives a callback signed over orderid, username, productname, amount, roleid, serverid,
	 * appid, paytime and remarks, in that fixed order, as key=value pairs joined by &, with
	 * &appkey= and the server's encryption key last. The hex MD5 of that text must equal token,
	 * ignoring case. amount is whole yuan and must be one of the eleven tiers below. roleid is the
	 * in-game player id.
	 */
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
		// Logged at error level so every callback, signature included, is kept whatever level is
		// configured. It runs before any check, so rejected requests are recorded too.
		log.error("wanweiyou请求参数 orderid[{}] username[{}] productname[{}] amount[{}] roleid[{}] serverid[{}] appid[{}] paytime[{}] remarks[{}] token[{}]",orderid, username, productname, amount, roleid, serverid,appid, paytime, remarks, token);
		// The server id is resolved under this endpoint's own operator, so the same id under
		// another operator is a different Server. A null means the server is not configured, and
		// the reply is the invalid-server code before any signature work.
		Server server = chargeFacade.getServer(OperatorConstant.WAN_WEI_YOU, serverid);
		if (server == null) {
			return String.valueOf(PayCode.INVALID_SERVER);
		}

		// remarks defaults to an empty string, so a callback without it is signed with &remarks=
		// followed directly by &appkey=.
		StringBuffer sb = new StringBuffer();
		sb.append("orderid=").append(orderid).append("&username=").append(username).append("&productname=").append(productname);
		sb.append("&amount=").append(amount).append("&roleid=").append(roleid).append("&serverid=").append(serverid);
		sb.append("&appid=").append(appid).append("&paytime=").append(paytime).append("&remarks=").append(remarks);
		sb.append("&appkey=").append(server.getEncryptionKey());
		// Any exception from hashing is logged and rethrown unchecked, so the request ends in a
		// server error instead of a coded reply. A plain mismatch returns the invalid-sign code as
		// text.
		try {
			String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
			if(!signMatches(str, token)){
				return String.valueOf(PayCode.INVAILD_SIGN);
			}
		} catch (Exception e) {
			log.error("鉴别密匙是否正确出错", e);
			throw new RuntimeException(e);
		}

		// Every charge from this endpoint is recorded in CNY.
		Currency moneyType = Currency.getInstance("CNY");
		// Parsed only after the signature passes. A non-numeric roleid throws
		// NumberFormatException out of the endpoint.
		long userId = Long.valueOf(roleid);

		// 与代码中的数额做对应映射
		int goodsId = 0;

		// Each accepted yuan amount selects a fixed goods id. 10, 20, 50, 100, 200, 500, 1000 and
		// 2000 map to 8438 through 8445; 28, 1500 and 3000 map to 8446, 8447 and 8448. For
		// example, amount 28 selects 8446.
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
			// An amount outside the eleven tiers is refused with -3 before any order tracking or
			// game-server call.
			return String.valueOf(-3);
		}

		// money is the yuan amount and gold is that amount times 100, so 50 yuan becomes 5000 gold
		// for goods 8440.
		return charge(server, userId, moneyType, amount, amount * 100, goodsId, orderid);
	}

	/**
	 * Same parameters, signing text and amount table as the endpoint above. Only the operator used
	 * for the server lookup and the log label differ, so a change to one signing rule usually
	 * applies to both.
	 */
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
		// Every callback is logged at error level, before the server lookup.
		log.error("yunos请求参数 orderid[{}] username[{}] productname[{}] amount[{}] roleid[{}] serverid[{}] appid[{}] paytime[{}] remarks[{}] token[{}]",orderid, username, productname, amount, roleid, serverid,appid, paytime, remarks, token);
		// Lookup under this endpoint's operator. A missing server ends the request with the
		// invalid-server code.
		Server server = chargeFacade.getServer(OperatorConstant.YUN_OS, serverid);
		if (server == null) {
			return String.valueOf(PayCode.INVALID_SERVER);
		}

		StringBuffer sb = new StringBuffer();
		sb.append("orderid=").append(orderid).append("&username=").append(username).append("&productname=").append(productname);
		sb.append("&amount=").append(amount).append("&roleid=").append(roleid).append("&serverid=").append(serverid);
		sb.append("&appid=").append(appid).append("&paytime=").append(paytime).append("&remarks=").append(remarks);
		sb.append("&appkey=").append(server.getEncryptionKey());
		try {
			// byte2hex renders the digest as hex, and signMatches lower-cases both sides, so token
			// may be in upper- or lower-case hex.
			String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
			if(!signMatches(str, token)){
				return String.valueOf(PayCode.INVAILD_SIGN);
			}
		} catch (Exception e) {
			log.error("鉴别密匙是否正确出错", e);
			throw new RuntimeException(e);
		}

		Currency moneyType = Currency.getInstance("CNY");
		// Parsed after the signature check; a non-numeric roleid throws.
		long userId = Long.valueOf(roleid);

		// 与代码中的数额做对应映射
		int goodsId = 0;

		// Same tier table as the other whole-yuan endpoints; for example, 1000 yuan selects 8444.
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
			// Untabled amounts get -3, as in the endpoint above.
			return String.valueOf(-3);
		}

		// gold is amount times 100 here too; for the 3000 yuan tier that is 300000.
		return charge(server, userId, moneyType, amount, amount * 100, goodsId, orderid);
	}

	/**
	 * 通知游戏服务器充值并记录充值日志
	 */
	private String charge(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order){
		// Returns early when ChargeFacade already tracks this order for the server. This check
		// sits before the try, so the release in the finally block runs only for requests that got
		// past it. The duplicate is answered with the same success text as a completed charge.
		if (chargeFacade.isExist(server, order)) {
			// 重复订单
			PayLogger.chargeError(server, order, userId, money, gold, goodsId,
					PayCode.DUPLICATE_ORDER);
			return "success";
		}

		// The game-server request carries the server id, player id, gold, goods id, order and a
		// sign from getSign over the order id plus game_charge_key. The reply is a JSON Result
		// whose content is the player's UserInfo.
		try {
			// 游戏内充值
			Map<String, String> value = RequestHelper.toCharge(server.getServer(),
					userId, gold, goodsId, order, getSign(server, order));
			// request throws SocketException on a communication failure, which jumps straight to
			// the socket-error reply below. The reply string is parsed with a TypeToken so the
			// generic UserInfo content keeps its type.
			Result<UserInfo> result = JsonUtil.fromJson(clientManager.request(
					server, ChargeCmd.CHARGE_TO_USER, value),
					new TypeToken<Result<UserInfo>>() {});
			int resultCode = result.getCode();
			// SUCCESS falls through to logging and saving. CHARGE_DUPLICATE means the game server
			// already credited this order, so it is answered with success and nothing is saved
			// here.
			if (resultCode == ResultCode.SUCCESS || resultCode == ResultCode.CHARGE_DUPLICATE) {
				if(resultCode == ResultCode.CHARGE_DUPLICATE){
					PayLogger.chargeError(server, order, userId, money, gold, goodsId,
							PayCode.DUPLICATE_ORDER);
					return "success";
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]",resultCode, getChargeInfo(server, order, userId, money, gold, goodsId));
				}

				// Only USER_NOT_FOUND is passed back to the channel as its own code. Every other
				// code is logged as SERVER_ERROR and answered with -4. Neither path saves a
				// ChargeLog.
				switch (resultCode) {
					case ResultCode.USER_NOT_FOUND: {
						PayLogger.chargeError(server, order, userId, money, gold,
								goodsId, PayCode.USER_NOT_FOUND);
						return String.valueOf(PayCode.USER_NOT_FOUND);
					}
					default: {
						PayLogger.chargeError(server, order, userId, money, gold,
								goodsId, PayCode.SERVER_ERROR);
						return String.valueOf(-4);
					}
				}
			}

			// The log records currency, yuan, gold and goods id, plus the UserInfo returned by the
			// game server and an empty channel string. Its status starts as whatever
			// ChargeLog.valueOf sets, and only the extras loop below can change it to PART.
			ChargeLog chargeLog = ChargeLog.valueOf(server, order, userId,
					currency, money, gold, goodsId, result.getContent(), "");
			Set<ExtraLog> extraLogs = new HashSet<ExtraLog>();
			Collection<Extra> extras = Collections.emptySet();
			// Statistics are taken from this log and the extras before the loop, because each
			// extra's match test reads them and save stores them with the log.
			Statistics statistics = chargeFacade.getStatistics(chargeLog, extras);
			Integer extraResult;
			// 赠送额外充值收益逻辑
			for (Extra extra : extras) {
				// Extras whose condition does not match the statistics are skipped, and no
				// ExtraLog entry is made for them.
				if (!extra.match(statistics)) {
					continue;
				}

				// A socket failure while granting one extra is recorded as SERVER_NOT_ANSWER for
				// that extra only. The main gold has already been credited, so the loop moves on
				// to the next extra.
				try {
					// 通知游戏服务器，赠送额外充值收益
					extraResult = giveExtra(server, userId, extra);
					PayLogger.extraSuccess(server, order, userId,
							extra.getId(), extraResult);
				} catch (SocketException e) {
					extraResult = PayCode.SERVER_NOT_ANSWER;
					log.error("赠送额外充值收益时有通讯异常", e);
					PayLogger.extraError(server, order, userId, extra.getId(),
							extraResult);
				}

				// Any non-zero extra result marks the whole charge PART, whether it came from the
				// game server or was set after a socket failure. A later successful extra does not
				// set it back.
				if (extraResult != 0) {
					chargeLog.setStatus(ChargeLogStatus.PART);
				}

				ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, extraResult);
				extraLogs.add(extraLog);
			}

			// The log, every ExtraLog and the statistics are saved in one call after the loop, so
			// the saved status reflects all extras.
			chargeFacade.save(chargeLog, extraLogs, statistics);

			// COMPLETE is answered with success. Any other status still follows a SUCCESS from the
			// game server and is answered with SUCCESS_WITHOUT_EXTRA.
			if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
				PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId,
						PayCode.SUCCESS);
				return "success";
			} else {
				PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SUCCESS_WITHOUT_EXTRA);
				return String.valueOf(PayCode.SUCCESS_WITHOUT_EXTRA);
			}
		} catch (SocketException e) {
			// Only a failure of the main charge request reaches here. Nothing is saved, and the
			// channel gets SOCKET_ERROR.
			log.error("充值通讯异常", e);
			PayLogger.chargeError(server, order, userId, money, gold, goodsId,
					PayCode.SOCKET_ERROR);
			return String.valueOf(PayCode.SOCKET_ERROR);
		} finally {
			// Runs on every path after the duplicate check, including the early returns for
			// game-server errors and any unchecked exception, so each isExist that returned false
			// is paired with a release.
			chargeFacade.release(server, order);
		}
	}

	/**
	 * 赠送额外的充值收益
	 */
	private Integer giveExtra(Server server, long userId, Extra extra)
			throws SocketException {
		// Sends GIVE_PRESENT_TO_USER with the extra's name and content and returns the Integer
		// content of the reply. Callers treat 0 as granted and any other value as failure. A
		// SocketException propagates so the caller can record SERVER_NOT_ANSWER.
		Map<String, String> value = RequestHelper.toGivePresent(server.getServer(), userId,
				extra.getName(), extra.getContent());
		return JsonUtil.fromJson(
				clientManager.request(server, ChargeCmd.GIVE_PRESENT_TO_USER,
						value), new TypeToken<Result<Integer>>() {}).getContent();

	}

	private String getChargeInfo(Server server, String order, long userId,
								 int money, int gold, int goodsId) {
		// Builds one line of space-separated LABEL:value pairs for debug logs. For example,
		// operator 5, server 3, order A1, user 1001, 50 yuan, 5000 gold and goods 8440 give
		// OPERATOR:5 SERVER:3 ORDER:A1 TARGER:1001 MONEY:50 GOLD:5000 GOODSID:8440. Callers build
		// it only inside isDebugEnabled checks.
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
		// A null on either side counts as a mismatch rather than causing an exception. This
		// matters when the sign comes from getParameter and may be absent.
		if (expected == null || actual == null) {
			return false;
		}
		// Both hex strings are lower-cased with Locale.ROOT so the default locale cannot change
		// the result. They are then compared as UTF-8 bytes with MessageDigest.isEqual, which
		// returns false for different lengths. So ABC1 matches abc1, but abc matches neither.
		return MessageDigest.isEqual(
				expected.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8),
				actual.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
	}

	private String getSign(Server server,String...params){
		// Concatenates the given values with no separator, then game_charge_key, hashes the UTF-8
		// bytes with MD5 and returns hex. Every helper passes only the order id, so the sign is
		// MD5 of the order followed by the key.
		StringBuffer sb = new StringBuffer();
		for (String val : params)
		{
			sb.append(val);
		}
		sb.append(game_charge_key);

		// A hashing failure is logged and rethrown unchecked. The helpers call this inside a try
		// that catches only SocketException, so the exception ends the request after their finally
		// block has released the order.
		try {
			return CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			log.error("密匙生成失败:",e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Receives a callback whose money is in fen and whose coins is the gold to grant. The server
	 * is looked up by the integer sid rendered as text, and every coded reply is a JSON result
	 * built from a code and a label.
	 */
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

		// Logged before any check, at error level.
		log.error("kaiying请求参数 order_id[{}] app_order_id[{}] sid[{}] uid[{}] coins[{}] money[{}] time[{}] sign[{}]",order_id, app_order_id, sid, uid, coins, money, time, sign);
		// sid is bound as an int, so Spring rejects a non-numeric value before this method runs.
		// String.valueOf turns it back into the text key that ChargeFacade expects.
		Server server = chargeFacade.getServer(OperatorConstant.KAI_YING, String.valueOf(sid));
		if (server == null) {
			KaiYingResult kaiYingResult = new KaiYingResult(KaiYingPayCode.INVALID_SERVER,"INVALID_SERVER");
			return JsonUtil.toJson(kaiYingResult);
		}

		StringBuffer sb = new StringBuffer();
		// The fields are appended with no separators, so the sign covers the joined text. For
		// example, uid 1001 and sid 3 start it as 10013.
		sb.append(uid).append(sid).append(time).append(order_id).append(app_order_id).append(coins).append(money).append("#").append(server.getEncryptionKey());
		try {
			String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
			// signMatches ignores the case of the hex digest.
			if(!signMatches(str, sign)){
				KaiYingResult kaiYingResult = new KaiYingResult(KaiYingPayCode.INVAILD_SIGN,"INVAILD_SIGN");
				return JsonUtil.toJson(kaiYingResult);
			}
		} catch (Exception e) {
			log.error("鉴别密匙是否正确出错", e);
			throw new RuntimeException(e);
		}

		Currency moneyType = Currency.getInstance("CNY");
		// uid is used as the in-game player id.
		long userId = Long.valueOf(uid);

		// 与代码中的数额做对应映射
		int goodsId = 0;

		// The tiers are in fen here. 1000 is 10 yuan and selects 8438, 2800 is 28 yuan and selects
		// 8446, and 300000 is 3000 yuan and selects 8448.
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
			// An untabled amount is answered with the charge-failure result.
			KaiYingResult kaiYingResult = new KaiYingResult(KaiYingPayCode.CHARGE_FAILURE,"CHARGE_FAILURE");
			return JsonUtil.toJson(kaiYingResult);
		}

		// money is converted to yuan by integer division, so 5000 fen becomes 50. gold is the
		// channel's coins value as sent, not derived from money.
		return kaiyingCharge(server, userId, moneyType, money/100, coins, goodsId, order_id);
	}


	/**
	 * Same charge steps as charge, but every outcome is serialized as a JSON result. A duplicate,
	 * whether tracked by ChargeFacade or reported by the game server, gives DUPLICATE_ORDER. A
	 * full success gives SUCCESS with an empty label, a non-COMPLETE log gives SERVER_ERROR, and a
	 * socket failure gives SOCKET_ERROR.
	 */
	private String kaiyingCharge(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order){
		// The early return for a tracked order is outside the try, so release is not called for
		// it.
		if (chargeFacade.isExist(server, order)) {
			// 重复订单
			PayLogger.chargeError(server, order, userId, money, gold, goodsId,
					PayCode.DUPLICATE_ORDER);
			KaiYingResult kaiYingResult = new KaiYingResult(KaiYingPayCode.DUPLICATE_ORDER,"DUPLICATE_ORDER");
			return JsonUtil.toJson(kaiYingResult);
		}

		try {
			// 游戏内充值
			Map<String, String> value = RequestHelper.toCharge(server.getServer(),
					userId, gold, goodsId, order, getSign(server, order));
			// A SocketException here skips to the SOCKET_ERROR reply.
			Result<UserInfo> result = JsonUtil.fromJson(clientManager.request(
					server, ChargeCmd.CHARGE_TO_USER, value),
					new TypeToken<Result<UserInfo>>() {});
			int resultCode = result.getCode();
			// SUCCESS continues to saving; CHARGE_DUPLICATE returns DUPLICATE_ORDER without
			// saving.
			if (resultCode == ResultCode.SUCCESS || resultCode == ResultCode.CHARGE_DUPLICATE) {
				if(resultCode == ResultCode.CHARGE_DUPLICATE){
					PayLogger.chargeError(server, order, userId, money, gold, goodsId,
							PayCode.DUPLICATE_ORDER);
					KaiYingResult kaiYingResult = new KaiYingResult(KaiYingPayCode.DUPLICATE_ORDER,"DUPLICATE_ORDER");
					return JsonUtil.toJson(kaiYingResult);
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]",resultCode, getChargeInfo(server, order, userId, money, gold, goodsId));
				}

				// Both branches answer with the USER_NOT_FOUND result; only the charge log tells
				// USER_NOT_FOUND apart from SERVER_ERROR.
				switch (resultCode) {
					case ResultCode.USER_NOT_FOUND: {
						PayLogger.chargeError(server, order, userId, money, gold,
								goodsId, PayCode.USER_NOT_FOUND);
						KaiYingResult kaiYingResult = new KaiYingResult(KaiYingPayCode.USER_NOT_FOUND,"USER_NOT_FOUND");
						return JsonUtil.toJson(kaiYingResult);
					}
					default: {
						PayLogger.chargeError(server, order, userId, money, gold,
								goodsId, PayCode.SERVER_ERROR);
						KaiYingResult kaiYingResult = new KaiYingResult(KaiYingPayCode.USER_NOT_FOUND,"USER_NOT_FOUND");
						return JsonUtil.toJson(kaiYingResult);
					}
				}
			}

			// Reached only when the game server returned SUCCESS. The log keeps the yuan amount
			// computed by the endpoint and the channel's coins as gold.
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
					extraResult = PayCode.SERVER_NOT_ANSWER;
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

			// save runs before the reply is chosen, so a PART log is stored even though the reply
			// is SERVER_ERROR.
			chargeFacade.save(chargeLog, extraLogs, statistics);

			if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
				PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId,
						PayCode.SUCCESS);
				KaiYingResult kaiYingResult = new KaiYingResult(KaiYingPayCode.SUCCESS,"");
				return JsonUtil.toJson(kaiYingResult);
			} else {
				PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SUCCESS_WITHOUT_EXTRA);
				KaiYingResult kaiYingResult = new KaiYingResult(KaiYingPayCode.SERVER_ERROR,"SERVER_ERROR");
				return JsonUtil.toJson(kaiYingResult);
			}
		} catch (SocketException e) {
			log.error("充值通讯异常", e);
			PayLogger.chargeError(server, order, userId, money, gold, goodsId,
					PayCode.SOCKET_ERROR);
			KaiYingResult kaiYingResult = new KaiYingResult(KaiYingPayCode.SOCKET_ERROR,"SOCKET_ERROR");
			return JsonUtil.toJson(kaiYingResult);
		} finally {
			// release runs for every outcome inside the try, including the JSON returns for
			// failures.
			chargeFacade.release(server, order);
		}

	}

	/**
	 * Receives a callback whose trade_no carries the server id and player id as server.player, and
	 * whose total_fee is a yuan amount that may have decimals.
	 */
	@RequestMapping("by/tanwan")
	@ResponseBody
	public String tanWanCharge(
			@RequestParam String out_trade_no, // 请求接口时传入的单号
			@RequestParam String trade_no, // 格式：'serverID.RoleID'
			@RequestParam String total_fee,//  充值金额，单位元
			@RequestParam String notify_time,// 支付回调时间
			@RequestParam String sign // 签名
	) {
		// All parameters are logged before trade_no is parsed.
		log.error("tanwan请求参数 out_trade_no[{}] trade_no[{}] total_fee[{}] notify_time[{}] sign[{}]",out_trade_no, trade_no, total_fee, notify_time, sign);

		//解析
		String[] param = trade_no.split("\\.");
		// split takes a regular expression, so the dot is escaped. trade_no 3.1001 gives server 3
		// and player 1001; a value with no dot makes param[1] throw
		// ArrayIndexOutOfBoundsException.
		String serverId = param[0];
		String playerId = param[1];
		// total_fee is parsed before the server lookup and signature, so a non-numeric value
		// throws before any check.
		double fee = Double.valueOf(total_fee);
		// The cast truncates toward zero, so 50.00 and 50.99 both give 50, which is the value
		// matched against the table below.
		int money = (int)fee;

		// The lookup uses the server half of trade_no, before the signature is checked.
		Server server = chargeFacade.getServer(OperatorConstant.TAN_WAN, serverId);
		if (server == null) {
			return String.valueOf(PayCode.INVALID_SERVER);
		}

		StringBuffer sb = new StringBuffer();
		// The signed text is notify_time, out_trade_no, total_fee and trade_no as key=value pairs
		// joined by &, in alphabetical key order. The encryption key follows trade_no directly,
		// with no separator. total_fee is signed as the raw string received.
		sb.append("notify_time=").append(notify_time).append("&out_trade_no=").append(out_trade_no);
		sb.append("&total_fee=").append(total_fee).append("&trade_no=").append(trade_no).append(server.getEncryptionKey());
		try {
			String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
			if(!signMatches(str, sign)){
				return String.valueOf(PayCode.INVAILD_SIGN);
			}
		} catch (Exception e) {
			log.error("鉴别密匙是否正确出错", e);
			throw new RuntimeException(e);
		}

		Currency moneyType = Currency.getInstance("CNY");
		// The player half of trade_no must parse as a long.
		long userId = Long.valueOf(playerId);

		// 与代码中的数额做对应映射
		int goodsId = 0;

		// Whole-yuan tiers, matched on the truncated fee.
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
			// Untabled amounts get -3.
			return String.valueOf(-3);
		}

		// gold is computed from the full fee, not the truncated money; total_fee 50.00 gives money
		// 50 and gold 5000.
		return charge(server, userId, moneyType, money, (int)(fee * 100), goodsId, out_trade_no);
	}

    /**
     * Receives a callback signed over appId, ext, money, orderid, serverId, time and uid, in
     * alphabetical key order, as key=value pairs joined by &, followed by & and the encryption
     * key. ext carries the in-game player id and money is whole yuan.
     */
    @RequestMapping("by/yiyu")
    @ResponseBody
    public String yiyuCharge(@RequestParam String appId,
                             @RequestParam String ext,
                             @RequestParam int money,
                             @RequestParam String orderid,
                             @RequestParam String serverId,
                             @RequestParam int time,
                             @RequestParam String uid,
                             @RequestParam String sign) {
        log.error("yiyu请求参数 appId[{}] ext[{}] money[{}] orderid[{}] serverId[{}] time[{}] uid[{}] sign[{}]", appId, ext, money, orderid, serverId, time, uid, sign);
        // A missing server gets a JSON result with code 2.
        Server serverEntity = chargeFacade.getServer(OperatorConstant.YIYU, serverId);
        if (serverEntity == null) {
            return JsonUtil.toJson(new YiYuResult(2, "SERVER_NO_FIND"));
        }
        //验证密匙
        StringBuffer sb = new StringBuffer();
        sb.append("appId=").append(appId).append("&ext=").append(ext).append("&money=").append(money);
        sb.append("&orderid=").append(orderid).append("&serverId=").append(serverId).append("&time=").append(time).append("&uid=").append(uid).append("&").append(serverEntity.getEncryptionKey());
        try {
            String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            // Compared with equalsIgnoreCase; sign is a required parameter, so it is present here.
            if (!str.equalsIgnoreCase(sign)) {
                return JsonUtil.toJson(new YiYuResult(YiYuPayCode.INVAILD_SIGN, "INVAILD_SIGN"));
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }

        Currency moneyType = Currency.getInstance("CNY");
        // The player id comes from ext, not uid; uid is only part of the signed text.
        long userId = Long.valueOf(ext);
        // 按充值金额匹配商品ID
        int goodsId = 0;
        // Same whole-yuan tiers as the other endpoints; for example, 100 selects 8441.
        if (money == 10) {
            goodsId = 8438;
        }else if (money == 20){
            goodsId = 8439;
        }else if (money == 50){
            goodsId = 8440;
        }else if (money == 100){
            goodsId = 8441;
        }else if (money == 200){
            goodsId = 8442;
        }else if (money == 500){
            goodsId = 8443;
        }else if (money == 1000){
            goodsId = 8444;
        }else if (money == 2000){
            goodsId = 8445;
        }else if (money == 28){
            goodsId = 8446;
        }else if (money == 1500){
            goodsId = 8447;
        }else if (money == 3000){
            goodsId = 8448;
        }else{
            // An untabled amount is answered with the invalid-sign result code.
            return JsonUtil.toJson(new YiYuResult(YiYuPayCode.INVAILD_SIGN, "INVAILD_SIGN"));
        }
        // The private overload with the Server argument does the charge; gold is money times 100.
        return yiyuCharge(serverEntity, userId, moneyType, money, money * 100, goodsId, orderid);
    }

    /**
     * Charge steps that answer in JSON. A tracked order or a game-server duplicate is answered
     * with SUCCESS, like a completed charge. Every game-server failure, a socket failure and a
     * non-COMPLETE log are answered with FAILURE.
     */
    private String yiyuCharge(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order) {
        // 防重复充值：相同订单同时请求时只执行一个，其它的拒绝掉
        if (chargeFacade.isExist(server, order)) {
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
            return JsonUtil.toJson(new YiYuResult(YiYuPayCode.SUCCESS, ""));
        }
        try {
            // 与游戏服务器通讯，告诉它玩家已经充值
            Map<String, String> value = RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order, getSign(server, order));
            Result<UserInfo> result = JsonUtil.fromJson(this.clientManager.request(server, ChargeCmd.CHARGE_TO_USER, value), new TypeToken<Result<UserInfo>>() {
            });
            final int resultCode = result.getCode();
            // The failure branch returns before the duplicate check below, so only SUCCESS and
            // CHARGE_DUPLICATE get past it.
            if (resultCode != ResultCode.SUCCESS && resultCode != ResultCode.CHARGE_DUPLICATE) {
                if (log.isDebugEnabled()) {
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode, getChargeInfo(server, order, userId, money, gold, goodsId));
                }
                switch (resultCode) {
                    case ResultCode.USER_NOT_FOUND:
                        //将失败原因写到充值日志里面
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.USER_NOT_FOUND);
                        // Both failure branches reply with the same label; only the charge log
                        // keeps the difference.
                        return JsonUtil.toJson(new YiYuResult(YiYuPayCode.FAILURE, "USER_NO_FIND_FAILURE"));
                    default:
                        //将失败原因写到充值日志里面
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SERVER_ERROR);
                        return JsonUtil.toJson(new YiYuResult(YiYuPayCode.FAILURE, "USER_NO_FIND_FAILURE"));
                }
            }
            // After the failure branch only SUCCESS and CHARGE_DUPLICATE remain, so this test
            // separates them.
            if (resultCode == ResultCode.CHARGE_DUPLICATE) {
                //游戏服务器报告重复订单
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
                return JsonUtil.toJson(new YiYuResult(YiYuPayCode.SUCCESS, ""));
            }
            //记录充值日志
            ChargeLog chargeLog = ChargeLog.valueOf(server, order, userId, currency, money, gold, goodsId, result.getContent(), "");
            Set<ExtraLog> extraLogs = new HashSet<>();
            // 额外收益（当前为空）
            Collection<Extra> extras = Collections.emptySet();
            Statistics statistics = chargeFacade.getStatistics(chargeLog, extras);
            // 给玩家赠送额外收益
            for (Extra extra : extras) {
                if (!extra.match(statistics)) {
                    continue;
                }
                // Declared inside the loop, so each extra starts without a result; both the try
                // and the catch assign it before it is read.
                Integer extraResult;
                try {
                    extraResult = giveExtra(server, userId, extra);
                    PayLogger.extraSuccess(server, order, userId, extra.getId(), extraResult);
                } catch (SocketException e) {
                    log.error("赠送额外充值收益时有通讯异常", e);
                    PayLogger.extraError(server, order, userId, extra.getId(), PayCode.SERVER_NOT_ANSWER);
                    extraResult = PayCode.SERVER_NOT_ANSWER;
                }
                if (extraResult != 0) {
                    chargeLog.setStatus(ChargeLogStatus.PART);
                }
                ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, extraResult);
                extraLogs.add(extraLog);
            }
            // 统一保存充值日志、额外收益日志和统计
            chargeFacade.save(chargeLog, extraLogs, statistics);
            // 如果充值是完全成功的，就将状态写到日志文件里面
            if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
                //将成功的订单写入日志里面
                PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, PayCode.SUCCESS);
                return JsonUtil.toJson(new YiYuResult(YiYuPayCode.SUCCESS, ""));
            }
            //将失败原因写到充值日志里面
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SUCCESS_WITHOUT_EXTRA);
            // A saved PART log is answered with FAILURE even though the main gold was credited.
            return JsonUtil.toJson(new YiYuResult(YiYuPayCode.FAILURE, "FAILURE"));
        } catch (SocketException e) {
            log.error("充值通讯异常", e);
            //将错误写到充值日志里面
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SOCKET_ERROR);
            return JsonUtil.toJson(new YiYuResult(YiYuPayCode.FAILURE, "FAILURE"));
        } finally {
            // 无论如何都要从缓存中释放掉
            chargeFacade.release(server, order);
        }
    }

    /**
     * Receives a signed callback whose roleId is the in-game player id. The operator used for the
     * server lookup is derived from that id rather than sent as a parameter. gameCoin gives the
     * gold to credit and payId is used as the order id.
     */
    @RequestMapping("by/yy")
    @ResponseBody
    public String yyCharge(
            @RequestParam String game,
            @RequestParam String guid,
            @RequestParam String sdkOrderId,
            @RequestParam String payId,
            @RequestParam String orderTime,
            @RequestParam String amount,
            @RequestParam String gameCoin,
            @RequestParam String roleId,
            @RequestParam String server,
            @RequestParam String extData,
            @RequestParam String sign) {
        log.error("yy请求参数 game[{}] guid[{}] sdkOrderId[{}] payId[{}] orderTime[{}] amount[{}] gameCoin[{}] roleId[{}] server[{}] extData[{}] sign[{}]"
                , game, guid, sdkOrderId, payId, orderTime, amount, gameCoin, roleId, server, extData, sign);
        // Parsed before any check, so a non-numeric roleId throws before the server lookup.
        long userId = Long.valueOf(roleId);
        Server serverEntity = null;
        // parseOperator extracts an operator number from the player id. The values 6, 13 and 32
        // each select a different operator constant; any other value leaves serverEntity null.
        int operator = PartitionIdHelper.parseOperator(userId);
        if (operator == 6) {
            serverEntity = chargeFacade.getServer(OperatorConstant.YY, server);
            if (serverEntity == null) {
                return JsonUtil.toJson(new YYResult(YYPayCode.NO_RETRIAL_ERROR, "NO_RETRIAL_ERROR", null));
            }
        } else if (operator == 13) {
            serverEntity = chargeFacade.getServer(OperatorConstant.YY_IOS, server);
            if (serverEntity == null) {
                return JsonUtil.toJson(new YYResult(YYPayCode.NO_RETRIAL_ERROR, "NO_RETRIAL_ERROR", null));
            }
        } else if (operator == 32) {
            serverEntity = chargeFacade.getServer(OperatorConstant.YY_H5, server);
            if (serverEntity == null) {
                return JsonUtil.toJson(new YYResult(YYPayCode.NO_RETRIAL_ERROR, "NO_RETRIAL_ERROR", null));
            }
        }
        // Catches operator numbers not listed above; each of the three branches has already
        // returned for a missing server.
        if (serverEntity == null) {
            return JsonUtil.toJson(new YYResult(YYPayCode.NO_RETRIAL_ERROR, "NO_RETRIAL_ERROR", null));
        }

        //验证密匙
        StringBuffer sb = new StringBuffer();
        // The signed text lists amount, extData, game, gameCoin, guid, orderTime, payId, roleId,
        // sdkOrderId and server, in alphabetical key order, as key=value pairs joined by &, then
        // the encryption key with no separator.
        sb.append("amount=").append(amount).append("&extData=").append(extData).append("&game=").append(game);
        sb.append("&gameCoin=").append(gameCoin).append("&guid=").append(guid).append("&orderTime=").append(orderTime);
        sb.append("&payId=").append(payId).append("&roleId=").append(roleId).append("&sdkOrderId=").append(sdkOrderId);
        sb.append("&server=").append(server).append(serverEntity.getEncryptionKey());
        try {
            String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            // A mismatch is answered with the MD5_FAILURE result.
            if (!str.equalsIgnoreCase(sign)) {
                return JsonUtil.toJson(new YYResult(YYPayCode.FAILURE, "MD5_FAILURE", null));
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }

        Currency moneyType = Currency.getInstance("CNY");
        // 按充值金额匹配商品ID
        int goodsId = 0;
        // amount is parsed as a double and compared with integer literals, so 10 and 10.00 both
        // match the 10 tier while 10.5 matches none.
        double money = Double.valueOf(amount);
        if (money == 10) {
            goodsId = 8438;
        }else if (money == 20){
            goodsId = 8439;
        }else if (money == 50){
            goodsId = 8440;
        }else if (money == 100){
            goodsId = 8441;
        }else if (money == 200){
            goodsId = 8442;
        }else if (money == 500){
            goodsId = 8443;
        }else if (money == 1000){
            goodsId = 8444;
        }else if (money == 2000){
            goodsId = 8445;
        }else if (money == 28){
            goodsId = 8446;
        }else if (money == 1500){
            goodsId = 8447;
        }else if (money == 3000){
            goodsId = 8448;
        }else{
            // An untabled amount gets the same MD5_FAILURE result as a bad signature.
            return JsonUtil.toJson(new YYResult(YYPayCode.FAILURE, "MD5_FAILURE", null));
        }
        // money is the truncated amount. gold is parsed from gameCoin as sent, so it is not tied
        // to money here. The order key is payId.
        return yyCharge(serverEntity, userId, moneyType, (int)money, Integer.valueOf(gameCoin), goodsId, payId);
    }

    /**
     * Charge steps that answer in JSON. Duplicates give DUPLICATE_ORDER, game-server failures
     * FAILURE, a non-COMPLETE log ERROR, and a socket failure RETRIAL_ERROR.
     */
    private String yyCharge(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order) {
        // 防重复充值：相同订单同时请求时只执行一个，其它的拒绝掉
        if (chargeFacade.isExist(server, order)) {
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
            return JsonUtil.toJson(new YYResult(YYPayCode.DUPLICATE_ORDER, "DUPLICATE_ORDER", null));
        }
        try {
            // 与游戏服务器通讯，告诉它玩家已经充值
            Map<String, String> value = RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order, getSign(server, order));
            Result<UserInfo> result = JsonUtil.fromJson(this.clientManager.request(server, ChargeCmd.CHARGE_TO_USER, value), new TypeToken<Result<UserInfo>>() {
            });
            final int resultCode = result.getCode();
            // Any code other than SUCCESS or CHARGE_DUPLICATE ends the request here without
            // saving.
            if (resultCode != ResultCode.SUCCESS && resultCode != ResultCode.CHARGE_DUPLICATE) {
                if (log.isDebugEnabled()) {
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode, getChargeInfo(server, order, userId, money, gold, goodsId));
                }
                switch (resultCode) {
                    case ResultCode.USER_NOT_FOUND:
                        //将失败原因写到充值日志里面
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.USER_NOT_FOUND);
                        return JsonUtil.toJson(new YYResult(YYPayCode.FAILURE, "USER_NO_FIND_FAILURE", null));
                    default:
                        //将失败原因写到充值日志里面
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SERVER_ERROR);
                        return JsonUtil.toJson(new YYResult(YYPayCode.FAILURE, "USER_NO_FIND_FAILURE", null));
                }
            }
            // A game-server duplicate gets the same DUPLICATE_ORDER reply as a duplicate tracked
            // by ChargeFacade.
            if (resultCode == ResultCode.CHARGE_DUPLICATE) {
                //游戏服务器报告重复订单
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
                return JsonUtil.toJson(new YYResult(YYPayCode.DUPLICATE_ORDER, "DUPLICATE_ORDER", null));
            }
            //记录充值日志
            ChargeLog chargeLog = ChargeLog.valueOf(server, order, userId, currency, money, gold, goodsId, result.getContent(), "");
            Set<ExtraLog> extraLogs = new HashSet<>();
            // 额外收益（当前为空）
            Collection<Extra> extras = Collections.emptySet();
            Statistics statistics = chargeFacade.getStatistics(chargeLog, extras);
            // 给玩家赠送额外收益
            for (Extra extra : extras) {
                if (!extra.match(statistics)) {
                    continue;
                }
                Integer extraResult;
                try {
                    extraResult = giveExtra(server, userId, extra);
                    PayLogger.extraSuccess(server, order, userId, extra.getId(), extraResult);
                } catch (SocketException e) {
                    log.error("赠送额外充值收益时有通讯异常", e);
                    PayLogger.extraError(server, order, userId, extra.getId(), PayCode.SERVER_NOT_ANSWER);
                    extraResult = PayCode.SERVER_NOT_ANSWER;
                }
                if (extraResult != 0) {
                    chargeLog.setStatus(ChargeLogStatus.PART);
                }
                ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, extraResult);
                extraLogs.add(extraLog);
            }
            // 统一保存充值日志、额外收益日志和统计
            chargeFacade.save(chargeLog, extraLogs, statistics);
            // 如果充值是完全成功的，就将状态写到日志文件里面
            if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
                //将成功的订单写入日志里面
                PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, PayCode.SUCCESS);
                return JsonUtil.toJson(new YYResult(YYPayCode.SUCCESS, "", null));
            }
            //将失败原因写到充值日志里面
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SUCCESS_WITHOUT_EXTRA);
            return JsonUtil.toJson(new YYResult(YYPayCode.ERROR, "ERROR", null));
        } catch (SocketException e) {
            log.error("充值通讯异常", e);
            //将错误写到充值日志里面
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SOCKET_ERROR);
            // In this helper only the socket failure uses RETRIAL_ERROR; the endpoint's
            // server-lookup failures use NO_RETRIAL_ERROR.
            return JsonUtil.toJson(new YYResult(YYPayCode.RETRIAL_ERROR, "RETRIAL_ERROR", null));
        } finally {
            // 无论如何都要从缓存中释放掉
            chargeFacade.release(server, order);
        }
    }

    /**
     * Receives a JSON object as the string data, plus sign. The sign covers the raw data text, so
     * the channel's own key order and spacing are what get hashed. The fields are read from the
     * parsed map afterwards.
     */
    @RequestMapping("by/lianyunyy")
    @ResponseBody
    public String lianyunyyCharge(
            @RequestParam String sign,
            @RequestParam String data) {
        log.error("lianyunyy请求参数 sign[{}] data[{}] ", sign, data);
        // Parsed into a string map before the signature check, because the server id inside it is
        // needed to find the key. A missing serverid passes null to getServer.
        Map<String, String> params = JsonUtil.fromJson(data, new TypeToken<HashMap<String, String>>() {
        });
        Server serverEntity = chargeFacade.getServer(OperatorConstant.LIANYUN_YY, params.get("serverid"));
        if(serverEntity == null){
            return JsonUtil.toJson(new LianyunYYResult(LianyunYYPayCode.FAILURE, "SERVER_FAILURE"));
        }
        //验证密匙
        StringBuffer sb = new StringBuffer();
        // The signed text is data, a semicolon and the encryption key.
        sb.append(data).append(";").append(serverEntity.getEncryptionKey());
        try {
            String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (!str.equalsIgnoreCase(sign)) {
                return JsonUtil.toJson(new LianyunYYResult(LianyunYYPayCode.FAILURE, "MD5_FAILURE"));
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }

        Currency moneyType = Currency.getInstance("CNY");
        // roleid, amount and orderid are read from the parsed map. A missing key gives null, and
        // Long.valueOf(null) throws NumberFormatException.
        long userId = Long.valueOf(params.get("roleid"));
        // 按充值金额匹配商品ID
        int goodsId = 0;
        // amount is a yuan value that may have decimals; 20.0 matches the 20 tier.
        double money = Double.valueOf(params.get("amount"));
        if (money == 10) {
            goodsId = 8438;
        }else if (money == 20){
            goodsId = 8439;
        }else if (money == 50){
            goodsId = 8440;
        }else if (money == 100){
            goodsId = 8441;
        }else if (money == 200){
            goodsId = 8442;
        }else if (money == 500){
            goodsId = 8443;
        }else if (money == 1000){
            goodsId = 8444;
        }else if (money == 2000){
            goodsId = 8445;
        }else if (money == 28){
            goodsId = 8446;
        }else if (money == 1500){
            goodsId = 8447;
        }else if (money == 3000){
            goodsId = 8448;
        }else{
            // Untabled amounts get the MD5_FAILURE result.
            return JsonUtil.toJson(new LianyunYYResult(LianyunYYPayCode.FAILURE, "MD5_FAILURE"));
        }
        // money is the truncated amount and gold is (int)(amount*100), so 20.00 gives money 20 and
        // gold 2000.
        return lianyunyy(serverEntity, userId, moneyType, (int)money, (int)(money * 100), goodsId, params.get("orderid"));
    }

    /**
     * Charge steps that answer with a JSON result. A tracked order and a game-server duplicate
     * both get SUCCESS with an empty label. Every failure, including socket errors and a PART log,
     * gets FAILURE.
     */
    private String lianyunyy(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order) {
        if (chargeFacade.isExist(server, order)) {
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
            return JsonUtil.toJson(new LianyunYYResult(LianyunYYPayCode.SUCCESS, ""));
        }
        try {
            Map<String, String> value = RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order, this.getSign(server, order));
            Result<UserInfo> result = JsonUtil.fromJson(clientManager.request(server, ChargeCmd.CHARGE_TO_USER, value), new TypeToken<Result<UserInfo>>() {
            });
            int resultCode = result.getCode();
            if (resultCode != ResultCode.SUCCESS && resultCode != ResultCode.CHARGE_DUPLICATE) {
                if (log.isDebugEnabled()) {
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode, this.getChargeInfo(server, order, userId, money, gold, goodsId));
                }
                switch (resultCode) {
                    case ResultCode.USER_NOT_FOUND:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.USER_NOT_FOUND);
                        return JsonUtil.toJson(new LianyunYYResult(LianyunYYPayCode.FAILURE, "FAILURE"));
                    default:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SERVER_ERROR);
                        return JsonUtil.toJson(new LianyunYYResult(LianyunYYPayCode.FAILURE, "FAILURE"));
                }
            }
            if (resultCode == ResultCode.CHARGE_DUPLICATE) {
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
                return JsonUtil.toJson(new LianyunYYResult(LianyunYYPayCode.SUCCESS, ""));
            }
            ChargeLog chargeLog = ChargeLog.valueOf(server, order, userId, currency, money, gold, goodsId, result.getContent(), "");
            Set<ExtraLog> extraLogs = new HashSet<>();
            Collection<Extra> extras = Collections.emptySet();
            Statistics statistics = chargeFacade.getStatistics(chargeLog, extras);
            for (Extra extra : extras) {
                // Matching extras are handled inside the if rather than skipped with continue,
                // with the same effect as the other helpers.
                if (extra.match(statistics)) {
                    Integer extraResult;
                    try {
                        extraResult = this.giveExtra(server, userId, extra);
                        PayLogger.extraSuccess(server, order, userId, extra.getId(), extraResult);
                    } catch (SocketException e) {
                        log.error("赠送额外充值收益时有通讯异常", e);
                        PayLogger.extraError(server, order, userId, extra.getId(), PayCode.SERVER_NOT_ANSWER);
                        extraResult = PayCode.SERVER_NOT_ANSWER;
                    }
                    if (extraResult != 0) {
                        chargeLog.setStatus(ChargeLogStatus.PART);
                    }
                    ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, extraResult);
                    extraLogs.add(extraLog);
                }
            }
            chargeFacade.save(chargeLog, extraLogs, statistics);
            if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
                PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, PayCode.SUCCESS);
                return JsonUtil.toJson(new LianyunYYResult(LianyunYYPayCode.SUCCESS, ""));
            } else {
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SUCCESS_WITHOUT_EXTRA);
                return JsonUtil.toJson(new LianyunYYResult(LianyunYYPayCode.FAILURE, "FAILURE"));
            }
        } catch (SocketException e) {
            log.error("充值通讯异常", e);
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SOCKET_ERROR);
            return JsonUtil.toJson(new LianyunYYResult(LianyunYYPayCode.FAILURE, "FAILURE"));
        } finally {
            chargeFacade.release(server, order);
        }
    }

    /**
     * Receives auth, a Base64 text of k=v pairs joined by &, and verify, the MD5 hex of the
     * still-encoded auth plus the encryption key. Inside auth, extraParam carries server.player,
     * rmb is the whole-yuan amount and billno is the order id.
     */
    @RequestMapping("by/h5602")
    @ResponseBody
    public String h5602Charge(@RequestParam String auth, @RequestParam String verify) {

        // Decoding throws IllegalArgumentException on text that is not valid Base64, before any
        // logging or signature check.
        String decodedAuth = new String(Base64.getDecoder().decode(auth), StandardCharsets.UTF_8);
        log.error("h5602请求参数 auth[{}] verify[{}] ", decodedAuth, verify);
        // Empty segments, such as one after a trailing &, are skipped. Each pair is split on the
        // first = only, so a=b=c gives key a and value b=c, while a segment with no = makes
        // strings[1] throw.
        String[] param = decodedAuth.split("&");
        Map<String, String> paramMap = new HashMap<>();
        for (String str : param) {
            if (str == null || str.isEmpty()) {
                continue;
            }
            String[] strings = str.split("=", 2);
            paramMap.put(strings[0], strings[1]);
        }

        String rmb = paramMap.get("rmb");
        String billno = paramMap.get("billno");
        String extraParam = paramMap.get("extraParam");

        // A missing extraParam gives null and a NullPointerException here. For extraParam 3.1001
        // the server is 3 and the player 1001.
        String[] strs = extraParam.split("\\.");
        String serverId = strs[0];
        String playerId = strs[1];

        Server serverEntity = chargeFacade.getServer(OperatorConstant.H5_602, serverId);
        if (serverEntity == null) {
            // A missing server is answered with the plain text -3.
            return "-3";
        }
        StringBuffer sb = new StringBuffer();
        // The sign is computed over auth as received, not over the decoded text, so it does not
        // depend on how the pairs are parsed.
        sb.append(auth).append(serverEntity.getEncryptionKey());

        try {
            String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (!str.equalsIgnoreCase(verify)) {
                return H5602PayCode.INVAILD_SIGN;
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }


        Currency currency = Currency.getInstance("CNY");
        long userId = Long.valueOf(playerId);
        int goodsId = 0;
        // rmb must be a whole number; 50 selects 8440 and gives 5000 gold.
        int money = Integer.valueOf(rmb);
        if (money == 10) {
            goodsId = 8438;
        } else if (money == 20) {
            goodsId = 8439;
        } else if (money == 50) {
            goodsId = 8440;
        } else if (money == 100) {
            goodsId = 8441;
        } else if (money == 200) {
            goodsId = 8442;
        } else if (money == 500) {
            goodsId = 8443;
        } else if (money == 1000) {
            goodsId = 8444;
        } else if (money == 2000) {
            goodsId = 8445;
        } else if (money == 28) {
            goodsId = 8446;
        } else if (money == 1500) {
            goodsId = 8447;
        } else if (money == 3000) {
            goodsId = 8448;
        } else {
            // An untabled amount gets the channel's money-error code.
            return H5602PayCode.ERROR_MOMEY;
        }
        return h5602(serverEntity, userId, currency, money, money * 100, goodsId, billno);
    }

    /**
     * Charge steps that reply with the channel's code strings for duplicate, success,
     * user-not-found and general error. Any other game-server failure gives the text -7. A PART
     * log and a socket failure both give the general error code.
     */
    private String h5602(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order) {
        if (chargeFacade.isExist(server, order)) {
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
            return H5602PayCode.DUPLICATE_ORDER;
        }
        try {
            Map<String, String> value = RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order, this.getSign(server, order));
            Result<UserInfo> result = JsonUtil.fromJson(clientManager.request(server, ChargeCmd.CHARGE_TO_USER, value), new TypeToken<Result<UserInfo>>() {
            });
            int resultCode = result.getCode();
            // Only SUCCESS and CHARGE_DUPLICATE get past this branch.
            if (resultCode != ResultCode.SUCCESS && resultCode != ResultCode.CHARGE_DUPLICATE) {
                if (log.isDebugEnabled()) {
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode, this.getChargeInfo(server, order, userId, money, gold, goodsId));
                }
                switch (resultCode) {
                    case ResultCode.USER_NOT_FOUND:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.USER_NOT_FOUND);
                        return H5602PayCode.USER_NOT_FOUND;
                    default:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SERVER_ERROR);
                        return "-7";
                }
            }
            if (resultCode == ResultCode.CHARGE_DUPLICATE) {
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
                return H5602PayCode.DUPLICATE_ORDER;
            }
            ChargeLog chargeLog = ChargeLog.valueOf(server, order, userId, currency, money, gold, goodsId, result.getContent(), "");
            Set<ExtraLog> extraLogs = new HashSet<ExtraLog>();
            Collection<Extra> extras = Collections.emptySet();
            Statistics statistics = chargeFacade.getStatistics(chargeLog, extras);
            for (Extra extra : extras) {
                if (extra.match(statistics)) {
                    Integer extraResult;
                    try {
                        extraResult = this.giveExtra(server, userId, extra);
                        PayLogger.extraSuccess(server, order, userId, extra.getId(), extraResult);
                    } catch (SocketException e) {
                        log.error("赠送额外充值收益时有通讯异常", e);
                        PayLogger.extraError(server, order, userId, extra.getId(), PayCode.SERVER_NOT_ANSWER);
                        extraResult = PayCode.SERVER_NOT_ANSWER;
                    }
                    if (extraResult != 0) {
                        chargeLog.setStatus(ChargeLogStatus.PART);
                    }
                    ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, extraResult);
                    extraLogs.add(extraLog);
                }
            }
            chargeFacade.save(chargeLog, extraLogs, statistics);
            if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
                PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, PayCode.SUCCESS);
                return H5602PayCode.SUCCESS;
            } else {
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SUCCESS_WITHOUT_EXTRA);
                return H5602PayCode.ERROR;
            }
        } catch (SocketException e) {
            log.error("充值通讯异常", e);
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SOCKET_ERROR);
            return H5602PayCode.ERROR;
        } finally {
            chargeFacade.release(server, order);
        }
    }


    /**
     * Receives a callback where extra is the server id, game_uid the player id, cash the paid
     * amount in fen, and product_id the goods id, used as is with no tier table.
     */
    @RequestMapping("by/bearci")
    @ResponseBody
    public String bearCICharge(@RequestParam String result, @RequestParam int cash, @RequestParam String uid, @RequestParam String game_uid, @RequestParam String order_id,
                               @RequestParam String transaction_id, @RequestParam String product_id, @RequestParam String extra, @RequestParam String appId,
                               @RequestParam String isTest, @RequestParam String nonce_str, @RequestParam String sign) {
        log.error("bearci请求参数 result[{}] cash[{}] uid[{}] game_uid[{}] order_id[{}] transaction_id[{}] product_id[{}] extra[{}] appId[{}] isTest[{}] nonce_str[{}] sign[{}]"
                , result, cash, uid, game_uid, order_id, transaction_id, product_id, extra, appId, isTest, nonce_str, sign);
        // extra is used directly as the server id under this operator.
        Server serverEntity = chargeFacade.getServer(OperatorConstant.BEAR_CI, extra);
        if (serverEntity == null) {
            return String.valueOf(PayCode.INVALID_SERVER);
        }

        StringBuffer sb = new StringBuffer();
        // The signed text lists appId, cash, extra, game_uid, isTest, nonce_str, order_id,
        // product_id, result, transaction_id and uid, in alphabetical order, as key=value pairs
        // joined by &, then the encryption key with no separator. isTest and result take part only
        // through this signature.
        sb.append("appId=").append(appId).append("&")
                .append("cash=").append(cash).append("&")
                .append("extra=").append(extra).append("&")
                .append("game_uid=").append(game_uid).append("&")
                .append("isTest=").append(isTest).append("&")
                .append("nonce_str=").append(nonce_str).append("&order_id=")
                .append(order_id).append("&")
                .append("product_id=").append(product_id).append("&")
                .append("result=").append(result).append("&")
                .append("transaction_id=").append(transaction_id).append("&")
                .append("uid=").append(uid).append(serverEntity.getEncryptionKey());

        try {
            String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (!str.equalsIgnoreCase(sign)) {
                return String.valueOf(PayCode.INVAILD_SIGN);
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }


        Currency currency = Currency.getInstance("CNY");
        long userId = Long.valueOf(game_uid);
        // money is cash divided by 100 with integer truncation, and gold is cash itself, so cash
        // 2800 gives 28 yuan and 2800 gold. goodsId is parsed from product_id, and a non-numeric
        // value throws.
        return bearci(serverEntity, userId, currency, cash / 100, cash, Integer.valueOf(product_id), order_id);
    }

    /**
     * Charge steps that answer with plain text: OK on a COMPLETE log, and PayCode values as
     * decimal strings for duplicates, user-not-found, partial success and socket failure. Other
     * game-server failures give -4.
     */
    private String bearci(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order) {
        if (chargeFacade.isExist(server, order)) {
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
            return String.valueOf(PayCode.DUPLICATE_ORDER);
        }
        try {
            Map<String, String> value = RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order, this.getSign(server, order));
            Result<UserInfo> result = JsonUtil.fromJson(clientManager.request(server, ChargeCmd.CHARGE_TO_USER, value), new TypeToken<Result<UserInfo>>() {
            });
            int resultCode = result.getCode();
            if (resultCode != ResultCode.SUCCESS && resultCode != ResultCode.CHARGE_DUPLICATE) {
                if (log.isDebugEnabled()) {
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode, this.getChargeInfo(server, order, userId, money, gold, goodsId));
                }
                switch (resultCode) {
                    case ResultCode.USER_NOT_FOUND:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.USER_NOT_FOUND);
                        return String.valueOf(PayCode.USER_NOT_FOUND);
                    default:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SERVER_ERROR);
                        return String.valueOf(-4);
                }
            }
            if (resultCode == ResultCode.CHARGE_DUPLICATE) {
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
                return String.valueOf(PayCode.DUPLICATE_ORDER);
            }
            ChargeLog chargeLog = ChargeLog.valueOf(server, order, userId, currency, money, gold, goodsId, result.getContent(), "");
            Set<ExtraLog> extraLogs = new HashSet<ExtraLog>();
            Collection<Extra> extras = Collections.emptySet();
            Statistics statistics = chargeFacade.getStatistics(chargeLog, extras);
            for (Extra extra : extras) {
                if (extra.match(statistics)) {
                    Integer extraResult;
                    try {
                        extraResult = this.giveExtra(server, userId, extra);
                        PayLogger.extraSuccess(server, order, userId, extra.getId(), extraResult);
                    } catch (SocketException e) {
                        log.error("赠送额外充值收益时有通讯异常", e);
                        PayLogger.extraError(server, order, userId, extra.getId(), PayCode.SERVER_NOT_ANSWER);
                        extraResult = PayCode.SERVER_NOT_ANSWER;
                    }
                    if (extraResult != 0) {
                        chargeLog.setStatus(ChargeLogStatus.PART);
                    }
                    ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, extraResult);
                    extraLogs.add(extraLog);
                }
            }
            chargeFacade.save(chargeLog, extraLogs, statistics);
            if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
                PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, PayCode.SUCCESS);
                return "OK";
            } else {
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SUCCESS_WITHOUT_EXTRA);
                return String.valueOf(PayCode.SUCCESS_WITHOUT_EXTRA);
            }
        } catch (SocketException e) {
            log.error("充值通讯异常", e);
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SOCKET_ERROR);
            return String.valueOf(PayCode.SOCKET_ERROR);
        } finally {
            chargeFacade.release(server, order);
        }
    }

    /**
     * Receives a JSON body with a top-level sign and a data object holding the order fields.
     * Inside data, callbackInfo carries server.player and amount is a yuan value.
     */
    @RequestMapping("by/uc")
    @ResponseBody
    public String ucCharge(ServletRequest request) {
        StringBuffer body = new StringBuffer();
        try {
            String line = "";
            // Lines are appended without their line breaks, so a body spread over lines is joined
            // into one string. A read error is only printed, leaving the body as far as it was
            // read.
            BufferedReader bf = new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8"));
            while ((line = bf.readLine()) != null) {
                body.append(line);
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        log.error("uc请求参数 body[{}]", body.toString());
        // The top-level JSON object. data must be a nested object, and each of its values is
        // turned into text with String.valueOf.
        Map<String, Object> bodyMap = JsonUtil.fromJson(body.toString(), new TypeToken<Map<String, Object>>() {
        });
        Map<String, String> map = new HashMap<String, String>();
        // data 为 JSON 对象，逐项取出
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) bodyMap.get("data")).entrySet()) {
            map.put(entry.getKey().toString(), String.valueOf(entry.getValue()));
        }
        String orderId = map.get("orderId");
        String gameId = map.get("gameId");
        String serverId = map.get("serverId");
        String ucid = map.get("ucid");
        String payWay = map.get("payWay");
        String amount = map.get("amount");
        String callbackInfo = map.get("callbackInfo");
        String orderStatus = map.get("orderStatus");
        String failedDesc = map.get("failedDesc");
        // Only an orderStatus of S goes on; anything else is answered with -3 before the server
        // lookup. A missing orderStatus throws NullPointerException.
        if (!orderStatus.equals("S")) {
            return String.valueOf(-3);
        }
        // callbackInfo 3.1001 gives server 3 and player 1001.
        String[] param = callbackInfo.split("\\.");
        Server serverEntity = chargeFacade.getServer(OperatorConstant.UC, param[0]);
        if (serverEntity == null) {
            return String.valueOf(PayCode.INVALID_SERVER);
        }

        StringBuffer sb = new StringBuffer();
        // The signed text starts with a fixed prefix, then each name= and its value in
        // alphabetical name order with no separators, then the encryption key. failedDesc is
        // included even for a successful order.
        sb.append("YOUR_CP_ID");

        sb.append(
                "amount=" + amount + "callbackInfo=" + callbackInfo
                        + "failedDesc=" + failedDesc + "gameId=" + gameId
                        + "orderId=" + orderId + "orderStatus=" + orderStatus
                        + "payWay=" + payWay + "serverId=" + serverId
                        + "ucid=" + ucid + serverEntity.getEncryptionKey());
        try {
            String md5str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            // The expected sign is read from the top level of the body, not from data. A missing
            // sign throws NullPointerException at toString.
            if (!md5str.equalsIgnoreCase(bodyMap.get("sign").toString())) {
                return String.valueOf(PayCode.INVAILD_SIGN);
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }


        Currency currency = Currency.getInstance("CNY");
        long userId = Long.valueOf(param[1]);
        int goodsId = 0;
        // The yuan amount is converted to fen before the table, so 10.00 becomes 1000 and selects
        // 8438. The cast drops any fraction of a fen.
        int money = (int) (Double.valueOf(amount) * 100);
        if (money == 1000) {
            goodsId = 8438;
        } else if (money == 2000) {
            goodsId = 8439;
        } else if (money == 5000) {
            goodsId = 8440;
        } else if (money == 10000) {
            goodsId = 8441;
        } else if (money == 20000) {
            goodsId = 8442;
        } else if (money == 50000) {
            goodsId = 8443;
        } else if (money == 100000) {
            goodsId = 8444;
        } else if (money == 200000) {
            goodsId = 8445;
        } else if (money == 2800) {
            goodsId = 8446;
        } else if (money == 150000) {
            goodsId = 8447;
        } else if (money == 300000) {
            goodsId = 8448;
        } else {
            return String.valueOf(-3);
        }
        // The rmb passed on is fen divided by 100, and gold is the fen value, so 1000 fen gives 10
        // yuan and 1000 gold.
        return uc(serverEntity, userId, currency, money / 100, money, goodsId, orderId);
    }

    /**
     * Charge steps that answer with plain text: SUCCESS on a COMPLETE log, and PayCode values as
     * decimal strings otherwise. Game-server failures other than user-not-found give -4. Here rmb
     * is the yuan value and amount is the gold.
     */
    private String uc(Server server, long userId, Currency moneyType, int rmb, int amount, int goodsId,
            String orderId) {
        // The early return for a tracked order sits before the try, so no release follows it.
        if (this.chargeFacade.isExist(server, orderId)) {
            // 该单号已经处理过了
            PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, PayCode.DUPLICATE_ORDER);
            return String.valueOf(PayCode.DUPLICATE_ORDER);
        }
        try {
            Map<String, String> request = RequestHelper.toCharge(server.getServer(), userId, amount, goodsId, orderId,
                    getSign(server, orderId));
            Result<UserInfo> result = JsonUtil.fromJson(this.clientManager.request(server,
                    ChargeCmd.CHARGE_TO_USER, request), new TypeToken<Result<UserInfo>>() {
            });
            int code = result.getCode();
            if (code != ResultCode.SUCCESS && code != ResultCode.CHARGE_DUPLICATE) {
                if (log.isDebugEnabled()) {
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", code,
                            getChargeInfo(server, orderId, userId, rmb, amount, goodsId));
                }
                switch (code) {
                case ResultCode.USER_NOT_FOUND:
                    PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, PayCode.USER_NOT_FOUND);
                    return String.valueOf(PayCode.USER_NOT_FOUND);
                default:
                    PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, PayCode.SERVER_ERROR);
                    return String.valueOf(-4);
                }
            }
            if (code == ResultCode.CHARGE_DUPLICATE) {
                // 该单号已经处理过了
                PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, PayCode.DUPLICATE_ORDER);
                return String.valueOf(PayCode.DUPLICATE_ORDER);
            }
            ChargeLog chargeLog = ChargeLog.valueOf(server, orderId, userId, moneyType, rmb, amount, goodsId, result
                    .getContent(), "");
            Set<ExtraLog> extraLogs = new HashSet<>();
            Collection<Extra> matches = Collections.emptySet();
            Statistics statistics = this.chargeFacade.getStatistics(chargeLog, matches);
            for (Extra extra : matches) {
                if (!extra.match(statistics)) {
                    continue;
                }
                Integer resultCode;
                try {
                    resultCode = giveExtra(server, userId, extra);
                    PayLogger.extraSuccess(server, orderId, userId, extra.getId(), resultCode);
                } catch (SocketException e) {
                    log.error("赠送额外充值收益时有通讯异常", e);
                    PayLogger.extraError(server, orderId, userId, extra.getId(), PayCode.SERVER_NOT_ANSWER);
                    resultCode = PayCode.SERVER_NOT_ANSWER;
                }
                if (resultCode.intValue() != 0) {
                    chargeLog.setStatus(ChargeLogStatus.PART);
                }
                ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, resultCode);
                extraLogs.add(extraLog);
            }
            this.chargeFacade.save(chargeLog, extraLogs, statistics);
            if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
                PayLogger.chargeSuccess(server, orderId, userId, rmb, amount, goodsId, PayCode.SUCCESS);
                return "SUCCESS";
            }
            PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, PayCode.SUCCESS_WITHOUT_EXTRA);
            return String.valueOf(PayCode.SUCCESS_WITHOUT_EXTRA);
        } catch (SocketException e) {
            log.error("充值通讯异常", e);
            PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, PayCode.SOCKET_ERROR);
            return String.valueOf(PayCode.SOCKET_ERROR);
        } finally {
            this.chargeFacade.release(server, orderId);
        }
    }

    /**
     * h59377充值
     */
    @RequestMapping("by/h59377")
    @ResponseBody
    public String h59377Charge(@RequestParam String username, @RequestParam String order_id,
            @RequestParam String server, @RequestParam String amount, @RequestParam String extra_info,
            @RequestParam String timestamp, @RequestParam String sign) {
        // All parameters are logged first. The server is then looked up by the server parameter,
        // sign is verified, and amount is mapped through the whole-yuan table.
        log.error(
                "h59377请求参数 username[{}] order_id[{}] server[{}] amount[{}] extra_info[{}] timestamp[{}] sign["
                        + "{}]", username, order_id, server, amount, extra_info, timestamp, sign);
        Server serverObj = this.chargeFacade.getServer(OperatorConstant.H5_9377, server);
        if (serverObj == null) {
            // 服务器不存在
            return JsonUtil.toJson(new H59377Result(H59377PayCode.INVALID_SERVER, "INVALID_SERVER"));
        }
        // MD5（username、order_id、server、amount、extra_info、timestamp、pay_key）
        StringBuffer MD5sb = new StringBuffer();
        // Fields are joined with no separators in the order shown above, so the text for username
        // u and order 7 starts u7.
        MD5sb.append(username).append(order_id).append(server).append(amount);
        MD5sb.append(extra_info).append(timestamp).append(serverObj.getEncryptionKey());
        try {
            String localsign = CryptUtil.byte2hex(CryptUtil.md5(MD5sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (!localsign.equalsIgnoreCase(sign)) {
                // 返回签名错误或验证不合法
                return JsonUtil.toJson(new H59377Result(H59377PayCode.INVAILD_SIGN, "INVAILD_SIGN"));
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }
        Currency moneyType = Currency.getInstance("CNY");
        // extra_info must be a numeric player id.
        long userId = Long.valueOf(extra_info);
        int goodsId = 0;
        // Integer.valueOf rejects decimals, so 50.00 throws NumberFormatException; only whole
        // numbers reach the table.
        int rmb = Integer.valueOf(amount);
        if (rmb == 10) {
            goodsId = 8438;
        } else if (rmb == 20) {
            goodsId = 8439;
        } else if (rmb == 50) {
            goodsId = 8440;
        } else if (rmb == 100) {
            goodsId = 8441;
        } else if (rmb == 200) {
            goodsId = 8442;
        } else if (rmb == 500) {
            goodsId = 8443;
        } else if (rmb == 1000) {
            goodsId = 8444;
        } else if (rmb == 2000) {
            goodsId = 8445;
        } else if (rmb == 28) {
            goodsId = 8446;
        } else if (rmb == 1500) {
            goodsId = 8447;
        } else if (rmb == 3000) {
            goodsId = 8448;
        } else {
            // An untabled amount is answered with the invalid-sign result.
            return JsonUtil.toJson(new H59377Result(H59377PayCode.INVAILD_SIGN, "INVAILD_SIGN"));
        }
        // gold is rmb times 100, so 1500 yuan gives 150000 gold for goods 8447.
        return h59377(serverObj, userId, moneyType, rmb, rmb * 100, goodsId, order_id);
    }

    /**
     * h59377充值
     */
    private String h59377(Server server, long userId, Currency moneyType, int rmb, int amount,
            int goodsId, String orderId) {
        // Charge steps that answer in JSON. A tracked order or a game-server duplicate gets
        // SUCCESS, every game-server failure the USER_NOT_FOUND result, a PART log
        // SERVER_NOT_ANSWER, and a socket failure SOCKET_ERROR.
        if (this.chargeFacade.isExist(server, orderId)) {
            // 该单号已经处理过了
            PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, PayCode.DUPLICATE_ORDER);
            return JsonUtil.toJson(new H59377Result(H59377PayCode.SUCCESS, ""));
        }
        try {
            Map<String, String> request = RequestHelper.toCharge(server.getServer(), userId, amount, goodsId, orderId,
                    getSign(server, orderId));
            Result<UserInfo> result = JsonUtil.fromJson(this.clientManager.request(server,
                    ChargeCmd.CHARGE_TO_USER, request), new TypeToken<Result<UserInfo>>() {
            });
            int code = result.getCode();
            if (code != ResultCode.SUCCESS && code != ResultCode.CHARGE_DUPLICATE) {
                if (log.isDebugEnabled()) {
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", code,
                            getChargeInfo(server, orderId, userId, rmb, amount, goodsId));
                }
                // Both branches return the USER_NOT_FOUND result; only the charge log keeps the
                // difference.
                switch (code) {
                case ResultCode.USER_NOT_FOUND:
                    PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, PayCode.USER_NOT_FOUND);
                    return JsonUtil.toJson(new H59377Result(H59377PayCode.USER_NOT_FOUND, "USER_NOT_FOUND"));
                default:
                    PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, PayCode.SERVER_ERROR);
                    return JsonUtil.toJson(new H59377Result(H59377PayCode.USER_NOT_FOUND, "USER_NOT_FOUND"));
                }
            }
            if (code == ResultCode.CHARGE_DUPLICATE) {
                // 该单号已经处理过了
                PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, PayCode.DUPLICATE_ORDER);
                return JsonUtil.toJson(new H59377Result(H59377PayCode.SUCCESS, ""));
            }
            ChargeLog chargeLog = ChargeLog.valueOf(server, orderId, userId, moneyType, rmb, amount, goodsId, result
                    .getContent(), "");
            Set<ExtraLog> extraLogs = new HashSet<>();
            Collection<Extra> matches = Collections.emptySet();
            Statistics statistics = this.chargeFacade.getStatistics(chargeLog, matches);
            for (Extra extra : matches) {
                if (!extra.match(statistics)) {
                    continue;
                }
                Integer resultCode;
                try {
                    resultCode = giveExtra(server, userId, extra);
                    PayLogger.extraSuccess(server, orderId, userId, extra.getId(), resultCode);
                } catch (SocketException e) {
                    log.error("赠送额外充值收益时有通讯异常", e);
                    PayLogger.extraError(server, orderId, userId, extra.getId(), PayCode.SERVER_NOT_ANSWER);
                    resultCode = PayCode.SERVER_NOT_ANSWER;
                }
                if (resultCode.intValue() != 0) {
                    chargeLog.setStatus(ChargeLogStatus.PART);
                }
                ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, resultCode);
                extraLogs.add(extraLog);
            }
            // Saved before the reply is chosen, so PART logs are stored too.
            this.chargeFacade.save(chargeLog, extraLogs, statistics);
            if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
                PayLogger.chargeSuccess(server, orderId, userId, rmb, amount, goodsId, PayCode.SUCCESS);
                return JsonUtil.toJson(new H59377Result(H59377PayCode.SUCCESS, ""));
            }
            PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, PayCode.SUCCESS_WITHOUT_EXTRA);
            return JsonUtil.toJson(new H59377Result(H59377PayCode.SERVER_NOT_ANSWER, "SERVER_NOT_ANSWER"));
        } catch (SocketException e) {
            log.error("充值通讯异常", e);
            PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, PayCode.SOCKET_ERROR);
            return JsonUtil.toJson(new H59377Result(H59377PayCode.SOCKET_ERROR, "SOCKET_ERROR"));
        } finally {
            this.chargeFacade.release(server, orderId);
        }
    }

    /**
     * warmblood充值
     */
    @RequestMapping("by/warmblood")
    @ResponseBody
    public String warmbloodCharge(@RequestParam String uid, @RequestParam String money, @RequestParam String time,
            @RequestParam String sid, @RequestParam String orderid, @RequestParam String ext,
            @RequestParam String flag) {
        // Receives a callback signed over uid, money, time, sid, orderid and ext joined with the
        // encryption key, compared against flag. sid is the server id, ext the player id, and
        // money a yuan value that may have decimals.
        log.error("warmblood请求参数 uid[{}] money[{}] time[{}] sid[{}] orderid[{}] ext[{}] flag[{}]", uid, money, time, sid,
                orderid, ext, flag);
        // A missing server is answered with the text -1.
        Server server = this.chargeFacade.getServer(OperatorConstant.WARM_BLOOD, sid);
        if (server == null) {
            // 服务器不存在
            return "-1";
        }
        // md5(”uid” + ”money” + ”time” + ”sid” + ”orderid” +”ext” + 密钥 );
        StringBuffer MD5sb = new StringBuffer();
        MD5sb.append(uid).append(money).append(time).append(sid);
        MD5sb.append(orderid).append(ext).append(server.getEncryptionKey());
        try {
            String localsign = CryptUtil.byte2hex(CryptUtil.md5(MD5sb.toString().getBytes
                    (StandardCharsets.UTF_8)));
            if (!localsign.equalsIgnoreCase(flag)) {
                // 返回签名错误或验证不合法
                return WarmbBloodPayCode.INVAILD_SIGN;
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }
        Currency moneyType = Currency.getInstance("CNY");
        long userId = Long.valueOf(ext);
        int goodsId = 0;
        // money is parsed as a double and truncated, so 50.00 and 50.9 both give 50; the signature
        // covers the raw string.
        int rmb = Double.valueOf(money).intValue();
        if (rmb == 10) {
            goodsId = 8438;
        } else if (rmb == 20) {
            goodsId = 8439;
        } else if (rmb == 50) {
            goodsId = 8440;
        } else if (rmb == 100) {
            goodsId = 8441;
        } else if (rmb == 200) {
            goodsId = 8442;
        } else if (rmb == 500) {
            goodsId = 8443;
        } else if (rmb == 1000) {
            goodsId = 8444;
        } else if (rmb == 2000) {
            goodsId = 8445;
        } else if (rmb == 28) {
            goodsId = 8446;
        } else if (rmb == 1500) {
            goodsId = 8447;
        } else if (rmb == 3000) {
            goodsId = 8448;
        } else {
            // Untabled amounts get the money-error code.
            return WarmbBloodPayCode.ERROR_MOMEY;
        }
        // gold is rmb times 100.
        return warmblood(server, userId, moneyType, rmb, rmb * 100, goodsId, orderid);
    }

    /**
     * warmblood充值
     */
    private String warmblood(Server server, long userId, Currency moneyType, int rmb, int amount,
            int goodsId, String orderId) {
        // Charge steps also used by four other endpoints with the same uid, money, time, sid,
        // orderid, ext flag format. Replies are the channel's code strings: DUPLICATE_ORDER for
        // tracked or duplicated orders, USER_NOT_FOUND, the text 2 for other game-server failures,
        // SUCCESS on a COMPLETE log, and FAILURE on a PART log or socket failure.
        if (this.chargeFacade.isExist(server, orderId)) {
            // 该单号已经处理过了
            PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, PayCode.DUPLICATE_ORDER);
            return WarmbBloodPayCode.DUPLICATE_ORDER;
        }
        try {
            Map<String, String> request = RequestHelper.toCharge(server.getServer(), userId, amount, goodsId, orderId,
                    getSign(server, orderId));
            Result<UserInfo> result = JsonUtil.fromJson(this.clientManager.request(server,
                    ChargeCmd.CHARGE_TO_USER, request), new TypeToken<Result<UserInfo>>() {
            });
            int code = result.getCode();
            // Any code other than SUCCESS or CHARGE_DUPLICATE ends here without saving.
            if (code != ResultCode.SUCCESS && code != ResultCode.CHARGE_DUPLICATE) {
                if (log.isDebugEnabled()) {
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", code,
                            getChargeInfo(server, orderId, userId, rmb, amount, goodsId));
                }
                switch (code) {
                case ResultCode.USER_NOT_FOUND:
                    PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, PayCode.USER_NOT_FOUND);
                    return WarmbBloodPayCode.USER_NOT_FOUND;
                default:
                    PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, PayCode.SERVER_ERROR);
                    return "2";
                }
            }
            if (code == ResultCode.CHARGE_DUPLICATE) {
                // 该单号已经处理过了
                PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, PayCode.DUPLICATE_ORDER);
                return WarmbBloodPayCode.DUPLICATE_ORDER;
            }
            ChargeLog chargeLog = ChargeLog.valueOf(server, orderId, userId, moneyType, rmb, amount, goodsId, result
                    .getContent(), "");
            Set<ExtraLog> extraLogs = new HashSet<>();
            Collection<Extra> matches = Collections.emptySet();
            Statistics statistics = this.chargeFacade.getStatistics(chargeLog, matches);
            for (Extra extra : matches) {
                if (!extra.match(statistics)) {
                    continue;
                }
                Integer resultCode;
                try {
                    resultCode = giveExtra(server, userId, extra);
                    PayLogger.extraSuccess(server, orderId, userId, extra.getId(), resultCode);
                } catch (SocketException e) {
                    log.error("赠送额外充值收益时有通讯异常", e);
                    PayLogger.extraError(server, orderId, userId, extra.getId(), PayCode.SERVER_NOT_ANSWER);
                    resultCode = PayCode.SERVER_NOT_ANSWER;
                }
                if (resultCode.intValue() != 0) {
                    chargeLog.setStatus(ChargeLogStatus.PART);
                }
                ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, resultCode);
                extraLogs.add(extraLog);
            }
            this.chargeFacade.save(chargeLog, extraLogs, statistics);
            if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
                PayLogger.chargeSuccess(server, orderId, userId, rmb, amount, goodsId, PayCode.SUCCESS);
                return WarmbBloodPayCode.SUCCESS;
            }
            PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, PayCode.SUCCESS_WITHOUT_EXTRA);
            return WarmbBloodPayCode.FAILURE;
        } catch (SocketException e) {
            log.error("充值通讯异常", e);
            PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, PayCode.SOCKET_ERROR);
            return WarmbBloodPayCode.FAILURE;
        } finally {
            this.chargeFacade.release(server, orderId);
        }
    }

    /**
     * 啪啪充值
     */
    @RequestMapping("by/papa")
    @ResponseBody
    public String papaCharge(ServletRequest request) {
        // Receives form parameters: app_server is the server id, app_extra1 the player id,
        // money_amount a yuan value and pa_open_order_id the order id. The signature covers every
        // parameter.
        log.error("啪啪请求参数[{}]", JsonUtil.toJson(request.getParameterMap()));
        // A missing app_server passes null to the lookup.
        Server server = this.chargeFacade.getServer(OperatorConstant.PAPA, request.getParameter("app_server"));
        if (server == null) {
            // 服务器不存在
            return String.valueOf(PayCode.INVALID_SERVER);
        }
        // 签名串：app_key + 密钥 + 按参数名排序的 key=value（跳过 sign），以 & 连接
        int rmb;
        int goodsId = 0;
        StringBuffer MD5sb = new StringBuffer();
        // All parameters go into a TreeMap so they are visited in ascending key order. For a
        // repeated parameter, getParameter gives only the first value.
        TreeMap<String, String> tm = new TreeMap<>();
        Iterator<?> pNames = request.getParameterMap().keySet().iterator();
        while (pNames.hasNext()) {
            String pName = pNames.next().toString();
            String pValue = request.getParameter(pName);
            tm.put(pName, pValue);
        }
        // The signed text is app_key's value and the encryption key, then key=value for each
        // non-null parameter except sign, joined by &. pairCount starts at 1 and counts appended
        // pairs, and & is added while pairCount is below the map size, which includes sign. So
        // with app_key, money_amount and sign, a & follows app_key= (2 < 3) but not money_amount=
        // (3 < 3 is false).
        int pairCount = 1;
        MD5sb.append(tm.get("app_key")).append(server.getEncryptionKey());
        Iterator<String> tmIterator = tm.navigableKeySet().iterator();
        while (tmIterator.hasNext()) {
            String key = tmIterator.next();
            if (tm.get(key) == null) {
                continue;
            }
            if (key.equals("sign")) {
                continue;
            }
            pairCount++;
            MD5sb.append(key).append("=").append(tm.get(key));
            if (pairCount < tm.size()) {
                MD5sb.append("&");
            }
        }
        // The amount is parsed and mapped before the signature is checked, so an untabled amount
        // is answered with -3 even when the sign is wrong.
        rmb = Double.valueOf(request.getParameter("money_amount")).intValue();
        if (rmb == 10) {
            goodsId = 8438;
        } else if (rmb == 20) {
            goodsId = 8439;
        } else if (rmb == 50) {
            goodsId = 8440;
        } else if (rmb == 100) {
            goodsId = 8441;
        } else if (rmb == 200) {
            goodsId = 8442;
        } else if (rmb == 500) {
            goodsId = 8443;
        } else if (rmb == 1000) {
            goodsId = 8444;
        } else if (rmb == 2000) {
            goodsId = 8445;
        } else if (rmb == 28) {
            goodsId = 8446;
        } else if (rmb == 1500) {
            goodsId = 8447;
        } else if (rmb == 3000) {
            goodsId = 8448;
        } else {
            return String.valueOf(-3);
        }
        try {
            String localsign = CryptUtil.byte2hex(CryptUtil.md5(MD5sb.toString().getBytes(StandardCharsets.UTF_8)));
            // A mismatch with the sign parameter returns the invalid-sign code.
            if (!localsign.equalsIgnoreCase(request.getParameter("sign"))) {
                // 返回签名错误或验证不合法
                return String.valueOf(PayCode.INVAILD_SIGN);
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }
        Currency moneyType = Currency.getInstance("CNY");
        // gold is rmb times 100; app_extra1 must parse as the numeric player id.
        return papa(server, Long.valueOf(request.getParameter("app_extra1")), moneyType, rmb, rmb * 100,
                goodsId, request.getParameter("pa_open_order_id"));
    }

	/**
	 * Charge steps shared by two endpoints, replying with plain text: ok on a COMPLETE log, and
	 * PayCode values as decimal strings otherwise. Game-server failures other than user-not-found
	 * give -4.
	 */
	private String papa(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order) {
		if (chargeFacade.isExist(server, order)) {
			PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
			return String.valueOf(PayCode.DUPLICATE_ORDER);
		}
		try {
			Map<String, String> params = RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order,
					getSign(server, order));
			Result<UserInfo> result = JsonUtil.fromJson(clientManager.request(server, ChargeCmd.CHARGE_TO_USER, params),
					new TypeToken<Result<UserInfo>>() {
					});
			int code = result.getCode();
			if (!(code == ResultCode.SUCCESS || code == ResultCode.CHARGE_DUPLICATE)) {
				if (log.isDebugEnabled()) {
					log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", code, getChargeInfo(server, order, userId, money, gold,
							goodsId));
				}
				switch (code) {
				case ResultCode.USER_NOT_FOUND:
					PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.USER_NOT_FOUND);
					return String.valueOf(PayCode.USER_NOT_FOUND);
				default:
					PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SERVER_ERROR);
					return String.valueOf(-4);
				}
			}
			if (code == ResultCode.CHARGE_DUPLICATE) {
				PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
				return String.valueOf(PayCode.DUPLICATE_ORDER);
			}
			ChargeLog chargeLog = ChargeLog.valueOf(server, order, userId, currency, money, gold, goodsId,
					result.getContent(), "");
			Set<ExtraLog> extraLogs = new HashSet<ExtraLog>();
			Collection<Extra> extras = Collections.emptySet();
			Statistics statistics = chargeFacade.getStatistics(chargeLog, extras);
			for (Extra extra : extras) {
				if (!extra.match(statistics)) {
					continue;
				}
				Integer extraResult;
				try {
					extraResult = giveExtra(server, userId, extra);
					PayLogger.extraSuccess(server, order, userId, extra.getId(), extraResult);
				} catch (SocketException e) {
					log.error("赠送额外充值收益时有通讯异常", e);
					PayLogger.extraError(server, order, userId, extra.getId(), PayCode.SERVER_NOT_ANSWER);
					// A communication failure while granting an extra is recorded as -100 and does
					// not abort the charge. Any non-zero result marks the whole log PART.
					extraResult = PayCode.SERVER_NOT_ANSWER;
				}
				if (extraResult != 0) {
					chargeLog.setStatus(ChargeLogStatus.PART);
				}
				ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, extraResult);
				extraLogs.add(extraLog);
			}
			chargeFacade.save(chargeLog, extraLogs, statistics);
			if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
				PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, PayCode.SUCCESS);
				return "ok";
			} else {
				PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SUCCESS_WITHOUT_EXTRA);
				return String.valueOf(PayCode.SUCCESS_WITHOUT_EXTRA);
			}
		} catch (SocketException e) {
			log.error("充值通讯异常", e);
			PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SOCKET_ERROR);
			return String.valueOf(PayCode.SOCKET_ERROR);
		} finally {
			chargeFacade.release(server, order);
		}
	}

	/**
	 * Receives form parameters: server_id, app_role_id as the player id, total_fee in fen, and
	 * jh_order_id as the order id.
	 */
	@RequestMapping("by/junhai")
	@ResponseBody
	public String junhaiCharge(ServletRequest request) {

		log.error("君海 请求参数[{}]", JsonUtil.toJson(request.getParameterMap()));

		// A missing server_id passes null to the lookup.
		Server server = chargeFacade.getServer(OperatorConstant.JUN_HAI, request.getParameter("server_id"));
		if (server == null) {
			return JsonUtil.toJson(new JunHaiResult(PayCode.INVALID_SERVER));
		}

		StringBuffer sb = new StringBuffer();

		// app_secret is put into the map like a parameter, so it is sorted among the real keys.
		// Every non-null parameter except sign, including empty ones, becomes key=value& in
		// ascending key order.
		TreeMap<String, String> sortMap = new TreeMap<String, String>();
		for (Object key : request.getParameterMap().keySet()) {
			sortMap.put(key.toString(), request.getParameter(key.toString()));
		}
		// 手动把秘钥放入集合中
		sortMap.put("app_secret", server.getEncryptionKey());

		for (String key : sortMap.navigableKeySet()) {
			if (sortMap.get(key) == null || key.equals("sign")) {
				continue;
			}
			sb.append(key).append("=").append(sortMap.get(key)).append("&");
		}

		// Drops the & added after the last pair.
		String signSource = sb.substring(0, sb.length() - 1);

		try {

			String signOrder = CryptUtil.byte2hex(CryptUtil.md5(signSource.getBytes(StandardCharsets.UTF_8)));
			// signMatches treats an absent sign as a mismatch.
			if (!signMatches(signOrder, request.getParameter("sign"))) {
				return JsonUtil.toJson(new JunHaiResult(PayCode.INVAILD_SIGN));
			}
		} catch (Exception e) {
			log.error("鉴别密匙是否正确出错", e);
			throw new RuntimeException(e);
		}
		int goodsId = 0;
		// total_fee must be a whole number of fen; 2800 selects 8446.
		int total_fee = Integer.valueOf(request.getParameter("total_fee"));

		if (total_fee == 1000) {

			goodsId = 8438;
		} else if (total_fee == 2000) {

			goodsId = 8439;
		} else if (total_fee == 5000) {

			goodsId = 8440;
		} else if (total_fee == 10000) {

			goodsId = 8441;
		} else if (total_fee == 20000) {

			goodsId = 8442;
		} else if (total_fee == 50000) {

			goodsId = 8443;
		} else if (total_fee == 100000) {

			goodsId = 8444;
		} else if (total_fee == 200000) {

			goodsId = 8445;
		} else if (total_fee == 2800) {

			goodsId = 8446;
		} else if (total_fee == 150000) {

			goodsId = 8447;
		} else if (total_fee == 300000) {

			goodsId = 8448;
		} else {

			// Untabled amounts get a JSON result with code -3.
			return JsonUtil.toJson(new JunHaiResult(-3));
		}

		Currency currency = Currency.getInstance("CNY");
		// money is total_fee divided by 100 and gold is total_fee, so 5000 fen gives 50 yuan and
		// 5000 gold.
		return junhai(server, Long.valueOf(request.getParameter("app_role_id")), currency, total_fee / 100, total_fee,
				goodsId, request.getParameter("jh_order_id"));
	}

	/**
	 * Charge steps that reply with a one-code JSON result: 1 for both a COMPLETE and a PART log,
	 * PayCode values for duplicates, user-not-found and socket failure, and -4 for other
	 * game-server failures.
	 */
	private String junhai(Server server, long userId, Currency currency, int money, int gold, int goodsId,
			String order) {
		if (chargeFacade.isExist(server, order)) {
			PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
			return JsonUtil.toJson(new JunHaiResult(PayCode.DUPLICATE_ORDER));
		}
		try {
			Map<String, String> params = RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order,
					getSign(server, order));
			Result<UserInfo> result = JsonUtil.fromJson(clientManager.request(server, ChargeCmd.CHARGE_TO_USER, params),
					new TypeToken<Result<UserInfo>>() {
					});
			int code = result.getCode();
			if (!(code == ResultCode.SUCCESS || code == ResultCode.CHARGE_DUPLICATE)) {
				if (log.isDebugEnabled()) {
					log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", code, getChargeInfo(server, order, userId, money, gold,
							goodsId));
				}
				switch (code) {
				case ResultCode.USER_NOT_FOUND:
					PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.USER_NOT_FOUND);
					return JsonUtil.toJson(new JunHaiResult(PayCode.USER_NOT_FOUND));
				default:
					PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SERVER_ERROR);
					return JsonUtil.toJson(new JunHaiResult(-4));
				}
			}
			if (code == ResultCode.CHARGE_DUPLICATE) {
				PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
				return JsonUtil.toJson(new JunHaiResult(PayCode.DUPLICATE_ORDER));
			}
			ChargeLog chargeLog = ChargeLog.valueOf(server, order, userId, currency, money, gold, goodsId,
					result.getContent(), "");
			Set<ExtraLog> extraLogs = new HashSet<ExtraLog>();

			Collection<Extra> extras = Collections.emptySet();

			Statistics statistics = chargeFacade.getStatistics(chargeLog, extras);
			for (Extra extra : extras) {
				if (!extra.match(statistics)) {
					continue;
				}
				Integer extraResult;
				try {
					extraResult = giveExtra(server, userId, extra);
					PayLogger.extraSuccess(server, order, userId, extra.getId(), extraResult);
				} catch (SocketException e) {
					log.error("赠送额外充值收益时有通讯异常", e);
					PayLogger.extraError(server, order, userId, extra.getId(), PayCode.SERVER_NOT_ANSWER);
					extraResult = PayCode.SERVER_NOT_ANSWER;
				}
				if (extraResult != 0) {
					chargeLog.setStatus(ChargeLogStatus.PART);
				}
				ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, extraResult);
				extraLogs.add(extraLog);
			}
			chargeFacade.save(chargeLog, extraLogs, statistics);
			if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
				PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, PayCode.SUCCESS);
				return JsonUtil.toJson(new JunHaiResult(1));
			} else {
				PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SUCCESS_WITHOUT_EXTRA);
				return JsonUtil.toJson(new JunHaiResult(1));
			}
		} catch (SocketException e) {
			log.error("充值通讯异常", e);
			PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SOCKET_ERROR);
			return JsonUtil.toJson(new JunHaiResult(PayCode.SOCKET_ERROR));
		} finally {
			chargeFacade.release(server, order);
		}
	}

	/**
	 * Receives form parameters where userdata is server.player; product_id and rmb must name the
	 * same tier, and trans_id is the order id.
	 */
	@RequestMapping("by/aiweiyou")
	@ResponseBody
	public String aiweiyouCharge(ServletRequest request) {
		log.error("爱微游请求参数[{}]", JsonUtil.toJson(request.getParameterMap()));
		// A missing userdata throws NullPointerException before any other check. userdata 3.1001
		// gives server 3 and player 1001.
		String[] strs = request.getParameter("userdata").split("\\.");
		String serverId = strs[0];
		String playerId = strs[1];

		Server server = chargeFacade.getServer(OperatorConstant.AI_WEI_YOU, serverId);

		if (server == null) {
			return String.valueOf(PayCode.INVALID_SERVER);
		}

		StringBuffer sb = new StringBuffer();

		TreeMap<String, String> sortMap = new TreeMap<String, String>();
		for (Object key : request.getParameterMap().keySet()) {
			sortMap.put(key.toString(), request.getParameter(key.toString()));
		}

		// Pairs with null or empty values are left out, and so is sign itself. Each included pair
		// ends with &, and key= plus the encryption key closes the text. So a=1, an empty b and
		// sign=x give a=1&key= followed by the key.
		for (String key : sortMap.navigableKeySet()) {
			if (sortMap.get(key) == null || sortMap.get(key).isEmpty() || key.equals("sign")) {
				continue;
			}
			sb.append(key).append("=").append(sortMap.get(key)).append("&");
		}

		// 把秘钥也加上

		sb.append("key=").append(server.getEncryptionKey());

		try {

			String signOrder = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
			if (!signMatches(signOrder, request.getParameter("sign"))) {
				return String.valueOf(PayCode.INVAILD_SIGN);
			}
		} catch (Exception e) {
			log.error("鉴别密匙是否正确出错", e);
			throw new RuntimeException(e);
		}

		// product_id must parse as an int; rmb may carry decimals, which are truncated.
		int product_id = Integer.valueOf(request.getParameter("product_id"));
		int rmb = Double.valueOf(request.getParameter("rmb")).intValue();
		int goodsId = 0;

		// A tier is accepted only when the channel's product id and the amount agree. 9538 with 10
		// yuan selects 8438, while 9538 with 20 yuan is refused with -3.
		if (product_id == 9538 && rmb == 10) {

			goodsId = 8438;
		} else if (product_id == 9539 && rmb == 20) {

			goodsId = 8439;
		} else if (product_id == 9540 && rmb == 50) {

			goodsId = 8440;
		} else if (product_id == 9541 && rmb == 100) {

			goodsId = 8441;
		} else if (product_id == 9542 && rmb == 200) {

			goodsId = 8442;
		} else if (product_id == 9543 && rmb == 500) {

			goodsId = 8443;
		} else if (product_id == 9544 && rmb == 1000) {

			goodsId = 8444;
		} else if (product_id == 9545 && rmb == 2000) {

			goodsId = 8445;
		} else if (product_id == 9546 && rmb == 28) {

			goodsId = 8446;
		} else if (product_id == 9547 && rmb == 1500) {

			goodsId = 8447;
		} else if (product_id == 9548 && rmb == 3000) {

			goodsId = 8448;
		} else {
			return String.valueOf(-3);
		}

		Currency currency = Currency.getInstance("CNY");
		// Uses the helper that also sends a channel to the game server; this endpoint sends an
		// empty one.
		return unicorn(server, Long.valueOf(playerId), currency, rmb, rmb * 100, goodsId,
				request.getParameter("trans_id"), "");
	}

	// 独角兽
	@RequestMapping("by/unicorn")
	@ResponseBody
	public String unicornCharge(ServletRequest request) {
		// Receives form parameters from several channels at one path. channel picks which of four
		// operators the server is looked up under, wareid is the product id, and trans_id the
		// order id.
		log.error("独角兽请求参数[{}]", JsonUtil.toJson(request.getParameterMap()));
		String[] param = request.getParameter("userdata").split("\\.");
		String serverId = param[0];
		String playerId = param[1];
		String channel = request.getParameter("channel");
		Server server = null;

		// Compared ignoring case. A missing channel throws NullPointerException, and any unlisted
		// channel falls back to the default operator.
		if (channel.equalsIgnoreCase("wanba")) {
			
			server = chargeFacade.getServer(OperatorConstant.WANBA, serverId);
		} else if (channel.equalsIgnoreCase("yyb")) {
			
			server = chargeFacade.getServer(OperatorConstant.YYB, serverId);
		} else if (channel.equalsIgnoreCase("qqbrowser")) {
			
			server = chargeFacade.getServer(OperatorConstant.QQ_BROWSER, serverId);
		} else {
			
			server = chargeFacade.getServer(OperatorConstant.UNICORN, serverId);
		}

		if (server == null) {
			return String.valueOf(PayCode.INVALID_SERVER);
		}
		StringBuffer sb = new StringBuffer();

		TreeMap<String, String> sortMap = new TreeMap<String, String>();
		for (Object key : request.getParameterMap().keySet()) {
			sortMap.put(key.toString(), request.getParameter(key.toString()));
		}

		// Same signing rule as the endpoint above: sorted non-empty pairs except sign, each
		// followed by &, then key= and the encryption key.
		for (String key : sortMap.navigableKeySet()) {
			if (sortMap.get(key) == null || sortMap.get(key).isEmpty() || key.equals("sign")) {
				continue;
			}
			sb.append(key).append("=").append(sortMap.get(key)).append("&");
		}

		// 把秘钥也加上

		sb.append("key=").append(server.getEncryptionKey());

		try {

			String signOrder = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
			if (!signMatches(signOrder, request.getParameter("sign"))) {
				return String.valueOf(PayCode.INVAILD_SIGN);
			}
		} catch (Exception e) {
			log.error("鉴别密匙是否正确出错", e);
			throw new RuntimeException(e);
		}

		// wareid must parse as an int. It is matched together with the truncated rmb below:
		// product 13040 with 20 yuan selects 8439, while 13040 with 10 yuan is refused with -3.
		int product_id = Integer.valueOf(request.getParameter("wareid"));
		int rmb = Double.valueOf(request.getParameter("rmb")).intValue();

		int goodsId = 0;

		// 每档商品对应三个渠道商品号，且金额须一致
		if ((product_id == 83 || product_id == 13028 || product_id == 13039) && rmb == 10) {

			goodsId = 8438;
		} else if ((product_id == 84 || product_id == 13029 || product_id == 13040) && rmb == 20) {

			goodsId = 8439;
		} else if ((product_id == 85 || product_id == 13030 || product_id == 13041) && rmb == 50) {

			goodsId = 8440;
		} else if ((product_id == 86 || product_id == 13031 || product_id == 13042) && rmb == 100) {

			goodsId = 8441;
		} else if ((product_id == 87 || product_id == 13032 || product_id == 13043) && rmb == 200) {

			goodsId = 8442;
		} else if ((product_id == 88 || product_id == 13033 || product_id == 13044) && rmb == 500) {

			goodsId = 8443;
		} else if ((product_id == 89 || product_id == 13034 || product_id == 13045) && rmb == 1000) {

			goodsId = 8444;
		} else if ((product_id == 90 || product_id == 13036 || product_id == 13047) && rmb == 2000) {

			goodsId = 8445;
		} else if ((product_id == 91 || product_id == 13038 || product_id == 13049) && rmb == 28) {

			goodsId = 8446;
		} else if ((product_id == 92 || product_id == 13035 || product_id == 13046) && rmb == 1500) {

			goodsId = 8447;
		} else if ((product_id == 93 || product_id == 13037 || product_id == 13048) && rmb == 3000) {

			goodsId = 8448;
		} else {
			return String.valueOf(-3);
		}

		Currency currency = Currency.getInstance("CNY");
		// The channel parameter is passed on so that both the game server and the charge log
		// receive it.
		return unicorn(server, Long.valueOf(playerId), currency, rmb, rmb * 100, goodsId,
				request.getParameter("trans_id"), request.getParameter("channel"));
	}

    /**
     * Charge steps used by three endpoints. They differ from the others by putting channel into
     * the request map before sending and storing it in the ChargeLog. Replies are plain text:
     * SUCCESS on a COMPLETE log, PayCode values as decimal strings otherwise, and -4 for other
     * game-server failures.
     */
    private String unicorn(Server server, long userId, Currency currency, int money, int gold, int goodsId,
            String order, String channel) {
        if (chargeFacade.isExist(server, order)) {
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
            return String.valueOf(PayCode.DUPLICATE_ORDER);
        }

        try {
            Map<String, String> value = RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order,
                    getSign(server, order));
            // Added after the request map is built; the sign from getSign covers only the order
            // id, so channel is not part of it.
            value.put("channel", channel);

            Result<UserInfo> result = JsonUtil.fromJson(clientManager.request(server, ChargeCmd.CHARGE_TO_USER, value),
                    new TypeToken<Result<UserInfo>>() {
                    });

            int resultCode = result.getCode();
            if (resultCode != ResultCode.SUCCESS && resultCode != ResultCode.CHARGE_DUPLICATE) {
                if (log.isDebugEnabled()) {
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode,
                            getChargeInfo(server, order, userId, money, gold, goodsId));
                }
                switch (resultCode) {
                    case ResultCode.USER_NOT_FOUND: {
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.USER_NOT_FOUND);
                        return String.valueOf(PayCode.USER_NOT_FOUND);
                    }
                    default: {
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SERVER_ERROR);
                        return String.valueOf(-4);
                    }
                }
            }

            if (resultCode == ResultCode.CHARGE_DUPLICATE) {
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
                return String.valueOf(PayCode.DUPLICATE_ORDER);
            }

            // Unlike the other helpers, the channel is stored in the log instead of an empty
            // string.
            ChargeLog chargeLog = ChargeLog.valueOf(server, order, userId, currency, money, gold, goodsId,
                    result.getContent(), channel);
            Set<ExtraLog> extraLogs = new HashSet<>();

            Collection<Extra> extras = Collections.emptySet();
            Statistics statistics = chargeFacade.getStatistics(chargeLog, extras);
            for (Extra extra : extras) {
                if (!extra.match(statistics)) {
                    continue;
                }

                Integer extraResult;
                try {
                    extraResult = giveExtra(server, userId, extra);
                    PayLogger.extraSuccess(server, order, userId, extra.getId(), extraResult);
                } catch (SocketException e) {
                    log.error("赠送额外充值收益时有通讯异常", e);

                    PayLogger.extraError(server, order, userId, extra.getId(), PayCode.SERVER_NOT_ANSWER);
                    extraResult = PayCode.SERVER_NOT_ANSWER;
                }

                if (extraResult != 0) {
                    chargeLog.setStatus(ChargeLogStatus.PART);
                }

                ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, extraResult);
                extraLogs.add(extraLog);
            }

            chargeFacade.save(chargeLog, extraLogs, statistics);

            if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
                PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, PayCode.SUCCESS);
                return "SUCCESS";
            }
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SUCCESS_WITHOUT_EXTRA);

            return String.valueOf(PayCode.SUCCESS_WITHOUT_EXTRA);
        } catch (SocketException e) {
            log.error("充值通讯异常", e);

            PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SOCKET_ERROR);

            return String.valueOf(PayCode.SOCKET_ERROR);
        } finally {
            chargeFacade.release(server, order);
        }
    }

    /**
     * Receives form parameters whose ext carries four dot-separated parts: server id, player id,
     * an amount in fen, and an MD5 hex over the first three plus a fixed literal. That inner check
     * runs before the server lookup; the outer sign then covers the request parameters with the
     * server key.
     */
    @RequestMapping("by/hortor")
    @ResponseBody
    public String hortorCharge(ServletRequest request) {
        // ext 里面 有 idInGame 和 MD5
        log.error("疯狂游乐场请求参数[{}]", JsonUtil.toJson(request.getParameterMap()));
        // An ext with fewer than four parts makes strs[3] throw ArrayIndexOutOfBoundsException.
        String[] strs = request.getParameter("ext").split("\\.");
        String serverId = strs[0];
        String playerId = strs[1];
        String rmb = strs[2];
        String serverSign = strs[3];
        StringBuilder signSource = new StringBuilder();
        signSource.append(serverId).append(playerId).append(rmb).append("<hortor-ext-secret>");
        String md5Str = "";
        // A hashing failure is only printed; md5Str then keeps its initial value and the
        // comparison below decides the outcome.
        try {
            md5Str = CryptUtil.byte2hex(CryptUtil.md5(signSource.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (serverSign.equalsIgnoreCase(md5Str) == false) {
            return JsonUtil.toJson(new HortorResult(PayCode.INVAILD_SIGN, "INVAILD_SIGN"));
        }

        // Looked up only after the inner ext check has passed.
        Server server = chargeFacade.getServer(OperatorConstant.PLAY_GROUND, serverId);
        if (server == null) {
            return JsonUtil.toJson(new HortorResult(PayCode.INVALID_SERVER, "INVALID_SERVER"));
        }

        StringBuffer sb = new StringBuffer();
        TreeMap<String, String> map = new TreeMap<>();
        for (Object key : request.getParameterMap().keySet()) {
            map.put(key.toString(), request.getParameter(key.toString()));
        }
        // secret and a fixed gameId are put into the map, so they are sorted among the request
        // keys and replace any request parameters with the same names.
        map.put("secret", server.getEncryptionKey());
        map.put("gameId", "cqll");

        // Each non-null entry except sign and orderId becomes key=value, with no separator between
        // pairs, in ascending key order; orderId is not covered by this sign.
        for (String key : map.navigableKeySet()) {
            if (map.get(key) == null) {
                continue;
            }
            if (key.equals("sign")) {
                continue;
            }
            if (key.equals("orderId")) {
                continue;
            }
            sb.append(key).append("=").append(map.get(key));

        }

        try {
            String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (str.equalsIgnoreCase(request.getParameter("sign")) == false) {
                return JsonUtil.toJson(new HortorResult(PayCode.INVAILD_SIGN, "INVAILD_SIGN"));
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }

        // goodsId comes from the request and selects the yuan amount, the reverse of the other
        // endpoints: 8440 gives 50.
        int goodsId = Integer.valueOf(request.getParameter("goodsId"));
        int money = 0;
        if (goodsId == 8438) {
            money = 10;
        } else if (goodsId == (8439)) {
            money = 20;
        } else if (goodsId == (8440)) {
            money = 50;
        } else if (goodsId == (8441)) {
            money = 100;
        } else if (goodsId == (8442)) {
            money = 200;
        } else if (goodsId == (8443)) {
            money = 500;
        } else if (goodsId == (8444)) {
            money = 1000;
        } else if (goodsId == (8445)) {
            money = 2000;
        } else if (goodsId == (8446)) {
            money = 28;
        } else if (goodsId == (8447)) {
            money = 1500;
        } else if (goodsId == (8448)) {
            money = 3000;
        } else {
            return JsonUtil.toJson(new HortorResult(PayCode.INVAILD_SIGN, "INVAILD_SIGN"));
        }

        // The fen amount from ext must equal the tier's yuan times 100, so 8440 requires 5000. A
        // mismatch gets the invalid-sign result.
        if (Integer.valueOf(rmb) != money * 100) {
            return JsonUtil.toJson(new HortorResult(PayCode.INVAILD_SIGN, "INVAILD_SIGN"));
        }

        Currency moneyType = Currency.getInstance("CNY");
        long userId = Long.valueOf(playerId);
        String order = request.getParameter("orderId");
        // gold equals the fen amount, money times 100.
        int gold = money * 100;

        return hortor(server, userId, moneyType, money, gold, goodsId, order);
    }

    /**
     * Charge steps that answer in JSON: DUPLICATE_ORDER for tracked or duplicated orders,
     * USER_NOT_FOUND for every game-server failure, SUCCESS on a COMPLETE log,
     * SUCCESS_WITHOUT_EXTRA on a PART log, and SOCKET_ERROR on a socket failure.
     */
    private String hortor(Server server, long userId, Currency currency, int money, int gold, int goodsId,
            String order) {
        if (chargeFacade.isExist(server, order)) {
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
            return JsonUtil.toJson(new HortorResult(PayCode.DUPLICATE_ORDER, "DUPLICATE_ORDER"));
        }

        try {
            Map<String, String> value = RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order,
                    getSign(server, order));

            Result<UserInfo> result = JsonUtil.fromJson(clientManager.request(server, ChargeCmd.CHARGE_TO_USER, value),
                    new TypeToken<Result<UserInfo>>() {
                    });

            int resultCode = result.getCode();
            if (resultCode != ResultCode.SUCCESS && resultCode != ResultCode.CHARGE_DUPLICATE) {
                if (log.isDebugEnabled()) {
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode,
                            getChargeInfo(server, order, userId, money, gold, goodsId));
                }
                switch (resultCode) {
                    case ResultCode.USER_NOT_FOUND: {
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.USER_NOT_FOUND);
                        return JsonUtil.toJson(new HortorResult(PayCode.USER_NOT_FOUND, "USER_NOT_FOUND"));
                    }
                    default: {
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SERVER_ERROR);
                        return JsonUtil.toJson(new HortorResult(PayCode.USER_NOT_FOUND, "USER_NOT_FOUND"));
                    }
                }
            }

            if (resultCode == ResultCode.CHARGE_DUPLICATE) {
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
                return JsonUtil.toJson(new HortorResult(PayCode.DUPLICATE_ORDER, "DUPLICATE_ORDER"));
            }

            ChargeLog chargeLog = ChargeLog.valueOf(server, order, userId, currency, money, gold, goodsId,
                    result.getContent(), "");
            Set<ExtraLog> extraLogs = new HashSet<>();

            Collection<Extra> extras = Collections.emptySet();
            Statistics statistics = chargeFacade.getStatistics(chargeLog, extras);
            for (Extra extra : extras) {
                if (!extra.match(statistics)) {
                    continue;
                }

                Integer extraResult;
                try {
                    extraResult = giveExtra(server, userId, extra);
                    PayLogger.extraSuccess(server, order, userId, extra.getId(), extraResult);
                } catch (SocketException e) {
                    log.error("赠送额外充值收益时有通讯异常", e);

                    PayLogger.extraError(server, order, userId, extra.getId(), PayCode.SERVER_NOT_ANSWER);
                    extraResult = PayCode.SERVER_NOT_ANSWER;
                }

                if (extraResult != 0) {
                    chargeLog.setStatus(ChargeLogStatus.PART);
                }

                ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, extraResult);
                extraLogs.add(extraLog);
            }

            chargeFacade.save(chargeLog, extraLogs, statistics);

            if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
                PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, PayCode.SUCCESS);
                return JsonUtil.toJson(new HortorResult(PayCode.SUCCESS, ""));
            }
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SUCCESS_WITHOUT_EXTRA);

            return JsonUtil.toJson(new HortorResult(PayCode.SUCCESS_WITHOUT_EXTRA, "SUCCESS_WITHOUT_EXTRA"));
        } catch (SocketException e) {
            log.error("充值通讯异常", e);

            PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SOCKET_ERROR);

            return JsonUtil.toJson(new HortorResult(PayCode.SOCKET_ERROR, "SOCKET_ERROR"));
        } finally {
            chargeFacade.release(server, order);
        }
    }

    @RequestMapping("by/gaore")
    @ResponseBody
    public String gaoreCharge(@RequestParam String uid, @RequestParam String money, @RequestParam String time,
            @RequestParam String sid, @RequestParam String orderid, @RequestParam String ext,
            @RequestParam String flag) {
        // Same flag signature and reply codes as the uid, money, time, sid endpoint above, looked
        // up under its own operator. ext is the player id and money is a yuan value that gets
        // truncated.
        log.error("gaore请求参数 uid[{}] money[{}] time[{}] sid[{}] orderid[{}] ext[{}] flag[{}]", uid, money, time, sid,
                orderid, ext, flag);
        // ext 里面 有角色id
        Server server = chargeFacade.getServer(OperatorConstant.GAO_RE, sid);
        if (server == null) {
            // -1 for a missing server.
            return "-1";
        }

        StringBuffer sb = new StringBuffer();
        sb.append(uid).append(money).append(time).append(sid);
        sb.append(orderid).append(ext).append(server.getEncryptionKey());
        try {
            String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (str.equalsIgnoreCase(flag) == false) {
                return WarmbBloodPayCode.INVAILD_SIGN;
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }

        Currency moneyType = Currency.getInstance("CNY");
        long userId = Long.valueOf(ext);
        String order = orderid;

        int goodsId = 0;
        // The value is parsed as a double and then truncated, so 20.00 gives 20 and selects 8439.
        int amount = Double.valueOf(money).intValue();

        if (amount == 10) {
            goodsId = 8438;
        } else if (amount == (20)) {
            goodsId = 8439;
        } else if (amount == (50)) {
            goodsId = 8440;
        } else if (amount == (100)) {
            goodsId = 8441;
        } else if (amount == (200)) {
            goodsId = 8442;
        } else if (amount == (500)) {
            goodsId = 8443;
        } else if (amount == (1000)) {
            goodsId = 8444;
        } else if (amount == (2000)) {
            goodsId = 8445;
        } else if (amount == (28)) {
            goodsId = 8446;
        } else if (amount == (1500)) {
            goodsId = 8447;
        } else if (amount == (3000)) {
            goodsId = 8448;
        } else {
            return WarmbBloodPayCode.ERROR_MOMEY;
        }

        // Hands off to the same helper as the other endpoints with this signature format, so the
        // reply codes match.
        return warmblood(server, userId, moneyType, amount, amount * 100, goodsId, order);
    }

    @RequestMapping("by/gaoreandroid")
    @ResponseBody
    public String gaoreAndroidCharge(@RequestParam String uid, @RequestParam String money, @RequestParam String time,
            @RequestParam String sid, @RequestParam String orderid, @RequestParam String ext,
            @RequestParam String flag) {
        // Identical to the endpoint above except for the operator used in the lookup and the log
        // label.
        log.error("gaoreandroid请求参数 uid[{}] money[{}] time[{}] sid[{}] orderid[{}] ext[{}] flag[{}]", uid, money, time,
                sid, orderid, ext, flag);
        // ext 里面 有角色id
        Server server = chargeFacade.getServer(OperatorConstant.GAO_RE_ANDROID, sid);
        if (server == null) {
            return "-1";
        }

        StringBuffer sb = new StringBuffer();
        sb.append(uid).append(money).append(time).append(sid);
        sb.append(orderid).append(ext).append(server.getEncryptionKey());
        try {
            String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (str.equalsIgnoreCase(flag) == false) {
                return WarmbBloodPayCode.INVAILD_SIGN;
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }

        Currency moneyType = Currency.getInstance("CNY");
        long userId = Long.valueOf(ext);
        String order = orderid;

        int goodsId = 0;
        // Truncated from a double as above; 500.0 selects 8443.
        int amount = Double.valueOf(money).intValue();

        if (amount == 10) {
            goodsId = 8438;
        } else if (amount == (20)) {
            goodsId = 8439;
        } else if (amount == (50)) {
            goodsId = 8440;
        } else if (amount == (100)) {
            goodsId = 8441;
        } else if (amount == (200)) {
            goodsId = 8442;
        } else if (amount == (500)) {
            goodsId = 8443;
        } else if (amount == (1000)) {
            goodsId = 8444;
        } else if (amount == (2000)) {
            goodsId = 8445;
        } else if (amount == (28)) {
            goodsId = 8446;
        } else if (amount == (1500)) {
            goodsId = 8447;
        } else if (amount == (3000)) {
            goodsId = 8448;
        } else {
            return WarmbBloodPayCode.ERROR_MOMEY;
        }

        // Shares the helper of this signature format.
        return warmblood(server, userId, moneyType, amount, amount * 100, goodsId, order);
    }

    @RequestMapping("by/h552wan")
    @ResponseBody
    public String h552wanCharge(ServletRequest request) {
        // Receives form parameters: server_id, role_id as the player id, money in yuan, and
        // order_id. The sign is order_id, uid, product_id, money, role_id, server_id, partner_id,
        // ext and time joined with the encryption key, with no separators.
        log.error("H552玩请求参数 [{}] ", JsonUtil.toJson(request.getParameterMap()));
        Server server = chargeFacade.getServer(OperatorConstant.H5_52WAN, request.getParameter("server_id"));
        if (server == null) {
            return JsonUtil.toJson(new H552WanResult(PayCode.INVALID_SERVER, "INVALID_SERVER"));
        }

        StringBuffer sb = new StringBuffer();
        // getParameter returns null for an absent field and StringBuffer appends it as the text
        // null, so a missing field changes the signed text instead of throwing.
        sb.append(request.getParameter("order_id")).append(request.getParameter("uid"))
                .append(request.getParameter("product_id")).append(request.getParameter("money"));
        sb.append(request.getParameter("role_id")).append(request.getParameter("server_id"))
                .append(request.getParameter("partner_id")).append(request.getParameter("ext"));
        sb.append(request.getParameter("time")).append(server.getEncryptionKey());

        try {
            String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (str.equalsIgnoreCase(request.getParameter("sign")) == false) {
                return JsonUtil.toJson(new H552WanResult(PayCode.INVAILD_SIGN, "INVAILD_SIGN"));
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }

        Currency moneyType = Currency.getInstance("CNY");
        long userId = Long.valueOf(request.getParameter("role_id"));

        int goodsId = 0;
        // money is parsed as a double and truncated; 100.00 selects 8441.
        int money = Double.valueOf(request.getParameter("money")).intValue();

        if (money == 10) {
            goodsId = 8438;
        } else if (money == (20)) {
            goodsId = 8439;
        } else if (money == (50)) {
            goodsId = 8440;
        } else if (money == (100)) {
            goodsId = 8441;
        } else if (money == (200)) {
            goodsId = 8442;
        } else if (money == (500)) {
            goodsId = 8443;
        } else if (money == (1000)) {
            goodsId = 8444;
        } else if (money == (2000)) {
            goodsId = 8445;
        } else if (money == (28)) {
            goodsId = 8446;
        } else if (money == (1500)) {
            goodsId = 8447;
        } else if (money == (3000)) {
            goodsId = 8448;
        } else {
            // Untabled amounts get the invalid-sign result.
            return JsonUtil.toJson(new H552WanResult(PayCode.INVAILD_SIGN, "INVAILD_SIGN"));
        }

        String order = request.getParameter("order_id");
        int gold = money * 100;
        // gold is money times 100.
        return h552wan(server, userId, moneyType, money, gold, goodsId, order);
    }

    /**
     * Charge steps that answer in JSON. A tracked order, a game-server duplicate and a COMPLETE
     * log all give code 1. Every game-server failure gives the USER_NOT_FOUND result, a PART log
     * SERVER_NOT_ANSWER, and a socket failure SOCKET_ERROR.
     */
    private String h552wan(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order) {
        if (chargeFacade.isExist(server, order)) {
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
            return JsonUtil.toJson(new H552WanResult(1, ""));
        }
        // Building, signing and sending the request happen in one statement; a SocketException
        // from request skips to the catch below.
        try {
            // 向游戏服务器申请充值操作
            String requestResult = clientManager.request(server, ChargeCmd.CHARGE_TO_USER, RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order, getSign(server, order)));
            Result<UserInfo> playerResult = JsonUtil.fromJson(requestResult, new TypeToken<Result<UserInfo>>() {
            });
            int resultCode = playerResult.getCode();
            // 成功或者重复订单才继续往下，其他情况直接回复
            if (!(resultCode == ResultCode.SUCCESS || resultCode == ResultCode.CHARGE_DUPLICATE)) {
                if (log.isDebugEnabled()) {
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode, getChargeInfo(server, order, userId, money, gold, goodsId));
                }
                switch (resultCode) {
                    case ResultCode.USER_NOT_FOUND:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.USER_NOT_FOUND);
                        return JsonUtil.toJson(new H552WanResult(PayCode.USER_NOT_FOUND, "USER_NOT_FOUND"));
                    default:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SERVER_ERROR);
                        return JsonUtil.toJson(new H552WanResult(PayCode.USER_NOT_FOUND, "USER_NOT_FOUND"));
                }
            }
            // 重复请求直接返回正确
            if (resultCode == ResultCode.CHARGE_DUPLICATE) {
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
                return JsonUtil.toJson(new H552WanResult(1, ""));
            }
            // 添加充值记录
            ChargeLog chargeLog = ChargeLog.valueOf(server, order, userId, currency, money, gold, goodsId, playerResult.getContent(), "");
            // 赠送的额外收益记录
            Set<ExtraLog> extraLogs = new HashSet<>();
            // 充值赠送配置暂为空
            Collection<Extra> extras = Collections.emptySet();
            // 获取充值统计记录
            Statistics statistics = chargeFacade.getStatistics(chargeLog, extras);

            for (Extra extra : extras) {
                if (!extra.match(statistics)) {
                    continue;
                }
                Integer extraResult;
                try {
                    // 请求游戏服务器增加相应赠送收益
                    extraResult = giveExtra(server, userId, extra);
                    PayLogger.extraSuccess(server, order, userId, extra.getId(), extraResult);
                } catch (SocketException e) {
                    log.error("赠送额外充值收益时有通讯异常", e);
                    PayLogger.extraError(server, order, userId, extra.getId(), PayCode.SERVER_NOT_ANSWER);
                    extraResult = PayCode.SERVER_NOT_ANSWER;
                }
                if (extraResult != 0) {
                    chargeLog.setStatus(ChargeLogStatus.PART);
                }
                ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, extraResult);
                extraLogs.add(extraLog);
            }
            chargeFacade.save(chargeLog, extraLogs, statistics);
            if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
                PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, PayCode.SUCCESS);
                return JsonUtil.toJson(new H552WanResult(1, ""));
            } else {
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SUCCESS_WITHOUT_EXTRA);
                return JsonUtil.toJson(new H552WanResult(PayCode.SERVER_NOT_ANSWER, "SERVER_NOT_ANSWER"));
            }
        } catch (SocketException e) {
            log.error("充值通讯异常", e);
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SOCKET_ERROR);
            return JsonUtil.toJson(new H552WanResult(PayCode.SOCKET_ERROR, "SOCKET_ERROR"));
        } finally {
            chargeFacade.release(server, order);
        }
    }

    /**
     * h51377充值
     */
    @RequestMapping("by/h51377")
    @ResponseBody
    public String h51377Charge(@RequestParam String uid, @RequestParam String money, @RequestParam String time, @RequestParam String sid, @RequestParam String orderid, @RequestParam String ext, @RequestParam String flag) {
        // Same flag signature, money truncation and reply codes as the other uid, money, time,
        // sid, orderid, ext endpoints, under its own operator.
        log.error("h51377请求参数 uid[{}] money[{}] time[{}] sid[{}] orderid[{}] ext[{}] flag[{}]", uid, money, time, sid, orderid, ext, flag);
        Server entity = chargeFacade.getServer(OperatorConstant.H5_1377, sid);
        if (entity == null) {
            // 大区不存在
            return "-1";
        }

        StringBuffer sb = new StringBuffer();
        sb.append(uid).append(money).append(time).append(sid);
        sb.append(orderid).append(ext).append(entity.getEncryptionKey());

        try {
            String localsign = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (!localsign.equalsIgnoreCase(flag)) {
                return WarmbBloodPayCode.INVAILD_SIGN;
            }
        } catch (Exception e) {
            // 验签失败
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }

        // CNY 金额玩家实际支付的人民币元 gold(yuanbao) 金额玩家实际支付的游戏货币
        Currency moneyType = Currency.getInstance("CNY");
        long userId = Long.valueOf(ext);
        int goodsId = 0;
        // 50.0 truncates to 50 and selects 8440.
        int rmb = Double.valueOf(money).intValue();
        if (rmb == 10) {
            goodsId = 8438;
        } else if (rmb == 20) {
            goodsId = 8439;
        } else if (rmb == 50) {
            goodsId = 8440;
        } else if (rmb == 100) {
            goodsId = 8441;
        } else if (rmb == 200) {
            goodsId = 8442;
        } else if (rmb == 500) {
            goodsId = 8443;
        } else if (rmb == 1000) {
            goodsId = 8444;
        } else if (rmb == 2000) {
            goodsId = 8445;
        } else if (rmb == 28) {
            goodsId = 8446;
        } else if (rmb == 1500) {
            goodsId = 8447;
        } else if (rmb == 3000) {
            goodsId = 8448;
        } else {
            // 商品价格配置不正确
            return WarmbBloodPayCode.ERROR_MOMEY;
        }
        // Uses the shared helper for this signature format.
        return warmblood(entity, userId, moneyType, rmb, rmb * 100, goodsId, orderid);
    }

    /**
     * 淘游充值
     */
    @RequestMapping("by/taoyou")
    @ResponseBody
    public String taoyouCharge(ServletRequest request) {
        // Receives form parameters where param carries server.player, money is a yuan value and
        // orderID is the order id.
        log.error("淘游请求参数[{}]", JsonUtil.toJson(request.getParameterMap()));
        String param = request.getParameter("param");
        // A missing param throws NullPointerException before the server lookup.
        String[] strings = param.split("\\.");
        String sid = strings[0];  //区id
        String playerId = strings[1]; //用户角色号id

        Server entity = chargeFacade.getServer(OperatorConstant.TAO_YOU, sid);
        if (entity == null) {
            // 大区不存在
            return String.valueOf(PayCode.INVALID_SERVER);
        }

        StringBuffer sb = new StringBuffer();
        TreeMap<String, String> paramMap = new TreeMap<>();
        for (Object key : request.getParameterMap().keySet()) {
            paramMap.put(key.toString(), request.getParameter(key.toString()));
        }
        for (String key : paramMap.navigableKeySet()) {
            // param itself is left out of the sign, along with sign and empty values. The
            // remaining pairs are sorted, each followed by &, then key= and the encryption key are
            // appended.
            if (paramMap.get(key) == null || paramMap.get(key).isEmpty() || key.equals("sign") || key.equals("param")) {
                continue;
            }
            sb.append(key).append("=").append(paramMap.get(key)).append("&");
        }
        sb.append("key=").append(entity.getEncryptionKey());

        try {
            String localsign = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (!localsign.equalsIgnoreCase(request.getParameter("sign"))) {
                //签名不匹配
                return String.valueOf(PayCode.INVAILD_SIGN);
            }
        } catch (Exception e) {
            // 验签失败
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }

        // CNY 金额玩家实际支付的人民币元 gold(yuanbao) 金额玩家实际支付的游戏货币
        int rmb = Double.valueOf(request.getParameter("money")).intValue();  //玩家实际支付的人民币元
        int goodsId = 0;
        if (rmb == 10) {
            goodsId = 8438;
        } else if (rmb == 20) {
            goodsId = 8439;
        } else if (rmb == 50) {
            goodsId = 8440;
        } else if (rmb == 100) {
            goodsId = 8441;
        } else if (rmb == 200) {
            goodsId = 8442;
        } else if (rmb == 500) {
            goodsId = 8443;
        } else if (rmb == 1000) {
            goodsId = 8444;
        } else if (rmb == 2000) {
            goodsId = 8445;
        } else if (rmb == 28) {
            goodsId = 8446;
        } else if (rmb == 1500) {
            goodsId = 8447;
        } else if (rmb == 3000) {
            goodsId = 8448;
        } else {
            // 商品价格配置不正确
            return String.valueOf(-3);
        }
        Currency moneyType = Currency.getInstance("CNY");
        // Uses the helper that forwards a channel; this endpoint sends an empty one.
        return unicorn(entity, Long.valueOf(playerId), moneyType, rmb, rmb * 100, goodsId, request.getParameter("orderID"), "");
    }

    /**
     * 鲸旗充值
     */
    @RequestMapping("by/kingcheer")
    @ResponseBody
    public String kingcheerCharge(@RequestParam String orderId, @RequestParam String uid, @RequestParam int amount, @RequestParam String serverId, @RequestParam String extraInfo, @RequestParam String test, @RequestParam String orderTime, @RequestParam String billno, @RequestParam String sign) {
        // Receives a callback whose extraInfo carries server.player. Every reply is a plain word,
        // such as serverid, sign, exist, user, success or fail, rather than a code.
        log.error("鲸旗请求参数 orderId[{}] uid[{}] amount[{}] serverId[{}] extraInfo[{}] test[{}]  orderTime[{}] billno[{}] sign[{}]", orderId, uid, amount, serverId, extraInfo, test, orderTime, billno, sign);
        String[] strings = extraInfo.split("\\.");
        String sid = strings[0];  //区id
        String playerId = strings[1];
        // The lookup uses the server part of extraInfo; the serverId parameter is only part of the
        // signed text.
        Server server = chargeFacade.getServer(OperatorConstant.KING_CHEER, sid);
        if (server == null) {
            // 游戏区不存在
            return "serverid";
        }
        StringBuffer sb = new StringBuffer();
        // The signed text is orderId, uid, serverId, amount, extraInfo, orderTime, billno and test
        // joined, then the encryption key. amount is bound as an int, so Spring rejects a
        // non-numeric value before this runs.
        sb.append(orderId).append(uid).append(serverId).append(amount).append(extraInfo);
        sb.append(orderTime).append(billno).append(test).append(server.getEncryptionKey());

        try {
            String hexSign = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (!hexSign.equalsIgnoreCase(sign)) {
                return "sign";
            }
        } catch (Exception e) {
            // 验签失败
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }

        // CNY 金额玩家实际支付的人民币元 gold(yuanbao) 金额玩家实际支付的游戏货币
        Currency moneyType = Currency.getInstance("CNY");
        int goodsId = 0;
        if (amount == 10) {
            goodsId = 8438;
        } else if (amount == 20) {
            goodsId = 8439;
        } else if (amount == 50) {
            goodsId = 8440;
        } else if (amount == 100) {
            goodsId = 8441;
        } else if (amount == 200) {
            goodsId = 8442;
        } else if (amount == 500) {
            goodsId = 8443;
        } else if (amount == 1000) {
            goodsId = 8444;
        } else if (amount == 2000) {
            goodsId = 8445;
        } else if (amount == 28) {
            goodsId = 8446;
        } else if (amount == 1500) {
            goodsId = 8447;
        } else if (amount == 3000) {
            goodsId = 8448;
        } else {
            // 商品价格配置不正确
            return "sign";
        }
        // gold is amount times 100; the order id is orderId, not billno.
        return kingcheer(server, Long.valueOf(playerId), moneyType, amount, amount * 100, goodsId, orderId);
    }


    //鲸旗
    private String kingcheer(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order) {
        // Charge steps that answer with plain words: exist for a tracked order or a game-server
        // duplicate, user for every game-server failure, success on a COMPLETE log, and fail on a
        // PART log or socket failure.
        if (chargeFacade.isExist(server, order)) {
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
            return "exist";
        }
        try {
            // 向游戏服务器申请充值操作
            String requestResult = clientManager.request(server, ChargeCmd.CHARGE_TO_USER, RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order, getSign(server, order)));
            Result<UserInfo> playerResult = JsonUtil.fromJson(requestResult, new TypeToken<Result<UserInfo>>() {
            });
            int resultCode = playerResult.getCode();
            // 成功或者重复订单才继续往下，其他情况直接回复
            if (!(resultCode == ResultCode.SUCCESS || resultCode == ResultCode.CHARGE_DUPLICATE)) {
                if (log.isDebugEnabled()) {
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode, getChargeInfo(server, order, userId, money, gold, goodsId));
                }
                switch (resultCode) {
                    case ResultCode.USER_NOT_FOUND:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.USER_NOT_FOUND);
                        return "user";
                    default:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SERVER_ERROR);
                        return "user";
                }
            }
            // 重复请求直接返回正确
            if (resultCode == ResultCode.CHARGE_DUPLICATE) {
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
                return "exist";
            }
            // 添加充值记录
            ChargeLog chargeLog = ChargeLog.valueOf(server, order, userId, currency, money, gold, goodsId, playerResult.getContent(), "");
            // 赠送的额外收益记录
            Set<ExtraLog> extraLogs = new HashSet<>();
            // 充值赠送配置暂为空
            Collection<Extra> extras = Collections.emptySet();
            // 获取充值统计记录
            Statistics statistics = chargeFacade.getStatistics(chargeLog, extras);

            for (Extra extra : extras) {
                if (!extra.match(statistics)) {
                    continue;
                }
                Integer extraResult;
                try {
                    // 请求游戏服务器增加相应赠送收益
                    extraResult = giveExtra(server, userId, extra);
                    PayLogger.extraSuccess(server, order, userId, extra.getId(), extraResult);
                } catch (SocketException e) {
                    log.error("赠送额外充值收益时有通讯异常", e);
                    PayLogger.extraError(server, order, userId, extra.getId(), PayCode.SERVER_NOT_ANSWER);
                    extraResult = PayCode.SERVER_NOT_ANSWER;
                }
                if (extraResult != 0) {
                    chargeLog.setStatus(ChargeLogStatus.PART);
                }
                ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, extraResult);
                extraLogs.add(extraLog);
            }
            chargeFacade.save(chargeLog, extraLogs, statistics);
            if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
                PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, PayCode.SUCCESS);
                return "success";
            } else {
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SUCCESS_WITHOUT_EXTRA);
                return "fail";
            }
        } catch (SocketException e) {
            log.error("充值通讯异常", e);
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SOCKET_ERROR);
            return "fail";
        } finally {
            chargeFacade.release(server, order);
        }
    }

    /**
     * 趣热安卓充值
     */
    @RequestMapping("by/qure")
    @ResponseBody
    public String qureCharge(ServletRequest request) {
        // Receives form parameters: server_id, extra_info as the player id, game_coin as the paid
        // amount in fen, and order_id. The sign is order_id, username, server_id, game_coin,
        // extra_info and time joined with the encryption key.
        log.error("趣热安卓请求参数 [{}] ", JsonUtil.toJson(request.getParameterMap()));

        Server entity = chargeFacade.getServer(OperatorConstant.QURE, request.getParameter("server_id"));
        if (entity == null) {
            // 大区不存在
            return JsonUtil.toJson(new QuReResult(PayCode.INVALID_SERVER, "INVALID_SERVER"));
        }

        StringBuffer sb = new StringBuffer();
        // Absent parameters are appended as the text null.
        sb.append(request.getParameter("order_id")).append(request.getParameter("username")).append(request.getParameter("server_id")).append(request.getParameter("game_coin"));
        sb.append(request.getParameter("extra_info")).append(request.getParameter("time")).append(entity.getEncryptionKey());

        try {
            String localsign = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (!localsign.equalsIgnoreCase(request.getParameter("sign"))) {
                //签名不匹配
                return JsonUtil.toJson(new QuReResult(PayCode.INVAILD_SIGN, "INVAILD_SIGN"));
            }
        } catch (Exception e) {
            // 验签失败
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }

        // CNY 金额玩家实际支付的人民币分 gold(yuanbao) 金额玩家实际支付的游戏货币
        Currency moneyType = Currency.getInstance("CNY");
        long userId = Long.valueOf(request.getParameter("extra_info"));
        int goodsId = 0;
        // Integer division converts fen to yuan and drops any remainder. 5000 gives 50, and 5050
        // also gives 50, so both select 8440 with 5000 gold.
        int money = Integer.valueOf(request.getParameter("game_coin")) / 100;
        if (money == 10) {
            goodsId = 8438;
        } else if (money == 20) {
            goodsId = 8439;
        } else if (money == 50) {
            goodsId = 8440;
        } else if (money == 100) {
            goodsId = 8441;
        } else if (money == 200) {
            goodsId = 8442;
        } else if (money == 500) {
            goodsId = 8443;
        } else if (money == 1000) {
            goodsId = 8444;
        } else if (money == 2000) {
            goodsId = 8445;
        } else if (money == 28) {
            goodsId = 8446;
        } else if (money == 1500) {
            goodsId = 8447;
        } else if (money == 3000) {
            goodsId = 8448;
        } else {
            // 商品价格配置不正确
            return JsonUtil.toJson(new QuReResult(PayCode.INVAILD_SIGN, "INVAILD_SIGN"));
        }
        // gold is recomputed as money times 100, not taken from game_coin.
        return qure(entity, userId, moneyType, money, money * 100, goodsId, request.getParameter("order_id"));
    }

    /**
     * 趣热IOS充值
     */
    @RequestMapping("by/qureios")
    @ResponseBody
    public String qureiosCharge(ServletRequest request) {
        // Identical to the endpoint above except for the operator used in the lookup; both share
        // the qure helper.
        log.error("趣热-IOS请求参数 [{}] ", JsonUtil.toJson(request.getParameterMap()));

        Server entity = chargeFacade.getServer(OperatorConstant.QURE_IOS, request.getParameter("server_id"));
        if (entity == null) {
            // 大区不存在
            return JsonUtil.toJson(new QuReResult(PayCode.INVALID_SERVER, "INVALID_SERVER"));
        }

        StringBuffer sb = new StringBuffer();
        sb.append(request.getParameter("order_id")).append(request.getParameter("username")).append(request.getParameter("server_id")).append(request.getParameter("game_coin"));
        sb.append(request.getParameter("extra_info")).append(request.getParameter("time")).append(entity.getEncryptionKey());

        try {
            String localsign = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (!localsign.equalsIgnoreCase(request.getParameter("sign"))) {
                //签名不匹配
                return JsonUtil.toJson(new QuReResult(PayCode.INVAILD_SIGN, "INVAILD_SIGN"));
            }
        } catch (Exception e) {
            // 验签失败
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }

        // CNY 金额玩家实际支付的人民币分 gold(yuanbao) 金额玩家实际支付的游戏货币
        Currency moneyType = Currency.getInstance("CNY");
        long userId = Long.valueOf(request.getParameter("extra_info"));
        int goodsId = 0;
        // Same fen-to-yuan division: 2800 gives 28 and selects 8446.
        int money = Integer.valueOf(request.getParameter("game_coin")) / 100;
        if (money == 10) {
            goodsId = 8438;
        } else if (money == 20) {
            goodsId = 8439;
        } else if (money == 50) {
            goodsId = 8440;
        } else if (money == 100) {
            goodsId = 8441;
        } else if (money == 200) {
            goodsId = 8442;
        } else if (money == 500) {
            goodsId = 8443;
        } else if (money == 1000) {
            goodsId = 8444;
        } else if (money == 2000) {
            goodsId = 8445;
        } else if (money == 28) {
            goodsId = 8446;
        } else if (money == 1500) {
            goodsId = 8447;
        } else if (money == 3000) {
            goodsId = 8448;
        } else {
            // 商品价格配置不正确
            return JsonUtil.toJson(new QuReResult(PayCode.INVAILD_SIGN, "INVAILD_SIGN"));
        }
        // gold is money times 100 and the order is order_id.
        return qure(entity, userId, moneyType, money, money * 100, goodsId, request.getParameter("order_id"));
    }

    @RequestMapping("by/h507073")
    @ResponseBody
    public String h507073Charge(ServletRequest request) {
    	// Reads a JSON body of string fields. ExtInfo carries server.player, OrderMoney is in fen,
    	// and PlatOrderId is used as the order id.
    	StringBuffer body = new StringBuffer();
    	// Read errors are only printed, so a partial or empty body goes on to JSON parsing.
    	try {
    		BufferedReader bf;
			bf = new BufferedReader(new InputStreamReader(request.getInputStream(),"UTF-8"));
			String line = "";
			while((line=bf.readLine())!=null){
				body.append(line);
			} 
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} 
    	log.error("07073请求参数[{}]",JsonUtil.toJson(body));
    	// Parsed as a map of strings; a missing ExtInfo throws NullPointerException at split.
    	Map<String,String> paramMap = JsonUtil.fromJson(body.toString(), new TypeToken<Map<String,String>>(){});
    	String[] param = paramMap.get("ExtInfo").split("\\.");
    	String serverId = param[0];
    	String playerId = param[1];
    	Server serverEntity = chargeFacade.getServer(OperatorConstant.H5_07073, serverId);//后台记录的区服id
    	if(serverEntity == null) {
    		return String.valueOf(PayCode.INVALID_SERVER); // 找不到区服
    	}
    	//验证签名
    	StringBuffer sb = new StringBuffer();
    	//AppId+Uid+OrderId+PlatOrderId+OrderMoney+OrderStatus+Timestamp+AppSecret
    	sb.append(paramMap.get("AppId")).append(paramMap.get("Uid")).append(paramMap.get("OrderId")).append(paramMap.get("PlatOrderId"));
    	sb.append(paramMap.get("OrderMoney")).append(paramMap.get("OrderStatus")).append(paramMap.get("Timestamp"));
    	// The encryption key closes the text; absent fields are appended as the text null.
    	sb.append(serverEntity.getEncryptionKey());
    	try {
			String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
			if (!str.equalsIgnoreCase(paramMap.get("Sign"))) {
				return String.valueOf(PayCode.INVAILD_SIGN); // 签名错误
			}
		} catch (Exception e) {
			log.error("鉴别密匙是否正确出错", e);
			throw new RuntimeException(e);
		}
    	//计算金币数量
    	int rmb = Integer.valueOf(paramMap.get("OrderMoney"))/100;
    	// rmb is OrderMoney divided by 100 with truncation, so 1000 fen gives 10 and selects 8438.
    	// OrderStatus takes part only through the signature.
    	int goodsId = 0;
		if (rmb == 10) {
			goodsId = 8438;
		}else if (rmb == 20) {
			goodsId = 8439;
		}else if (rmb == 50) {
			goodsId = 8440;
		}else if (rmb == 100) {
			goodsId = 8441;
		}else if (rmb == 200) {
			goodsId = 8442;
		}else if (rmb == 500) {
			goodsId = 8443;
		}else if (rmb == 1000) {
			goodsId = 8444;
		}else if (rmb == 2000) {
			goodsId = 8445;
		}else if (rmb == 28) {
			goodsId = 8446;
		}else if (rmb == 1500) {
			goodsId = 8447;
		}else if (rmb == 3000) {
			goodsId = 8448;
		}else {
			return String.valueOf(-2);//金额读取不正确
		}
		//进入充值逻辑
    	Currency moneyType = Currency.getInstance("CNY");
		// gold is rmb times 100, and the order id is PlatOrderId, not OrderId.
		return h507073(serverEntity, Long.valueOf(playerId), moneyType, rmb, rmb*100, goodsId, paramMap.get("PlatOrderId"));
    }
    
    /**
     * 充值逻辑
     * @param server
     * @param userId
     * @param currency
     * @param money
     * @param gold
     * @param goodsId
     * @param order
     * @return 错误码
     */
    private String h507073(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order) {
    	// 幂等性检测
		if (chargeFacade.isExist(server, order)) {
			// Tracked orders get ok, like a completed charge. Otherwise the replies are PayCode
			// values as decimal strings, -4 for other game-server failures, and -7 for a PART log.
			PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
			return "ok";
		}
    	try {
			Map<String, String> value = RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order, getSign(server, order));
			// 通信充值
			Result<UserInfo> result = JsonUtil.fromJson(clientManager.request(server, ChargeCmd.CHARGE_TO_USER, value), new TypeToken<Result<UserInfo>>() {
			});
			// 结果码判断
			int resultCode = result.getCode();
			// The inner switch separates the two accepted codes: SUCCESS breaks out and continues,
			// CHARGE_DUPLICATE returns ok.
			if (resultCode == ResultCode.SUCCESS || resultCode == ResultCode.CHARGE_DUPLICATE) {
				switch (resultCode) {
				case ResultCode.SUCCESS:
					break;
				case ResultCode.CHARGE_DUPLICATE:
					// 幂等性处理，订单已存在
					PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
					return "ok";
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode, getChargeInfo(server, order, userId, money, gold, goodsId));
				}
				switch (resultCode) {
				case ResultCode.USER_NOT_FOUND:
					PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.USER_NOT_FOUND);
					return String.valueOf(PayCode.USER_NOT_FOUND);
				default:
					PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SERVER_ERROR);
					return String.valueOf(-4);
				}
			}
			// 充值成功后的处理
			ChargeLog chargeLog = ChargeLog.valueOf(server, order, userId, currency, money, gold, goodsId, result.getContent(), "");
			Set<ExtraLog> extraLogs = new HashSet<>();
			Collection<Extra> extras = Collections.emptySet();
			Statistics statistics = chargeFacade.getStatistics(chargeLog, extras);
			for (Extra extra : extras) {
				if (!extra.match(statistics)) {
					continue;
				}
				Integer extraResult = null;
				try{
					extraResult = giveExtra(server, userId, extra);
					PayLogger.extraSuccess(server, order, userId, extra.getId(), extraResult);
				} catch (SocketException e) {
					log.error("赠送额外充值收益时有通讯异常", e);
					PayLogger.extraError(server, order, userId, extra.getId(), PayCode.SERVER_NOT_ANSWER);
					extraResult = PayCode.SERVER_NOT_ANSWER;
				}
				if(extraResult != 0) {
					chargeLog.setStatus(ChargeLogStatus.PART);
				}
				ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, extraResult);
				extraLogs.add(extraLog);
			}
			// 保存充值日志
			chargeFacade.save(chargeLog, extraLogs, statistics);
			// 全部发放成功
			if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
				PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, PayCode.SUCCESS);
				return "ok";
			} else {
				PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SUCCESS_WITHOUT_EXTRA);
				return String.valueOf(-7); // 处理失败/出现异常/服务器无响应
			}
		} catch (SocketException e) {
			log.error("充值通讯异常", e);
			PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SOCKET_ERROR);
			return String.valueOf(PayCode.SOCKET_ERROR); // 处理失败/出现异常/服务器无响应
		} finally {
			chargeFacade.release(server, order);
		}
    }
    
	@RequestMapping("by/nineling")
	@ResponseBody
    public String ninelingCharge(
    		@RequestParam String orderid, @RequestParam String username, @RequestParam String productname,
    		@RequestParam int amount, @RequestParam String roleid, @RequestParam String serverid, @RequestParam int appid,
    		@RequestParam int paytime, @RequestParam(required = false, defaultValue = "") String remarks,
    		@RequestParam String token) {
    	// Same signing text, amount table and charge helper as the first two endpoints, looked up
    	// under its own operator. The differences are the direct equalsIgnoreCase comparison and
    	// the log label.
    	log.error("nineling请求参数 orderid[{}] username[{}] productname[{}] amount[{}] roleid[{}] serverid[{}] appid[{}] paytime[{}] remarks[{}] token[{}]", orderid, username, productname, amount, roleid, serverid, appid, paytime, remarks, token);
    	Server serverEntity = chargeFacade.getServer(OperatorConstant.NINELING, serverid);
    	if (serverEntity == null) {
    		return String.valueOf(PayCode.INVALID_SERVER); // 没有这个服
    	}
    	// 验证签名
    	StringBuffer sb = new StringBuffer();
    	sb.append("orderid=").append(orderid).append("&username=").append(username).append("&productname=").append(productname);
    	sb.append("&amount=").append(amount).append("&roleid=").append(roleid).append("&serverid=").append(serverid);
    	sb.append("&appid=").append(appid).append("&paytime=").append(paytime).append("&remarks=").append(remarks);
    	sb.append("&appkey=").append(serverEntity.getEncryptionKey());
    	try {
			String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
			// token is a required parameter, so it is present for the comparison.
			if (!str.equalsIgnoreCase(token)) {
				return String.valueOf(PayCode.INVAILD_SIGN); // 签名错误
			}
		} catch (Exception e) {
			log.error("鉴别密匙是否正确出错", e);
			throw new RuntimeException(e);
		}
    	// 转换成平台的货币类型和游戏中的钻石
    	Currency moneyType = Currency.getInstance("CNY");
    	// roleid must parse as a long.
    	long userId = Long.valueOf(roleid);
    	int goodsId = 0;
    	if (amount == 10) {
			goodsId = 8438;
		}else if (amount == 20) {
			goodsId = 8439;
		}else if (amount == 50) {
			goodsId = 8440;
		}else if (amount == 100) {
			goodsId = 8441;
		}else if (amount == 200) {
			goodsId = 8442;
		}else if (amount == 500) {
			goodsId = 8443;
		}else if (amount == 1000) {
			goodsId = 8444;
		}else if (amount == 2000) {
			goodsId = 8445;
		}else if (amount == 28) {
			goodsId = 8446;
		}else if (amount == 1500) {
			goodsId = 8447;
		}else if (amount == 3000) {
			goodsId = 8448;
		}else {
			return String.valueOf(-3);//金额读取不正确
		}
    	// 进入充值逻辑
    	return charge(serverEntity, userId, moneyType, amount, amount*100, goodsId, orderid);
    }
    
	@RequestMapping("by/h57977")
	@ResponseBody
    public String h57977Charge(
    		@RequestParam String site, @RequestParam String game, @RequestParam String server,
    		@RequestParam String user_id, @RequestParam String money, @RequestParam String currency,
    		@RequestParam String order_sn, @RequestParam String goods_id, @RequestParam String item,
    		@RequestParam String time, @RequestParam String sign) {
    	// Receives a callback where server is the server id, item carries the player id before its
    	// first underscore, money is a yuan value, and currency names the currency recorded with
    	// the charge.
    	log.error("h57977请求参数 site[{}] game[{}] server[{}] user_id[{}] money[{}] currency[{}] order_sn[{}] goods_id[{}] item[{}] time[{}] sign[{}]", site, game, server, user_id, money, currency, order_sn, goods_id, item, time, sign);
    	Server serverEntity = chargeFacade.getServer(OperatorConstant.H5_7977, server);
    	if (serverEntity == null) {
    		// A missing server is answered with the text 1.
    		return String.valueOf(1); // 没有这个服
    	}
    	StringBuffer sb = new StringBuffer();
    	// The signed text is site, game, server, user_id, money, currency, order_sn, goods_id,
    	// item and time joined, then the encryption key.
    	sb.append(site).append(game).append(server).append(user_id).append(money);
    	sb.append(currency).append(order_sn).append(goods_id).append(item).append(time);
    	sb.append(serverEntity.getEncryptionKey());
    	try {
			String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
			if (!str.equalsIgnoreCase(sign)) {
				return String.valueOf(H57977PayCode.INVAILD_SIGN); // 签名错误
			}
		} catch (Exception e) {
			log.error("鉴别密匙是否正确出错", e);
			throw new RuntimeException(e);
		}
    	// item 1001_x gives player 1001; an item with no underscore yields one element, which is
    	// then parsed whole.
    	String[] param = item.split("_");//57977需要传过来的数据
    	// Unlike the other endpoints, the currency comes from the request; Currency.getInstance
    	// throws IllegalArgumentException for an unknown code.
    	Currency moneyType = Currency.getInstance(currency);
    	long userId = Long.valueOf(param[0]);
    	int goodsId = 0;
    	// money is parsed as a double and truncated before the table.
    	int amount = Double.valueOf(money).intValue();
    	if (amount == 10) {
			goodsId = 8438;
		}else if (amount == 20) {
			goodsId = 8439;
		}else if (amount == 50) {
			goodsId = 8440;
		}else if (amount == 100) {
			goodsId = 8441;
		}else if (amount == 200) {
			goodsId = 8442;
		}else if (amount == 500) {
			goodsId = 8443;
		}else if (amount == 1000) {
			goodsId = 8444;
		}else if (amount == 2000) {
			goodsId = 8445;
		}else if (amount == 28) {
			goodsId = 8446;
		}else if (amount == 1500) {
			goodsId = 8447;
		}else if (amount == 3000) {
			goodsId = 8448;
		}else {
			// Untabled amounts get the channel's money-wrong code.
			return String.valueOf(H57977PayCode.MONEY_WRONG);//金额读取不正确
		}
    	// 进入充值逻辑
    	return h57977Charge(serverEntity, userId, moneyType, amount, amount*100, goodsId, order_sn);
    }
    
    /**
     * Charge steps that reply with the channel's numeric codes as strings: DUPLICATE_ORDER for
     * tracked or duplicated orders, USER_NOT_FOUND, the text 2 for other game-server failures,
     * SUCCESS on a COMPLETE log, and FAILURE on a PART log or socket failure.
     */
    private String h57977Charge(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order) {
    	// 幂等性检测
		if (chargeFacade.isExist(server, order)) {
			PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
			return String.valueOf(H57977PayCode.DUPLICATE_ORDER); // 订单已存在
		}
    	try {
			Map<String, String> value = RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order, getSign(server, order));
			// 通信充值
			Result<UserInfo> result = JsonUtil.fromJson(clientManager.request(server, ChargeCmd.CHARGE_TO_USER, value), new TypeToken<Result<UserInfo>>() {
			});
			// 结果码判断
			int resultCode = result.getCode();
			if (resultCode == ResultCode.SUCCESS || resultCode == ResultCode.CHARGE_DUPLICATE) {
				switch (resultCode) {
				case ResultCode.SUCCESS:
					break;
				case ResultCode.CHARGE_DUPLICATE:
					// 幂等性处理，订单已存在
					PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
					return String.valueOf(H57977PayCode.DUPLICATE_ORDER);
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode, getChargeInfo(server, order, userId, money, gold, goodsId));
				}
				switch (resultCode) {
				case ResultCode.USER_NOT_FOUND:
					PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.USER_NOT_FOUND);
					return String.valueOf(H57977PayCode.USER_NOT_FOUND);
				default:
					PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SERVER_ERROR);
					return String.valueOf(2);
				}
			}
			// 充值成功后的处理
			ChargeLog chargeLog = ChargeLog.valueOf(server, order, userId, currency, money, gold, goodsId, result.getContent(), "");
			Set<ExtraLog> extraLogs = new HashSet<>();
			Collection<Extra> extras = Collections.emptySet();
			Statistics statistics = chargeFacade.getStatistics(chargeLog, extras);
			for (Extra extra : extras) {
				if (!extra.match(statistics)) {
					continue;
				}
				Integer extraResult = null;
				try{
					extraResult = giveExtra(server, userId, extra);
					PayLogger.extraSuccess(server, order, userId, extra.getId(), extraResult);
				} catch (SocketException e) {
					log.error("赠送额外充值收益时有通讯异常", e);
					PayLogger.extraError(server, order, userId, extra.getId(), PayCode.SERVER_NOT_ANSWER);
					extraResult = PayCode.SERVER_NOT_ANSWER;
				}
				if(extraResult != 0) {
					chargeLog.setStatus(ChargeLogStatus.PART);
				}
				ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, extraResult);
				extraLogs.add(extraLog);
			}
			// 保存充值日志
			chargeFacade.save(chargeLog, extraLogs, statistics);
			// 全部发放成功
			if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
				PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, PayCode.SUCCESS);
				return String.valueOf(H57977PayCode.SUCCESS); // 处理成功
			} else {
				PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SUCCESS_WITHOUT_EXTRA);
				return String.valueOf(H57977PayCode.FAILURE); // 处理失败/出现异常/服务器无响应
			}
		} catch (SocketException e) {
			log.error("充值通讯异常", e);
			PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SOCKET_ERROR);
			return String.valueOf(H57977PayCode.FAILURE); // 处理失败/出现异常/服务器无响应
		} finally {
			chargeFacade.release(server, order);
		}
    }
	
	/**
	 * Charge steps shared by two endpoints, answering in JSON. Code 1 is used for a tracked order,
	 * a game-server duplicate or a COMPLETE log. Every game-server failure gets the USER_NOT_FOUND
	 * result, a PART log SERVER_NOT_ANSWER, and a socket failure SOCKET_ERROR.
	 */
	private String qure(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order) {
		// 幂等性检测
		if (chargeFacade.isExist(server, order)) {
			PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
			return JsonUtil.toJson(new QuReResult(1, ""));
		}
		try {
			Map<String, String> value = RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order, getSign(server, order));
			// 通信充值
			Result<UserInfo> result = JsonUtil.fromJson(clientManager.request(server, ChargeCmd.CHARGE_TO_USER, value), new TypeToken<Result<UserInfo>>() {
			});
			// 结果码判断
			int resultCode = result.getCode();
			if (resultCode == ResultCode.SUCCESS || resultCode == ResultCode.CHARGE_DUPLICATE) {
				switch (resultCode) {
				case ResultCode.SUCCESS:
					break;
				case ResultCode.CHARGE_DUPLICATE:
					// 幂等性处理，订单已存在
					PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
					return JsonUtil.toJson(new QuReResult(1, ""));
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode, getChargeInfo(server, order, userId, money, gold, goodsId));
				}
				switch (resultCode) {
				case ResultCode.USER_NOT_FOUND:
					PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.USER_NOT_FOUND);
					return JsonUtil.toJson(new QuReResult(PayCode.USER_NOT_FOUND, "USER_NOT_FOUND"));
				default:
					PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SERVER_ERROR);
					return JsonUtil.toJson(new QuReResult(PayCode.USER_NOT_FOUND, "USER_NOT_FOUND"));
				}
			}
			// 充值成功后的处理
			ChargeLog chargeLog = ChargeLog.valueOf(server, order, userId, currency, money, gold, goodsId, result.getContent(), "");
			Set<ExtraLog> extraLogs = new HashSet<>();
			Collection<Extra> extras = Collections.emptySet();
			Statistics statistics = chargeFacade.getStatistics(chargeLog, extras);
			for (Extra extra : extras) {
				if (!extra.match(statistics)) {
					continue;
				}
				Integer extraResult = null;
				try {
					extraResult = giveExtra(server, userId, extra);
					PayLogger.extraSuccess(server, order, userId, extra.getId(), extraResult);
				} catch (SocketException e) {
					log.error("赠送额外充值收益时有通讯异常", e);
					PayLogger.extraError(server, order, userId, extra.getId(), PayCode.SERVER_NOT_ANSWER);
					extraResult = PayCode.SERVER_NOT_ANSWER;
				}
				if (extraResult != 0) {
					chargeLog.setStatus(ChargeLogStatus.PART);
				}
				ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, extraResult);
				extraLogs.add(extraLog);
			}
			// 保存充值日志
			chargeFacade.save(chargeLog, extraLogs, statistics);
			// 全部发放成功
			if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
				PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, PayCode.SUCCESS);
				return JsonUtil.toJson(new QuReResult(1, ""));
			} else {
				PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SUCCESS_WITHOUT_EXTRA);
				return JsonUtil.toJson(new QuReResult(PayCode.SERVER_NOT_ANSWER, "SERVER_NOT_ANSWER")); // 处理失败/出现异常/服务器无响应
			}
		} catch (SocketException e) {
			log.error("充值通讯异常", e);
			PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SOCKET_ERROR);
			return JsonUtil.toJson(new QuReResult(PayCode.SOCKET_ERROR, "SOCKET_ERROR")); // 处理失败/出现异常/服务器无响应
		} finally {
			chargeFacade.release(server, order);
		}
	}

    /**
     * 54399
     *
     * @param order    订单ID
     * @param username 平台账号
     * @param gold     充值元宝
     * @param time     时间
     * @param flag     加密串(订单ID+平台账号+充值元宝+时间+密钥)
     * @param money    充值RMB
     * @param server   服务器(以"S"分隔，取其后的服务器标识)
     * @param roleid   角色ID
     * @return 1、操作成功
     * 2、订单号已存在
     * -1、无效服务器
     * -2、加密串错误或充值数量不匹配
     * -3、游戏服务器充值失败
     * -4、充值通讯异常
     */
    @RequestMapping("by/h54399")
    @ResponseBody
    public String h54399Charge(@RequestParam String order, @RequestParam String username,
                               @RequestParam String gold, @RequestParam String time,
                               @RequestParam String flag, @RequestParam String money,
                               @RequestParam String server, @RequestParam String roleid) {
        // Parameters are logged before the server id is extracted.
        log.error("h54399请求参数 order[{}] username[{}] gold[{}] time[{}] flag[{}] money[{}] server[{}] roleid[{}]",
                order, username, gold, time, flag, money, server, roleid);
        // server carries the server id after an S. S12 splits into an empty string and 12, so
        // strs[1] is 12, and a value with no S throws ArrayIndexOutOfBoundsException.
        String[] strs = server.split("S");
        Server serverEntity = this.chargeFacade.getServer(OperatorConstant.H5_4399, strs[1]);
        if (serverEntity == null) {
            return String.valueOf(-1);
        }

        //验证Hash加密是否正确
        StringBuffer sb = new StringBuffer();
        // The signed text is order, username, gold and time joined, then the encryption key.
        sb.append(order).append(username).append(gold).append(time);
        sb.append(serverEntity.getEncryptionKey());
        try {
            String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (!str.equalsIgnoreCase(flag)) {
                return String.valueOf(H54399PayCode.INVAILD_SIGN);
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }

        Currency moneyType = Currency.getInstance("CNY");
        long userId = Long.valueOf(roleid);
        int goodsId = 0;
        // gold is the tier value: 1000 selects 8438 and 2800 selects 8446. The yuan amount is
        // derived from it below.
        int amount = Integer.valueOf(gold);
        if (amount == 1000) {
            goodsId = 8438;
        } else if (amount == 2000) {
            goodsId = 8439;
        } else if (amount == 5000) {
            goodsId = 8440;
        } else if (amount == 10000) {
            goodsId = 8441;
        } else if (amount == 20000) {
            goodsId = 8442;
        } else if (amount == 50000) {
            goodsId = 8443;
        } else if (amount == 100000){
            goodsId = 8444;
        } else if (amount == 200000) {
            goodsId = 8445;
        }else if (amount ==2800){
            goodsId=8446;
        }else if (amount ==150000){
            goodsId=8447;
        } else if (amount ==300000){
            goodsId= 8448;
        } else {
            return String.valueOf(-2);//钻石与rmb数量不匹配
        }

        // The money passed on is gold divided by 100, so 50000 gives 500 yuan for goods 8443.
        return h54399Charge(serverEntity, userId, moneyType, amount / 100, amount, goodsId, order);
    }

    private String h54399Charge(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order) {
        // Charge steps that reply with the channel's numeric codes as strings. A PART log gets the
        // same SUCCESS as a COMPLETE one. A game-server failure other than user-not-found gets -3,
        // and a socket failure -4.
        if (this.chargeFacade.isExist(server, order)) {
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
            return String.valueOf(H54399PayCode.DUPLICATE_ORDER);//订单号已存在
        }
        try {
            Map<String, String> value = RequestHelper.toCharge(server.getServer(),
                    userId, gold, goodsId, order, getSign(server, order));
            Result<UserInfo> result = JsonUtil.fromJson
                    (this.clientManager.request(server, ChargeCmd.CHARGE_TO_USER, value), new TypeToken<Result<UserInfo>>() {});
            //处理充值结果
            int resultCode = result.getCode();
            if (resultCode != ResultCode.SUCCESS && resultCode != ResultCode.CHARGE_DUPLICATE) {
                if (log.isDebugEnabled()) {
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode, getChargeInfo(server, order, userId, money, gold, goodsId));
                }

                switch (resultCode) {
                    case ResultCode.USER_NOT_FOUND:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.USER_NOT_FOUND);
                        return String.valueOf(H54399PayCode.USER_NOT_FOUND);

                    default:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SERVER_ERROR);

                        return String.valueOf(-3);//其他错误
                }
            }

            //订单信息重复
            if (resultCode == ResultCode.CHARGE_DUPLICATE) {
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
                return String.valueOf(H54399PayCode.DUPLICATE_ORDER);//订单号已存在
            }

            //充值成功，记录充值数据
            ChargeLog chargeLog = ChargeLog.valueOf(server, order, userId, currency, money, gold, goodsId, result.getContent(), "");
            Set<ExtraLog> extraLogs = new HashSet<>();

            //获取收益参考对象
            Collection<Extra> extras = Collections.emptySet();
            Statistics statistics = this.chargeFacade.getStatistics(chargeLog, extras);

            //判断是否触发额外收益
            for (Extra extra : extras) {
                if (!extra.match(statistics)) {
                    continue;
                }

                //开始赠送额外收益
                Integer extraResult;
                try {
                    extraResult = giveExtra(server, userId, extra);
                    PayLogger.extraSuccess(server, order, userId, extra.getId(), extraResult);
                } catch (SocketException e) {
                    log.error("赠送额外充值收益时有通讯异常", e);
                    PayLogger.extraError(server, order, userId, extra.getId(), PayCode.SERVER_NOT_ANSWER);
                    extraResult = PayCode.SERVER_NOT_ANSWER;
                }
                if (extraResult.intValue() != 0) {
                    chargeLog.setStatus(ChargeLogStatus.PART);
                }

                ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, extraResult);
                extraLogs.add(extraLog);
            }

            //保存充值记录
            this.chargeFacade.save(chargeLog, extraLogs, statistics);
            if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
                //完成充值
                PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, PayCode.SUCCESS);
                return String.valueOf(H54399PayCode.SUCCESS);
            }

            //充值部分失败
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SUCCESS_WITHOUT_EXTRA);
            return String.valueOf(H54399PayCode.SUCCESS);

        } catch (SocketException e) {
            log.error("充值通讯异常", e);
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SOCKET_ERROR);
            return String.valueOf(-4);
        } finally {
            this.chargeFacade.release(server, order);
        }
    }

    /**
     * jinke
     *
     * @param cpDate
     * @param fee
     * @param orderID
     * @param payTime
     * @param userID
     * @param signValue
     * @return 错误码：
     * -2 服务器不存在
     * -3 Sign验证错误或充值数量不匹配
     */
    @RequestMapping("by/jinke")
    @ResponseBody
    public String jinkeCharge(@RequestParam String cpDate, @RequestParam String fee, @RequestParam String orderID,
                              @RequestParam String payTime, @RequestParam String userID, @RequestParam String signValue) {
        // cpDate carries server.player; fee is the paid amount in fen.
        log.error("jinke请求参数 cpDate[{}] fee[{}] orderID[{}] payTime[{}] userID[{}] signValue[{}]",
                cpDate, fee, orderID, payTime, userID, signValue);
        // The dot is escaped because split takes a regular expression; a cpDate without a dot
        // throws at param[1].
        String[] param = cpDate.split("\\.");
        String serverId = param[0];
        String playerId = param[1];

        Server serverEntity = this.chargeFacade.getServer(OperatorConstant.JIN_KE, serverId);
        if (serverEntity == null) {
            return String.valueOf(PayCode.INVALID_SERVER);
        }

        //验证Hash加密是否正确
        StringBuffer sb = new StringBuffer();
        // The signed text is cpDate, fee, orderID, payTime and userID as key=value pairs joined by
        // &, then the encryption key with no separator.
        sb.append("cpDate=").append(cpDate).append("&fee=").append(fee).append("&orderID=").append(orderID);
        sb.append("&payTime=").append(payTime).append("&userID=").append(userID);
        sb.append(serverEntity.getEncryptionKey());
        try {
            String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (!str.equalsIgnoreCase(signValue)) {
                return String.valueOf(PayCode.INVAILD_SIGN);
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }

        Currency moneyType = Currency.getInstance("CNY");
        long userId = Long.valueOf(playerId);
        int goodsId = 0;
        // fee must be a whole number; 20000 fen selects 8442.
        int amount = Integer.valueOf(fee);
        if (amount == 1000) {
            goodsId = 8438;
        } else if (amount == 2000) {
            goodsId = 8439;
        } else if (amount == 5000) {
            goodsId = 8440;
        } else if (amount == 10000) {
            goodsId = 8441;
        } else if (amount == 20000) {
            goodsId = 8442;
        } else if (amount == 50000) {
            goodsId = 8443;
        } else if (amount == 100000){
            goodsId = 8444;
        } else if (amount == 200000) {
            goodsId = 8445;
        }else if (amount ==2800){
            goodsId=8446;
        } else if (amount ==150000){
            goodsId=8447;
        } else if (amount ==300000){
            goodsId= 8448;
        } else {
            return String.valueOf(-3);//钻石与rmb数量不匹配
        }

        // Uses the shared charge helper, so replies are success or PayCode values. money is
        // fee/100 and gold is fee.
        return charge(serverEntity, userId, moneyType, amount / 100, amount, goodsId, orderID);
    }

    /**
     * 手趣
     *
     * @return 错误码：
     * -2 服务器不存在
     * -3 签名错误或充值数量不匹配
     */
    @RequestMapping("by/shouqu")
    @ResponseBody
    public String shouquCharge(@RequestParam String orderId, @RequestParam String payMoney, @RequestParam String payTime,
                               @RequestParam String exInfo, @RequestParam String sign) {
        // exInfo carries server.player and payMoney is in fen.
        log.error("shouqu请求参数 orderId[{}] payMoney[{}] payTime[{}] exInfo[{}] sign[{}] ",
                orderId, payMoney, payTime, exInfo, sign);
        String[] param = exInfo.split("\\.");
        String serverId = param[0];
        String playerId = param[1];

        Server serverEntity = this.chargeFacade.getServer(OperatorConstant.SHOU_QU, serverId);
        if (serverEntity == null) {
            return String.valueOf(PayCode.INVALID_SERVER);
        }

        //验证Hash加密是否正确
        StringBuffer sb = new StringBuffer();
        // The signed text is orderId, payMoney, payTime and exInfo joined, then the encryption
        // key.
        sb.append(orderId).append(payMoney).append(payTime).append(exInfo);
        sb.append(serverEntity.getEncryptionKey());
        try {
            String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (!str.equalsIgnoreCase(sign)) {
                return String.valueOf(PayCode.INVAILD_SIGN);
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }

        Currency moneyType = Currency.getInstance("CNY");
        long userId = Long.valueOf(playerId);
        int goodsId = 0;
        // 150000 fen selects 8447.
        int amount = Integer.valueOf(payMoney);
        if (amount == 1000) {
            goodsId = 8438;
        } else if (amount == 2000) {
            goodsId = 8439;
        } else if (amount == 5000) {
            goodsId = 8440;
        } else if (amount == 10000) {
            goodsId = 8441;
        } else if (amount == 20000) {
            goodsId = 8442;
        } else if (amount == 50000) {
            goodsId = 8443;
        } else if (amount == 100000){
            goodsId = 8444;
        } else if (amount == 200000) {
            goodsId = 8445;
        }else if (amount ==2800){
            goodsId=8446;
        } else if (amount ==150000){
            goodsId=8447;
        } else if (amount ==300000){
            goodsId= 8448;
        } else {
            return String.valueOf(-3);//钻石与rmb数量不匹配
        }

        // Shared charge helper: 150000 fen gives 1500 yuan and 150000 gold.
        return charge(serverEntity, userId, moneyType, amount / 100, amount, goodsId, orderId);
    }

    /**
     * 07073-安卓
     *
     * @param : status   订单状态
     * @param : money    用户充值金额
     * @param : uid      用户 uid
     * @param : transnum 官方订单号
     * @param : orderid  订单号
     * @param : ext      透传参数(服务器ID.角色ID)
     * @param : time     时间戳
     * @param : sign     签名
     * @return success-成功或已充值
     * 11001-参数错误
     * 11002-充值失败
     * 11013-service 返回状态错误
     * 11018-签名错误
     */
    @RequestMapping("by/android07073")
    @ResponseBody
    public String android07073Charge(@RequestParam String status, @RequestParam String money, @RequestParam String uid,
                                     @RequestParam String transnum, @RequestParam String orderid, @RequestParam String ext,
                                     @RequestParam String time, @RequestParam String sign) {
        // ext carries server.player; money is in fen and orderid is the order id.
        log.error("安卓-07073请求参数 status[{}] money[{}] uid[{}] transnum[{}] orderid[{}] ext[{}] time[{}] sign[{}]",
                status, money, uid, transnum, orderid, ext, time, sign);
        // The escaped dot splits ext; an ext without a dot throws at param[1].
        String[] param = ext.split("\\.");
        String serverId = param[0];
        String playerId = param[1];

        Server serverEntity = this.chargeFacade.getServer(OperatorConstant.ANDROID_07073, serverId);
        if (serverEntity == null) {
            // A missing server is answered with the parameter-error code.
            return Android07073PayCode.PARAM_ERROR; //参数错误
        }

        //验证Hash加密是否正确
        StringBuffer sb = new StringBuffer();
        // The signed text is orderid, transnum, uid, money and status joined, then the encryption
        // key; status takes part only through this signature.
        sb.append(orderid).append(transnum).append(uid).append(money).append(status);
        sb.append(serverEntity.getEncryptionKey());
        try {
            String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (!str.equalsIgnoreCase(sign)) {
                return Android07073PayCode.INVAILD_SIGN;  //签名错误
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }

        Currency moneyType = Currency.getInstance("CNY");
        long userId = Long.valueOf(playerId);
        int goodsId = 0;
        int amount = Integer.valueOf(money);
        if (amount == 1000) {
            goodsId = 8438;
        } else if (amount == 2000) {
            goodsId = 8439;
        } else if (amount == 5000) {
            goodsId = 8440;
        } else if (amount == 10000) {
            goodsId = 8441;
        } else if (amount == 20000) {
            goodsId = 8442;
        } else if (amount == 50000) {
            goodsId = 8443;
        } else if (amount == 100000){
            goodsId = 8444;
        } else if (amount == 200000) {
            goodsId = 8445;
        }else if (amount ==2800){
            goodsId=8446;
        } else if (amount ==150000){
            goodsId=8447;
        } else if (amount ==300000){
            goodsId= 8448;
        } else {
            // An untabled amount is answered with the text 11018, the code the javadoc lists for a
            // signature error.
            return "11018";//钻石与rmb数量不匹配
        }

        // money is fen/100 and gold is the fen value.
        return android07073(serverEntity, userId, moneyType, amount / 100, amount, goodsId, orderid);
    }

    private String android07073(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order) {
        // Tracked orders and game-server duplicates get SUCCESS, like a completed charge.
        // User-not-found gets its own code, other game-server failures 11013, and both a PART log
        // and a socket failure ERROR.
        if (this.chargeFacade.isExist(server, order)) {
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
            return Android07073PayCode.SUCCESS;
        }
        try {
            Map<String, String> value = RequestHelper.toCharge(server.getServer(),
                    userId, gold, goodsId, order, getSign(server, order));
            Result<UserInfo> result = JsonUtil.fromJson
                    (this.clientManager.request(server, ChargeCmd.CHARGE_TO_USER, value), new TypeToken<Result<UserInfo>>() {});
            //处理充值结果
            int resultCode = result.getCode();
            if (resultCode != ResultCode.SUCCESS && resultCode != ResultCode.CHARGE_DUPLICATE) {
                if (log.isDebugEnabled()) {
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode, getChargeInfo(server, order, userId, money, gold, goodsId));
                }

                switch (resultCode) {
                    case ResultCode.USER_NOT_FOUND:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.USER_NOT_FOUND);
                        return Android07073PayCode.USER_NOT_FOUND;

                    default:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SERVER_ERROR);

                        return "11013";//其他错误
                }
            }

            //订单信息重复
            if (resultCode == ResultCode.CHARGE_DUPLICATE) {
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
                return Android07073PayCode.SUCCESS;           //已充值
            }

            //充值成功，记录充值数据
            ChargeLog chargeLog = ChargeLog.valueOf(server, order, userId, currency, money, gold, goodsId, result.getContent(), "");
            Set<ExtraLog> extraLogs = new HashSet<>();

            //获取收益参考对象
            Collection<Extra> extras = Collections.emptySet();
            Statistics statistics = this.chargeFacade.getStatistics(chargeLog, extras);

            //判断是否触发额外收益
            for (Extra extra : extras) {
                if (!extra.match(statistics)) {
                    continue;
                }

                //开始赠送额外收益
                Integer extraResult;
                try {
                    extraResult = giveExtra(server, userId, extra);
                    PayLogger.extraSuccess(server, order, userId, extra.getId(), extraResult);
                } catch (SocketException e) {
                    log.error("赠送额外充值收益时有通讯异常", e);
                    PayLogger.extraError(server, order, userId, extra.getId(), PayCode.SERVER_NOT_ANSWER);
                    extraResult = PayCode.SERVER_NOT_ANSWER;
                }
                if (extraResult.intValue() != 0) {
                    chargeLog.setStatus(ChargeLogStatus.PART);
                }

                ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, extraResult);
                extraLogs.add(extraLog);
            }

            //保存充值记录
            this.chargeFacade.save(chargeLog, extraLogs, statistics);
            if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
                //完成充值
                PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, PayCode.SUCCESS);
                return Android07073PayCode.SUCCESS;
            }

            //充值部分失败
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SUCCESS_WITHOUT_EXTRA);
            return Android07073PayCode.ERROR;

        } catch (SocketException e) {
            log.error("充值通讯异常", e);
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SOCKET_ERROR);
            return Android07073PayCode.ERROR;
        } finally {
            this.chargeFacade.release(server, order);
        }
    }

    /**
     * 57k7k
     *
     * @param request
     * @return 返回码参考
     * 3：参数格式错误(充值金额不匹配)
     * 6：参数有误或非法请求(签名错误)
     * 7：服务器id错误或者未该游戏注册
     */
    @RequestMapping("by/h57k7k")
    @ResponseBody
    public String h57k7kCharge(ServletRequest request) {
        // Receives form parameters: server_id, roleid as the player id, amt as whole yuan, and
        // 7korder as the order id.
        log.error("h57k7k请求参数[{}]", JsonUtil.toJson(request.getParameterMap()));

        Server serverEntity = this.chargeFacade.getServer(OperatorConstant.H5_7K7K, request.getParameter("server_id"));
        if (serverEntity == null) {
            return JsonUtil.toJson(new H57K7KResult(H57K7KPayCode.SERVER_ERROR));
        }

        //验证Hash加密是否正确
        StringBuffer sb = new StringBuffer();
        // The signed text is cporder, 7korder, userid, server_id, roleid, goodsid, amt, appkey,
        // time and custom from the request joined, then the encryption key. Absent fields append
        // the text null.
        sb.append(request.getParameter("cporder")).append(request.getParameter("7korder")).append(request.getParameter("userid"));
        sb.append(request.getParameter("server_id")).append(request.getParameter("roleid")).append(request.getParameter("goodsid"));
        sb.append(request.getParameter("amt")).append(request.getParameter("appkey"));
        sb.append(request.getParameter("time")).append(request.getParameter("custom")).append(serverEntity.getEncryptionKey());
        try {
            String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (!str.equalsIgnoreCase(request.getParameter("sign"))) {
                return JsonUtil.toJson(new H57K7KResult(H57K7KPayCode.INVAILD_SIGN));
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }

        Currency moneyType = Currency.getInstance("CNY");
        long userId = Long.valueOf(request.getParameter("roleid"));
        int goodsId = 0;
        // Integer.valueOf rejects decimals, so amt must be whole yuan; 10 selects 8438.
        int money = Integer.valueOf(request.getParameter("amt"));
        if (money == 10) {
            goodsId = 8438;
        } else if (money == 20) {
            goodsId = 8439;
        } else if (money == 50) {
            goodsId = 8440;
        } else if (money == 100) {
            goodsId = 8441;
        } else if (money == 200) {
            goodsId = 8442;
        } else if (money == 500) {
            goodsId = 8443;
        } else if (money == 1000) {
            goodsId = 8444;
        } else if (money == 2000) {
            goodsId = 8445;
        }else if (money ==28){
            goodsId=8446;
        }else if (money ==1500){
            goodsId=8447;
        } else if (money ==3000){
            goodsId=8448;
        } else {
            return JsonUtil.toJson(new H57K7KResult(H57K7KPayCode.ERROR_MOMEY));
        }

        // gold is money times 100.
        return h57k7k(serverEntity, userId, moneyType, money, money * 100, goodsId, request.getParameter("7korder"));
    }

	// h57k7k
	private String h57k7k(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order) {
		// 如果这笔份存在，进行重复订单通知
		if(chargeFacade.isExist(server, order)) {
			// Charge steps that answer with a one-code JSON result: DUPLICATE_ORDER for tracked or
			// duplicated orders, USER_NOT_FOUND, 2 for other game-server failures, SUCCESS for
			// both COMPLETE and PART logs, and SOCKET_ERROR for a socket failure.
			PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
			return JsonUtil.toJson(new H57K7KResult(H57K7KPayCode.DUPLICATE_ORDER));
		}
		try {
			// 通知游戏服务器，充值本地生成的份
			Map<String,String> value = RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order, getSign(server, order));
			Result<UserInfo> result = JsonUtil.fromJson(clientManager.request(server, ChargeCmd.CHARGE_TO_USER, value), new TypeToken<Result<UserInfo>>(){});
            int resultCode = result.getCode();
            if (resultCode != ResultCode.SUCCESS && resultCode != ResultCode.CHARGE_DUPLICATE) {
                // 充值失败
                if(log.isDebugEnabled())
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode, getChargeInfo(server, order, userId, money, gold, goodsId));
                switch (resultCode) {
                    case ResultCode.USER_NOT_FOUND:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.USER_NOT_FOUND);
                        return JsonUtil.toJson(new H57K7KResult(H57K7KPayCode.USER_NOT_FOUND));
                    default:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SERVER_ERROR);
                        return JsonUtil.toJson(new H57K7KResult(2));
                }
            } else if (resultCode == ResultCode.CHARGE_DUPLICATE) {
                // 充值份重复
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
                return JsonUtil.toJson(new H57K7KResult(H57K7KPayCode.DUPLICATE_ORDER));
            }

			// 生成充值订单数据
			ChargeLog chargeLog = ChargeLog.valueOf(server, order, userId, currency, money, gold, goodsId, result.getContent(), "");
			Set<ExtraLog> extraLogs = new HashSet<ExtraLog>();

			// 暂时未计算额外收益，目前只保存充值记录

			Collection<Extra> extras = Collections.emptySet();
			Statistics statistics = chargeFacade.getStatistics(chargeLog, extras);
			for(Extra extra : extras) {
				// 条件判断，过滤不满足条件的额外充值收益
				if(!extra.match(statistics))
					continue;

				Integer extraResult;
				try {
					// 给予并保存额外充值收益
					extraResult = giveExtra(server, userId, extra);
					PayLogger.extraSuccess(server, order, userId, extra.getId(), extraResult);
				} catch (SocketException e) {
					// 通讯异常，创建失败记录
					log.error("赠送额外充值收益时有通讯异常", e);
					PayLogger.extraError(server, order, userId, extra.getId(), PayCode.SERVER_NOT_ANSWER);
					extraResult = PayCode.SERVER_NOT_ANSWER;
				}
				if(extraResult != 0)
					chargeLog.setStatus(ChargeLogStatus.PART);
				ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, extraResult);
				extraLogs.add(extraLog);
			}

			chargeFacade.save(chargeLog, extraLogs, statistics);
			if(chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
				PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, PayCode.SUCCESS);
				return JsonUtil.toJson(new H57K7KResult(H57K7KPayCode.SUCCESS));
			} else {
				PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SUCCESS_WITHOUT_EXTRA);
				return JsonUtil.toJson(new H57K7KResult(H57K7KPayCode.SUCCESS));
			}
		} catch (SocketException e) {
			log.error("充值通讯异常", e);
			PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SOCKET_ERROR);
			return JsonUtil.toJson(new H57K7KResult(H57K7KPayCode.SOCKET_ERROR));
		} finally {
			chargeFacade.release(server, order);
		}
	}

	// yiwan
	@RequestMapping("by/yiwan")
	@ResponseBody
	public String yiwanCharge(@RequestParam	String	serverid,
							  @RequestParam String	custominfo,
							  @RequestParam String	openid,
							  @RequestParam String	ordernum,
							  @RequestParam String	status,
							  @RequestParam String	paytype,
							  @RequestParam int	amount,
							  @RequestParam String	errdesc,
							  @RequestParam String	paytime,
							  @RequestParam String	sign
	) {
		// custominfo is the player id and amount is the paid fen, bound as an int. A missing
		// server is answered with 103.
		log.error("yiwan请求参数 serverid[{}] custominfo[{}] openid[{}] ordernum[{}] status[{}] paytype[{}] amount[{}] errdesc[{}] paytime[{}] sign[{}]",
                          serverid, custominfo, openid, ordernum, status, paytype, amount, errdesc, paytime, sign);

		Server serverEntity = chargeFacade.getServer(OperatorConstant.YI_WAN, serverid);
		if(serverEntity == null)
			return "103";

		// Fields are joined by | in the order given in the comment below, ending with the
		// encryption key; an empty errdesc still leaves its | separators.
		StringBuffer sb = new StringBuffer();
		//serverid|custominfo|openid|ordernum|status|paytype|amount|errdesc|paytime|signkey
		sb.append(serverid).append("|").append(custominfo).append("|");
		sb.append(openid).append("|").append(ordernum).append("|");
		sb.append(status).append("|").append(paytype).append("|");
		sb.append(amount).append("|").append(errdesc).append("|");
		sb.append(paytime).append("|").append(serverEntity.getEncryptionKey());

		try {
			String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
			if (!str.equalsIgnoreCase(sign))
				return YiWanPayCode.INVAILD_SIGN;
		} catch (Exception e) {
			log.error("鉴别密匙是否正确出错", e);
			throw new RuntimeException(e);
		}

		Currency moneyType = Currency.getInstance("CNY");
		long userId = Long.valueOf(custominfo);
		int goodsId = 0;
		// 5000 fen selects 8440.
		if (amount == 1000) {
			goodsId = 8438;
		} else if (amount == 2000) {
			goodsId = 8439;
		} else if (amount == 5000) {
			goodsId = 8440;
		} else if (amount == 10000) {
			goodsId = 8441;
		} else if (amount == 20000) {
			goodsId = 8442;
		} else if (amount == 50000) {
			goodsId = 8443;
		} else if (amount == 100000) {
			goodsId = 8444;
		} else if (amount == 200000) {
			goodsId = 8445;
		} else if (amount == 2800) {
			goodsId = 8446;
		} else if (amount == 150000) {
			goodsId = 8447;
		} else if (amount == 300000) {
			goodsId = 8448;
		} else {
			return YiWanPayCode.MONEY_ERROR;
		}

		// money is amount/100 and gold is amount.
		return yiwan(serverEntity, userId, moneyType, amount / 100, amount, goodsId, ordernum);
	}

	private String yiwan(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order) {
		// 如果这笔份存在，进行重复订单通知
		if (chargeFacade.isExist(server, order)) {
			// A tracked order or game-server duplicate gets SUCCESS. Every failure, a PART log and
			// a socket failure get 103.
			PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
			return YiWanPayCode.SUCCESS;
		}

		try {
			// 通知游戏服务器，充值本地生成的份
			Map<String, String> value = RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order, getSign(server, order));
			Result<UserInfo> result = JsonUtil.fromJson(clientManager.request(server, ChargeCmd.CHARGE_TO_USER, value), new TypeToken<Result<UserInfo>>(){});
            int resultCode = result.getCode();
            if (resultCode != ResultCode.SUCCESS && resultCode != ResultCode.CHARGE_DUPLICATE) {
                // 充值失败
                if (log.isDebugEnabled())
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode, getChargeInfo(server, order, userId, money, gold, goodsId));
                switch (resultCode) {
                    case ResultCode.USER_NOT_FOUND:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.USER_NOT_FOUND);
                        return "103";
                    default:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SERVER_ERROR);
                        return "103";
                }
            } else if (resultCode == ResultCode.CHARGE_DUPLICATE) {
                // 充值份重复
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.DUPLICATE_ORDER);
                return YiWanPayCode.SUCCESS;
            }
			// 生成充值订单数据
			ChargeLog chargeLog = ChargeLog.valueOf(server, order, userId, currency, money, gold, goodsId, result.getContent(), "");
			Set<ExtraLog> extraLogs = new HashSet<ExtraLog>();

			// 暂时未计算额外收益，目前只保存充值记录

			Collection<Extra> extras = Collections.emptySet();
			Statistics statistics = chargeFacade.getStatistics(chargeLog, extras);
			for (Extra extra : extras) {
				// 条件判断，过滤不满足条件的额外充值收益
				if (!extra.match(statistics))
					continue;

				Integer extraResult;
				try {
					// 给予并保存额外充值收益
					extraResult = giveExtra(server, userId, extra);
					PayLogger.extraSuccess(server, order, userId, extra.getId(), extraResult);
				} catch (SocketException e) {
					// 通讯异常，创建失败记录
					log.error("赠送额外充值收益时有通讯异常", e);
					PayLogger.extraError(server, order, userId, extra.getId(), PayCode.SERVER_NOT_ANSWER);
					extraResult = PayCode.SERVER_NOT_ANSWER;
				}
				if (extraResult != 0)
					chargeLog.setStatus(ChargeLogStatus.PART);
				ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, extraResult);
				extraLogs.add(extraLog);
			}
			chargeFacade.save(chargeLog, extraLogs, statistics);
			if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
				PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, PayCode.SUCCESS);
				return YiWanPayCode.SUCCESS;
			} else {
				PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SUCCESS_WITHOUT_EXTRA);
				return "103";
			}
		} catch (SocketException e) {
			log.error("充值通讯异常", e);
			PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SOCKET_ERROR);
			return "103";
		} finally {
			chargeFacade.release(server, order);
		}
	}

	// h5915
	@RequestMapping("by/h5915")
	@ResponseBody
	public String h5915Charge(@RequestParam String uid,
							  @RequestParam String money,
							  @RequestParam String time,
							  @RequestParam String sid,
							  @RequestParam String orderid,
							  @RequestParam String ext,			// 角色id
							  @RequestParam String flag			// sign签名
	) {
		// Same flag signature as the other uid, money, time, sid, orderid, ext endpoints, and the
		// same shared helper, under its own operator.
		log.error("h5915请求参数 uid[{}] money[{}] time[{}] sid[{}] orderid[{}] ext[{}] flag[{}]", uid, money, time, sid, orderid, ext, flag);
		Server serverEntity = chargeFacade.getServer(OperatorConstant.H5_915, sid);
		if (serverEntity == null)
			return "-1";

		StringBuffer sb = new StringBuffer();
		// The signed text is uid, money, time, sid, orderid and ext joined, then the encryption
		// key.
		sb.append(uid).append(money).append(time).append(sid).append(orderid).append(ext).append(serverEntity.getEncryptionKey());

		try {
			String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
			if (!str.equalsIgnoreCase(flag))
				return WarmbBloodPayCode.INVAILD_SIGN;
		} catch (Exception e) {
			log.error("鉴别密匙是否正确出错", e);
			throw new RuntimeException(e);
		}

		Currency moneyType = Currency.getInstance("CNY");
		long userId = Long.valueOf(ext);
		int goodsId = 0;
		// money is truncated from a double before the table.
		int amount = Double.valueOf(money).intValue();
		if (amount == 10) {
			goodsId = 8438;
		} else if (amount == 20) {
			goodsId = 8439;
		} else if (amount == 50) {
			goodsId = 8440;
		} else if (amount == 100) {
			goodsId = 8441;
		} else if (amount == 200) {
			goodsId = 8442;
		} else if (amount == 500) {
			goodsId = 8443;
		} else if (amount == 1000) {
			goodsId = 8444;
		} else if (amount == 2000) {
			goodsId = 8445;
		} else if (amount == 28) {
			goodsId = 8446;
		} else if (amount == 1500) {
			goodsId = 8447;
		} else if (amount == 3000) {
			goodsId = 8448;
		} else {
			return WarmbBloodPayCode.ERROR_MOMEY;
		}

		// Shared helper for this signature format; gold is amount times 100.
		return warmblood(serverEntity, userId, moneyType, amount, amount * 100, goodsId, orderid);
	}

	@RequestMapping("by/papaios")
	@ResponseBody
	public String papaiosCharge(ServletRequest request) {
		// Same parameters, signing rule and helper as the other endpoint of this format, looked up
		// under its own operator; the log label is shared with it.
		log.error("啪啪请求参数[{}]", JsonUtil.toJson(request.getParameterMap()));
		Server serverEntity = chargeFacade.getServer(OperatorConstant.PAPA_IOS, request.getParameter("app_server"));
		if (serverEntity == null)
			return String.valueOf(PayCode.INVALID_SERVER);

		StringBuffer sb = new StringBuffer();
		TreeMap<String, String> map = new TreeMap<String, String>();
		for (Object key : request.getParameterMap().keySet()) {
			map.put(key.toString(), request.getParameter(key.toString()));
		}

		// Same pairCount rule as above: & goes between pairs but not after the last, because the
		// map size includes sign.
		int pairCount = 1;
		sb.append(map.get("app_key")).append(serverEntity.getEncryptionKey());
		for (String key : map.navigableKeySet()) {
			if (map.get(key) == null)
				continue;
			if (key.equals("sign"))
				continue;
			pairCount++;
			sb.append(key).append("=").append(map.get(key));
			if (pairCount < map.size())
				sb.append("&");
		}
		int goodsId = 0;
		// The amount is mapped before the signature check, so an untabled amount gets -3 whatever
		// the sign.
		int amount = Double.valueOf(request.getParameter("money_amount")).intValue();
		if (amount == 10) {
			goodsId = 8438;
		} else if (amount == 20) {
			goodsId = 8439;
		} else if (amount == 50) {
			goodsId = 8440;
		} else if (amount == 100) {
			goodsId = 8441;
		} else if (amount == 200) {
			goodsId = 8442;
		} else if (amount == 500) {
			goodsId = 8443;
		} else if (amount == 1000) {
			goodsId = 8444;
		} else if (amount == 2000) {
			goodsId = 8445;
		} else if (amount == 28) {
			goodsId = 8446;
		} else if (amount == 1500) {
			goodsId = 8447;
		} else if (amount == 3000) {
			goodsId = 8448;
		} else {
			return String.valueOf(-3);
		}

		try {
			String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
			if (!str.equalsIgnoreCase(request.getParameter("sign")))
				return String.valueOf(PayCode.INVAILD_SIGN);
		} catch (Exception e) {
			log.error("鉴别密匙是否正确出错", e);
			throw new RuntimeException(e);
		}

		Currency moneyType = Currency.getInstance("CNY");

		// gold is amount times 100 and the order id is pa_open_order_id.
		return papa(serverEntity, Long.valueOf(request.getParameter("app_extra1")), moneyType, amount, amount * 100, goodsId, request.getParameter("pa_open_order_id"));
	}

	/** 商品8438-8448对应的人民币金额 */
	private static final int[] GOODS_MONEY = {10, 20, 50, 100, 200, 500, 1000, 2000, 28, 1500, 3000};

	/**
	 * Generic path where operator and server come from the URL and userId is the player. The sign
	 * is compared against an MD5 over order plus the encryption key, and goodsId must lie in
	 * 8438..8448.
	 */
	@RequestMapping("{operator}/{server}/user/{userId}")
	@ResponseBody
	public String userCharge(@PathVariable String operator, @PathVariable String server, @PathVariable long userId,
			@RequestParam int goodsId, @RequestParam String order, @RequestParam String sign) {
		Server serverEntity = chargeFacade.getServer(operator, server);
		if (serverEntity == null) {
			return String.valueOf(PayCode.INVALID_SERVER);
		}
		// signMatches lower-cases both values, so the sign may be given in either case.
		if (!signMatches(CryptUtil.md5(order + serverEntity.getEncryptionKey()), sign)) {
			return String.valueOf(PayCode.INVAILD_SIGN);
		}
		// Range check before indexing; 8437 and 8449 are refused with -3.
		if (goodsId < 8438 || goodsId > 8448) {
			return String.valueOf(-3);
		}
		// The offset from 8438 indexes GOODS_MONEY: 8446 gives index 8, 28 yuan, and so 2800 gold.
		int money = GOODS_MONEY[goodsId - 8438];
		// Uses the shared charge helper, so replies are success or PayCode values.
		return charge(serverEntity, userId, Currency.getInstance("CNY"), money, money * 100, goodsId, order);
	}

}
