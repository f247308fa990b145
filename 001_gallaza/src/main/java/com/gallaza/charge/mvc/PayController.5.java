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
import com.gallaza.module.charge.result.JunHaiResult;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 渠道充值，默认都是人民币充值
 */
@Controller
@RequestMapping("pay")
public class PayController {

	private static final Logger log = LoggerFactory.getLogger(PayController.class);

	@Autowired
	private ChargeFacade chargeFacade;
	@Autowired
	private SocketManager clientManager;

	private static boolean signMatches(String expected, String actual) {
		if (expected == null || actual == null) {
			return false;
		}
		// Signatures are compared case-insensitively because the channel may send the hex digest
		// in either case. A constant-time byte comparison is used so the time taken does not
		// depend on where the strings first differ. A null on either side never matches.
		return MessageDigest.isEqual(expected.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8),
				actual.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Delivers one paid order to the game server and records the result. It returns "ok" only when
	 * the charge log ends COMPLETE, and returns a numeric code as a string otherwise.
	 */
	private String papa(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order) {
		// An order already known to the facade is rejected with -5 before any call to the game
		// server, so a repeated callback for the same order is not delivered twice.
		if (chargeFacade.isExist(server, order)) {
			PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
			return String.valueOf(-5);
		}
		try {
			Map<String, String> params = RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order,
					getSign(server, order));
			Result<UserInfo> result = JsonUtil.fromJson(clientManager.request(server, 10001, params),
					new TypeToken<Result<UserInfo>>() {
					});
			int code = result.getCode();
			// Any game-server code other than 0 or -8803 is a failure. -8801 is logged as -4;
			// every other code is logged as -10, but both return -4 to the caller.
			if (!(code == 0 || code == -8803)) {
				if (log.isDebugEnabled()) {
					log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", code, getChargeInfo(server, order, userId, money, gold,
							goodsId));
				}
				switch (code) {
				case -8801:
					PayLogger.chargeError(server, order, userId, money, gold, goodsId, -4);
					return String.valueOf(-4);
				default:
					PayLogger.chargeError(server, order, userId, money, gold, goodsId, -10);
					return String.valueOf(-4);
				}
			}
			// -8803 is treated like a duplicate order and answered with -5, the same as the
			// isExist check above.
			if (code == -8803) {
				PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
				return String.valueOf(-5);
			}
			ChargeLog chargeLog = ChargeLog.valueOf(server, order, userId, currency, money, gold, goodsId,
					result.getContent(), "");
			Set<ExtraLog> extraLogs = new HashSet<ExtraLog>();
			// This collection is always empty, so the loop below never runs. The charge log keeps
			// its initial status and extraLogs stays empty.
			Collection<Extra> extras = Collections.emptySet();
			Statistics statistics = chargeFacade.getStatistics(chargeLog, extras);
			for (Extra extra : extras) {
				if (!extra.match(statistics)) {
					continue;
				}
				Integer gainGold;
				try {
					gainGold = giveExtra(server, userId, extra);
					PayLogger.extraSuccess(server, order, userId, extra.getId(), gainGold);
				} catch (SocketException e) {
					log.error("赠送额外充值收益时有通讯异常", e);
					PayLogger.extraError(server, order, userId, extra.getId(), -100);
					// A communication failure while granting an extra is recorded as -100 and does
					// not abort the charge. Any non-zero gain marks the whole log PART.
					gainGold = -100;
				}
				if (gainGold != 0) {
					chargeLog.setStatus(ChargeLogStatus.PART);
				}
				ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, gainGold);
				extraLogs.add(extraLog);
			}
			chargeFacade.save(chargeLog, extraLogs, statistics);
			// A saved log that is not COMPLETE is still answered with 1, not "ok", so the caller
			// can tell the difference.
			if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
				PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, 0);
				return "ok";
			} else {
				PayLogger.chargeError(server, order, userId, money, gold, goodsId, 1);
				return String.valueOf(1);
			}
		} catch (SocketException e) {
			final String errorText = "充值通讯异常";
			log.error(errorText, e);
			PayLogger.chargeError(server, order, userId, money, gold, goodsId, -8);
			return String.valueOf(-8);
		} finally {
			// Runs on every exit after the isExist check, including the early returns and the
			// exception path, so the order is released whatever the outcome.
			chargeFacade.release(server, order);
		}
	}

	@RequestMapping("by/junhai")
	@ResponseBody
	public String junhaiCharge(ServletRequest request) {

		log.error("君海 请求参数[{}]", JsonUtil.toJson(request.getParameterMap()));

		// server_id is looked up under the "junhai" channel. An unknown server is answered with -2
		// before any signature work.
		Server server = chargeFacade.getServer("junhai", request.getParameter("server_id"));
		if (server == null) {
			return JsonUtil.toJson(new JunHaiResult(-2));
		}

		StringBuffer sb = new StringBuffer();

		// The TreeMap sorts the parameter names, which fixes the order of the string that gets
		// signed. The secret is added as an ordinary "app_secret" entry, so it sorts in among the
		// other keys rather than being appended at the end.
		TreeMap<String, String> sortMap = new TreeMap<String, String>();
		for (Object key : request.getParameterMap().keySet()) {
			sortMap.put(key.toString(), request.getParameter(key.toString()));
		}
		// 手动把秘钥放入集合中
		sortMap.put("app_secret", server.getEncryptionKey());

		for (String key : sortMap.navigableKeySet()) {
			// Null values and the sign itself are left out. Empty values are kept here, unlike the
			// other two channels.
			if (sortMap.get(key) == null || key.equals("sign")) {
				continue;
			}
			sb.append(key).append("=").append(sortMap.get(key)).append("&");
		}

		// Drops the trailing "&". If the builder were empty this would throw, but app_secret is
		// always present.
		String md5 = sb.substring(0, sb.length() - 1);

		try {

			// The signed form is k1=v1&k2=v2..., hashed with MD5 over UTF-8 bytes and hex-encoded.
			String signOrder = CryptUtil.byte2hex(CryptUtil.md5(md5.getBytes(StandardCharsets.UTF_8)));
			if (!signMatches(signOrder, request.getParameter("sign"))) {
				return JsonUtil.toJson(new JunHaiResult(-3));
			}
		} catch (Exception e) {
			log.error("鉴别密匙是否正确出错", e);
			throw new RuntimeException(e);
		}
		int goodsId = 0;
		// total_fee is in fen, and each amount maps to one product tier. For example, total_fee
		// 1000 gives goodsId 8438, money 10 and gold 1000. An amount with no tier is answered with
		// -3. A non-numeric value throws NumberFormatException.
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

			return JsonUtil.toJson(new JunHaiResult(-3));
		}

		Currency currency = Currency.getInstance("CNY");
		return junhai(server, Long.valueOf(request.getParameter("app_role_id")), currency, total_fee / 100, total_fee,
				goodsId, request.getParameter("jh_order_id"));
	}

	/**
	 * Same flow as papa, except every outcome is wrapped in a JSON JunHaiResult. Both COMPLETE and
	 * partial results answer 1.
	 */
	private String junhai(Server server, long userId, Currency currency, int money, int gold, int goodsId,
			String order) {
		if (chargeFacade.isExist(server, order)) {
			PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
			return JsonUtil.toJson(new JunHaiResult(-5));
		}
		try {
			Map<String, String> params = RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order,
					getSign(server, order));
			Result<UserInfo> result = JsonUtil.fromJson(clientManager.request(server, 10001, params),
					new TypeToken<Result<UserInfo>>() {
					});
			int code = result.getCode();
			if (!(code == 0 || code == -8803)) {
				if (log.isDebugEnabled()) {
					log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", code, getChargeInfo(server, order, userId, money, gold,
							goodsId));
				}
				switch (code) {
				case -8801:
					PayLogger.chargeError(server, order, userId, money, gold, goodsId, -4);
					return JsonUtil.toJson(new JunHaiResult(-4));
				default:
					PayLogger.chargeError(server, order, userId, money, gold, goodsId, -10);
					return JsonUtil.toJson(new JunHaiResult(-4));
				}
			}
			if (code == -8803) {
				PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
				return JsonUtil.toJson(new JunHaiResult(-5));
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
				Integer gainGold;
				try {
					gainGold = giveExtra(server, userId, extra);
					PayLogger.extraSuccess(server, order, userId, extra.getId(), gainGold);
				} catch (SocketException e) {
					log.error("赠送额外充值收益时有通讯异常", e);
					PayLogger.extraError(server, order, userId, extra.getId(), -100);
					gainGold = -100;
				}
				if (gainGold != 0) {
					chargeLog.setStatus(ChargeLogStatus.PART);
				}
				ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, gainGold);
				extraLogs.add(extraLog);
			}
			chargeFacade.save(chargeLog, extraLogs, statistics);
			if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
				PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, 0);
				return JsonUtil.toJson(new JunHaiResult(1));
			} else {
				PayLogger.chargeError(server, order, userId, money, gold, goodsId, 1);
				return JsonUtil.toJson(new JunHaiResult(1));
			}
		} catch (SocketException e) {
			final String errorText = "充值通讯异常";
			log.error(errorText, e);
			PayLogger.chargeError(server, order, userId, money, gold, goodsId, -8);
			return JsonUtil.toJson(new JunHaiResult(-8));
		} finally {
			chargeFacade.release(server, order);
		}
	}

	@RequestMapping("by/aiweiyou")
	@ResponseBody
	public String aiweiyouCharge(ServletRequest request) {
		log.error("爱微游请求参数[{}]", JsonUtil.toJson(request.getParameterMap()));
		// userdata must be "serverId.playerId". Without a dot, strs[1] throws
		// ArrayIndexOutOfBoundsException.
		String[] strs = request.getParameter("userdata").split("\\.");
		String serverId = strs[0];
		String playerId = strs[1];

		Server server = chargeFacade.getServer("aiweiyou", serverId);

		if (server == null) {
			return String.valueOf(-2);
		}

		StringBuffer sb = new StringBuffer();

		TreeMap<String, String> sortMap = new TreeMap<String, String>();
		for (Object key : request.getParameterMap().keySet()) {
			sortMap.put(key.toString(), request.getParameter(key.toString()));
		}

		for (String key : sortMap.navigableKeySet()) {
			// Empty values are skipped as well as nulls and sign. The secret is then appended last
			// as "key=...", with no sorting.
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
				return String.valueOf(-3);
			}
		} catch (Exception e) {
			log.error("鉴别密匙是否正确出错", e);
			throw new RuntimeException(e);
		}

		int product_id = Integer.valueOf(request.getParameter("product_id"));
		// rmb may arrive with a fraction and is truncated to whole yuan, so "10.00" becomes 10.
		// Both product_id and rmb must match the same tier; otherwise the request is answered with
		// -3.
		int rmb = Double.valueOf(request.getParameter("rmb")).intValue();
		int goodsId = 0;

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
		// gold is rmb * 100, so rmb 10 gives 1000, the same as the junhai tier for goodsId 8438.
		// The channel argument is empty for this route.
		return unicorn(server, Long.valueOf(playerId), currency, rmb, rmb * 100, goodsId,
				request.getParameter("trans_id"), "");
	}

	// 独角兽
	@RequestMapping("by/unicorn")
	@ResponseBody
	public String unicornCharge(ServletRequest request) {
		log.error("独角兽请求参数[{}]", JsonUtil.toJson(request.getParameterMap()));
		String[] param = request.getParameter("userdata").split("\\.");
		String serverId = param[0];
		String playerId = param[1];
		String channel = request.getParameter("channel");
		Server server = null;

		// The channel parameter chooses which channel's server table is used. Any value other than
		// wanba, yyb or qqbrowser falls back to "unicorn". A missing channel parameter throws
		// NullPointerException.
		if (channel.equalsIgnoreCase("wanba")) {
			
			server = chargeFacade.getServer("wanba", serverId);
		} else if (channel.equalsIgnoreCase("yyb")) {
			
			server = chargeFacade.getServer("yyb", serverId);
		} else if (channel.equalsIgnoreCase("qqbrowser")) {
			
			server = chargeFacade.getServer("qqbrowser", serverId);
		} else {
			
			server = chargeFacade.getServer("unicorn", serverId);
		}

		if (server == null) {
			return String.valueOf(-2);
		}
		StringBuffer sb = new StringBuffer();

		TreeMap<String, String> sortMap = new TreeMap<String, String>();
		for (Object key : request.getParameterMap().keySet()) {
			sortMap.put(key.toString(), request.getParameter(key.toString()));
		}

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
				return String.valueOf(-3);
			}
		} catch (Exception e) {
			log.error("鉴别密匙是否正确出错", e);
			throw new RuntimeException(e);
		}

		// The ware id is read from "wareid". Each tier accepts three different ware ids, but all
		// of them map to the same goodsId and require the same rmb.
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
		// The raw channel parameter is passed on so the downstream handler can tell the
		// sub-channels apart.
		return unicorn(server, Long.valueOf(playerId), currency, rmb, rmb * 100, goodsId,
				request.getParameter("trans_id"), request.getParameter("channel"));
	}
}
