/*
 * Handles the payment platform's GET charge callbacks on two paths, callback and callback_v3,
 * which differ only in how the request signature is verified. After the signature passes, the
 * token gives the target server, order id and user, and an order the charge facade already reports
 * as existing is answered with success without charging again. The payitem string is parsed into
 * item counts and priced into gold through the injected payitems table. That gold is sent to the
 * game server over the socket manager, while getRmb derives the paid amount for the logs. On a
 * successful or duplicate reply a ChargeLog is built, each matching extra reward is granted
 * through giveExtra, and the log, extra logs and statistics are saved together.
 */
package com.gallaza.charge.mvc.tencent;

import com.google.gson.reflect.TypeToken;
import com.gallaza.charge.constant.PayCode;
import com.gallaza.charge.entity.ChargeLog;
import com.gallaza.charge.entity.Extra;
import com.gallaza.charge.entity.ExtraLog;
import com.gallaza.charge.entity.Server;
import com.gallaza.charge.entity.Statistics;
import com.gallaza.charge.entity.type.ChargeLogStatus;
import com.gallaza.charge.facade.ChargeFacade;
import com.gallaza.charge.facade.TokenFacade;
import com.gallaza.charge.log.PayLogger;
import com.gallaza.charge.model.Token;
import com.gallaza.charge.socket.SocketException;
import com.gallaza.charge.socket.SocketManager;
import com.gallaza.charge.util.CryptUtil;
import com.gallaza.charge.util.JsonUtil;
import com.gallaza.module.charge.Result;
import com.gallaza.module.charge.constant.CallbackCode;
import com.gallaza.module.charge.constant.ResultCode;
import com.gallaza.module.charge.helper.RequestHelper;
import com.gallaza.module.charge.model.UserInfo;
import com.gallaza.module.charge.socket.ChargeCmd;

import java.net.URLEncoder;
import java.util.Collection;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("tencent")
@Controller
public class CallbackController {

	private static final Logger logger = LoggerFactory.getLogger(CallbackController.class);

	@Autowired
	private ChargeFacade chargeFacade;

	@Autowired
	private TokenFacade tokenFacade;

	@Autowired
	private SocketManager clientManager;

	/**
	 * Maps each item identifier from payitem to its gold per unit, stored as a decimal string and
	 * parsed with Integer.parseInt at use, so a non-numeric entry throws NumberFormatException
	 * during a callback.
	 */
	@Autowired
	@Qualifier("payitems")
	private HashMap<String, String> payitems;

	/**
	 * Shared secret for both signature checks: it is appended to the MD5 input in isValidSign and,
	 * followed by '&', used as the HMAC key in isValidSign_v3.
	 */
	@Autowired
	@Qualifier("appkey")
	private String appkey;

	/**
	 * Answers INVAILD_PARAM for a bad signature or bad item data, TOKEN_NOT_FOUND for an unknown
	 * token, and BUSY for socket failures or game server errors. An unknown user gets 1, and
	 * anything else gets SUCCESS. Only SocketException is caught; parsing exceptions leave the
	 * method after the finally block runs.
	 */
	@RequestMapping(value = "callback", method = RequestMethod.GET)
	@ResponseBody
	public CallbackRet callback(@RequestParam String openid, @RequestParam String appid, @RequestParam String ts,
			@RequestParam String payitem, @RequestParam String amt, @RequestParam String token, @RequestParam(required = false) String billno,
			@RequestParam String sig, @RequestParam(value = "payamt_coins", required = false) String payamt_coins,
			@RequestParam(value = "pubacct_payamt_coins", required = false) String pubacct_payamt_coins) {
		if (!isValidSign(sig, openid, appid, ts, payitem, amt, token, billno)) {
			return CallbackRet.valueOf(CallbackCode.INVAILD_PARAM, "签名检查失败");
		}

		Token tokenInfo = tokenFacade.get(token);
		if (tokenInfo == null) {
			return CallbackRet.valueOf(CallbackCode.TOKEN_NOT_FOUND, "TOKEN不存在");
		}

		Server server = tokenInfo.getServer();
		String order = tokenInfo.getId();
		long userId = tokenInfo.getTarget();

		// This check and the earlier rejections sit before the try block, so these paths return
		// without calling release.
		if (chargeFacade.isExist(server, order)) {
			return CallbackRet.valueOf(CallbackCode.SUCCESS);
		}

		try {
			// Keys are item identifiers and values are the counts taken from each entry's third
			// field.
			Map<String, Integer> items = getItemsMap(payitem);
			if (items.isEmpty()) {
				return CallbackRet.valueOf(CallbackCode.INVAILD_PARAM, "购买物品信息为空");
			}

			int gold = 0;
			for (Map.Entry<String, Integer> entry : items.entrySet()) {
				String key = entry.getKey();
				Integer value = entry.getValue();
				if (!payitems.containsKey(key)) {
					return CallbackRet.valueOf(CallbackCode.INVAILD_PARAM, "标识为[" + key + "]的物品不存在");
				}
				if (value == null || value <= 0) {
					return CallbackRet.valueOf(CallbackCode.INVAILD_PARAM, "购买物品数量[" + value + "]非法");
				}

				// Example: if payitems maps the item to "100" and the count is 3, this adds 300 to
				// gold, summed as int.
				gold += Integer.parseInt(payitems.get(key)) * value;
			}

			// money goes only into the error logs and ChargeLog; the game server request carries
			// gold, not money.
			int money = getRmb(amt, payamt_coins, pubacct_payamt_coins);
			// goodsId is passed to the game server and the logs as 0, and content is stored in
			// ChargeLog as an empty string.
			int goodsId = 0;
			String content = "";

			Map<String, String> value = RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order, null);
			Result<UserInfo> result = JsonUtil.fromJson(clientManager.request(server, ChargeCmd.CHARGE_TO_USER, value),
					new TypeToken<Result<UserInfo>>() {
					});

			int resultCode = result.getCode();
			// CHARGE_DUPLICATE is handled like SUCCESS, so an order the game server already
			// applied is still logged and checked for extras.
			if (resultCode != ResultCode.SUCCESS && resultCode != ResultCode.CHARGE_DUPLICATE) {
				if (logger.isDebugEnabled()) {
					logger.debug("充值失败，游戏服务器返回状态码[{}]", resultCode);
				}
				switch (resultCode) {
				case ResultCode.USER_NOT_FOUND:
					PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.USER_NOT_FOUND);
					// Answers with the literal code 1 rather than a CallbackCode constant.
					return CallbackRet.valueOf(1, "充值目标不存在");
				default:
					PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SERVER_ERROR);
					return CallbackRet.valueOf(CallbackCode.BUSY, "游戏服务器内部错误[" + resultCode + "]");
				}
			}

			// The amount is recorded in CNY, and result.getContent() is the user info returned by
			// the game server.
			ChargeLog chargeLog = ChargeLog.valueOf(server, order, userId, Currency.getInstance("CNY"), money, gold, goodsId, result.getContent(), content);
			Set<ExtraLog> extraLogs = new HashSet<ExtraLog>();

			Collection<Extra> extras = chargeFacade.getVaildExtras(server);
			// Statistics are derived from the new log before any extra is granted, so every extra
			// is matched against the same figures.
			Statistics statistics = chargeFacade.getStatistics(chargeLog, extras);
			for (Extra extra : extras) {
				if (extra.match(statistics)) {
					Integer extraResult;
					try {
						// A SocketException from one extra is recorded as SERVER_NOT_ANSWER and
						// the loop goes on to the next extra instead of failing the charge.
						extraResult = giveExtra(server, userId, extra);
						PayLogger.extraSuccess(server, order, userId, extra.getId(), extraResult);
					} catch (SocketException e) {
						logger.error("赠送额外充值收益时有通讯异常", e);
						PayLogger.extraError(server, order, userId, extra.getId(), PayCode.SERVER_NOT_ANSWER);
						extraResult = PayCode.SERVER_NOT_ANSWER;
					}
					// Any non-zero extra result, including SERVER_NOT_ANSWER, marks the whole
					// charge log as PART.
					if (extraResult != 0) {
						chargeLog.setStatus(ChargeLogStatus.PART);
					}

					ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, extraResult);
					extraLogs.add(extraLog);
				}
			}

			// Saved only after every extra has been attempted, so the extra logs and the final
			// status go in with the charge log.
			chargeFacade.save(chargeLog, extraLogs, statistics);

			return CallbackRet.valueOf(CallbackCode.SUCCESS);
		} catch (SocketException e) {
			return CallbackRet.valueOf(CallbackCode.BUSY, "通信异常");
		} finally {
			chargeFacade.release(server, order);
		}
	}

	/**
	 * Same flow and return codes as callback; only the signature check differs, and version,
	 * zoneid and providetype are also required.
	 */
	@RequestMapping(value = "callback_v3", method = RequestMethod.GET)
	@ResponseBody
	public CallbackRet callback_v3(@RequestParam String openid, @RequestParam String appid, @RequestParam String ts,
			@RequestParam String payitem, @RequestParam String amt, @RequestParam String token,
			@RequestParam(required = false) String billno, @RequestParam String version,
			@RequestParam String zoneid, @RequestParam String providetype,
			@RequestParam(value = "payamt_coins", required = false) String payamt_coins,
			@RequestParam(value = "pubacct_payamt_coins", required = false) String pubacct_payamt_coins,
			@RequestParam String sig) {
		// Unlike callback, payamt_coins and pubacct_payamt_coins are part of the signed data here.
		if (!isValidSign_v3(sig, openid, appid, ts, payitem, amt, token, billno, version, zoneid, providetype, payamt_coins, pubacct_payamt_coins)) {
			return CallbackRet.valueOf(CallbackCode.INVAILD_PARAM, "签名检查失败");
		}

		Token tokenInfo = tokenFacade.get(token);
		if (tokenInfo == null) {
			return CallbackRet.valueOf(CallbackCode.TOKEN_NOT_FOUND, "TOKEN不存在");
		}

		Server server = tokenInfo.getServer();
		String order = tokenInfo.getId();
		long userId = tokenInfo.getTarget();

		if (chargeFacade.isExist(server, order)) {
			return CallbackRet.valueOf(CallbackCode.SUCCESS);
		}

		try {
			Map<String, Integer> items = getItemsMap(payitem);
			if (items.isEmpty()) {
				return CallbackRet.valueOf(CallbackCode.INVAILD_PARAM, "购买物品信息为空");
			}

			int gold = 0;
			for (Map.Entry<String, Integer> entry : items.entrySet()) {
				String key = entry.getKey();
				Integer value = entry.getValue();
				if (!payitems.containsKey(key)) {
					return CallbackRet.valueOf(CallbackCode.INVAILD_PARAM, "标识为[" + key + "]的物品不存在");
				}
				if (value == null || value <= 0) {
					return CallbackRet.valueOf(CallbackCode.INVAILD_PARAM, "购买物品数量[" + value + "]非法");
				}

				gold += Integer.parseInt(payitems.get(key)) * value;
			}

			int money = getRmb(amt, payamt_coins, pubacct_payamt_coins);
			int goodsId = 0;
			String content = "";

			Map<String, String> value = RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order, null);
			Result<UserInfo> result = JsonUtil.fromJson(clientManager.request(server, ChargeCmd.CHARGE_TO_USER, value),
					new TypeToken<Result<UserInfo>>() {
			});

			int resultCode = result.getCode();
			if (resultCode != ResultCode.SUCCESS && resultCode != ResultCode.CHARGE_DUPLICATE) {
				if (logger.isDebugEnabled()) {
					logger.debug("充值失败，游戏服务器返回状态码[{}]", resultCode);
				}
				switch (resultCode) {
				case ResultCode.USER_NOT_FOUND:
					PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.USER_NOT_FOUND);
					return CallbackRet.valueOf(1, "充值目标不存在");
				default:
					PayLogger.chargeError(server, order, userId, money, gold, goodsId, PayCode.SERVER_ERROR);
					return CallbackRet.valueOf(CallbackCode.BUSY, "游戏服务器内部错误[" + resultCode + "]");
				}
			}

			ChargeLog chargeLog = ChargeLog.valueOf(server, order, userId, Currency.getInstance("CNY"), money, gold, goodsId, result.getContent(), content);
			Set<ExtraLog> extraLogs = new HashSet<ExtraLog>();

			Collection<Extra> extras = chargeFacade.getVaildExtras(server);
			Statistics statistics = chargeFacade.getStatistics(chargeLog, extras);
			for (Extra extra : extras) {
				if (extra.match(statistics)) {
					Integer extraResult;
					try {
						extraResult = giveExtra(server, userId, extra);
						PayLogger.extraSuccess(server, order, userId, extra.getId(), extraResult);
					} catch (SocketException e) {
						logger.error("赠送额外充值收益时有通讯异常", e);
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

			return CallbackRet.valueOf(CallbackCode.SUCCESS);
		} catch (SocketException e) {
			return CallbackRet.valueOf(CallbackCode.BUSY, "通信异常");
		} finally {
			chargeFacade.release(server, order);
		}
	}

	/**
	 * Sends the extra's name and content to the game server as a present and returns the Integer
	 * content of its Result; callers treat any non-zero value as a partial charge.
	 */
	private Integer giveExtra(Server server, long userId, Extra extra) throws SocketException {
		Map<String, String> value = RequestHelper.toGivePresent(server.getServer(), userId, extra.getName(), extra.getContent());

		return JsonUtil.fromJson(clientManager.request(server, ChargeCmd.GIVE_PRESENT_TO_USER, value), new TypeToken<Result<Integer>>() {
		}).getContent();
	}

	/**
	 * Adds amt to ten times each coin field. Blank or unparsable coin values count as 0, while a
	 * non-numeric amt throws NumberFormatException. Example: amt "100", payamt_coins "5" and a
	 * blank pubacct_payamt_coins give 100 + 50 + 0 = 150.
	 */
	private int getRmb(String amt, String payamt_coins, String pubacct_payamt_coins) {
		int amt_val = Integer.parseInt(amt);
		int payamt_coins_val = 0;
		int pubacct_payamt_coins_val = 0;
		if (!StringUtils.isBlank(payamt_coins)) {
			try {
				payamt_coins_val = Integer.parseInt(payamt_coins);
			} catch (Exception e) {
			}
		}
		if (!StringUtils.isBlank(pubacct_payamt_coins)) {
			try {
				pubacct_payamt_coins_val = Integer.parseInt(pubacct_payamt_coins);
			} catch (Exception e) {
			}
		}

		return amt_val + payamt_coins_val * 10 + pubacct_payamt_coins_val * 10;
	}

	/**
	 * Splits payitem on ';' into entries and each entry on '*', keeping the first part as key and
	 * the third as count. Example: "a*10*2;b*5*1" gives {a=2, b=1}. A repeated identifier keeps
	 * its last count, and an entry with fewer than three parts throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private Map<String, Integer> getItemsMap(String payitem) {
		Map<String, Integer> result = new HashMap<>();

		for (String s : StringUtils.split(payitem, ';')) {
			String[] array = s.split("[*]");
			result.put(array[0], Integer.valueOf(array[2]));
		}
		return result;
	}

	/**
	 * Appends each parameter name followed by its value in alphabetical name order, then appkey,
	 * and compares the MD5 of that string with sig ignoring case. A null billno is appended as the
	 * text "null".
	 */
	protected boolean isValidSign(String sig, String openid, String appid, String ts, String payitem, String amt, String token, String billno) {
		StringBuilder builder = new StringBuilder();
		builder.append("amt").append(amt);
		builder.append("appid").append(appid);
		builder.append("billno").append(billno);
		builder.append("openid").append(openid);
		builder.append("payitem").append(payitem);
		builder.append("token").append(token);
		builder.append("ts").append(ts);
		builder.append(appkey);

		try {
			String enc = CryptUtil.md5(builder.toString());
			return enc.equalsIgnoreCase(sig);
		} catch (Exception e) {
			// Any hashing failure counts as a signature mismatch.
			logger.error("鉴别密匙是否正确出错", e);
			return false;
		}
	}

	/**
	 * Builds GET, the path and the name=value pairs joined by '&' in alphabetical name order. The
	 * whole string is URL-encoded as UTF-8 and signed with HMAC-SHA1 keyed by appkey plus '&', and
	 * the Base64 digest is compared with sig ignoring case.
	 */
	protected boolean isValidSign_v3(String sig, String openid, String appid, String ts,
			String payitem, String amt, String token, String billno, String version, String zoneid, String providetype,
			String payamt_coins, String pubacct_payamt_coins) {
		StringBuilder builder = new StringBuilder();
		builder.append("GET").append("tencent/callback").append("&");
		builder.append("amt").append("=").append(amt).append("&");
		builder.append("appid").append("=").append(appid).append("&");
		builder.append("billno").append("=").append(billno).append("&");
		builder.append("openid").append("=").append(openid).append("&");
		builder.append("payamt_coins").append("=").append(payamt_coins).append("&");
		builder.append("payitem").append("=").append(payitem).append("&");

		// providetype and pubacct_payamt_coins are signed only when non-null, while a null
		// payamt_coins or billno is written as "null".
		if (providetype != null) {
			builder.append("providetype").append("=").append(providetype).append("&");
		}
		if (pubacct_payamt_coins != null) {
			builder.append("pubacct_payamt_coins").append("=").append(pubacct_payamt_coins).append("&");
		}
		builder.append("token").append("=").append(token).append("&");
		builder.append("ts").append("=").append(ts).append("&");
		builder.append("version").append("=").append(version).append("&");
		builder.append("zoneid").append("=").append(zoneid);

		try {
			String src = URLEncoder.encode(builder.toString(), "utf-8");
			Mac mac = Mac.getInstance("HmacSHA1");
			// Key and message bytes come from getBytes(), so they use the platform default
			// charset.
			SecretKeySpec secret = new SecretKeySpec(new StringBuilder(String.valueOf(appkey)).append("&").toString().getBytes(), "HmacSHA1");
			mac.init(secret);
			byte[] digest = mac.doFinal(src.getBytes());
			String enc = new String(new Base64().encode(digest));
			return enc.equalsIgnoreCase(sig);
		} catch (Exception e) {
			// Any failure while signing counts as a mismatch, so the callback is rejected with
			// INVAILD_PARAM.
			logger.error("鉴别密匙是否正确出错", e);
			return false;
		}
	}
}
