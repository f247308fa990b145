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
import com.gallaza.module.charge.result.H57K7KResult;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("pay")
public class PayController {
	private static final Logger log = LoggerFactory.getLogger(PayController.class);
	@Autowired
	private ChargeFacade chargeFacade;
	@Autowired
	private SocketManager clientManager;

	// h57k7k
	private String h57k7k(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order) {
		// 如果这笔份存在，进行重复订单通知
		if(chargeFacade.isExist(server, order)) {
			PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
			return JsonUtil.toJson(new H57K7KResult(4));
		}
		try {
			// 通知游戏服务器，充值本地生成的份
			Map<String,String> value = RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order, getSign(server, order));
			Result<UserInfo> result = JsonUtil.fromJson(clientManager.request(server, 10001, value), new TypeToken<Result<UserInfo>>(){});
            int resultCode = result.getCode();
            if (resultCode != 0 && resultCode != -8803) {
                // 充值失败
                if(log.isDebugEnabled())
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode, getChargeInfo(server, order, userId, money, gold, goodsId));
                switch (resultCode) {
                    case -8801:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, -4);
                        return JsonUtil.toJson(new H57K7KResult(2));
                    default:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, -10);
                        return JsonUtil.toJson(new H57K7KResult(2));
                }
            } else if (resultCode == -8803) {
                // 充值份重复
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
                return JsonUtil.toJson(new H57K7KResult(4));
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
					PayLogger.extraError(server, order, userId, extra.getId(), -100);
					extraResult = -100;
				}
				if(extraResult != 0)
					chargeLog.setStatus(ChargeLogStatus.PART);
				ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, extraResult);
				extraLogs.add(extraLog);
			}

			chargeFacade.save(chargeLog, extraLogs, statistics);
			if(chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
				PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, 0);
				return JsonUtil.toJson(new H57K7KResult(1));
			} else {
				PayLogger.chargeError(server, order, userId, money, gold, goodsId, 1);
				return JsonUtil.toJson(new H57K7KResult(1));
			}
		} catch (SocketException e) {
			String s = "充值通讯异常";
			log.error(s, e);
			PayLogger.chargeError(server, order, userId, money, gold, goodsId, -8);
			return JsonUtil.toJson(new H57K7KResult(8));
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
		log.error("yiwan请求参数 serverid[{}] custominfo[{}] openid[{}] ordernum[{}] status[{}] paytype[{}] amount[{}] errdesc[{}] paytime[{}] sign[{}]",
                          serverid, custominfo, openid, ordernum, status, paytype, amount, errdesc, paytime, sign);

		Server serverEntity = chargeFacade.getServer("yiwan", serverid);
		if(serverEntity == null)
			return "103";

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
				return "100";
		} catch (Exception e) {
			log.error("鉴别密匙是否正确出错", e);
			throw new RuntimeException(e);
		}

		Currency moneyType = Currency.getInstance("CNY");
		long userId = Long.valueOf(custominfo);
		int goodsId = 0;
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
			return "101";
		}

		return yiwan(serverEntity, userId, moneyType, amount / 100, amount, goodsId, ordernum);
	}

	private String yiwan(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order) {
		// 如果这笔份存在，进行重复订单通知
		if (chargeFacade.isExist(server, order)) {
			PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
			return "1";
		}

		try {
			// 通知游戏服务器，充值本地生成的份
			Map<String, String> value = RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order, getSign(server, order));
			Result<UserInfo> result = JsonUtil.fromJson(clientManager.request(server, 10001, value), new TypeToken<Result<UserInfo>>(){});
            int resultCode = result.getCode();
            if (resultCode != 0 && resultCode != -8803) {
                // 充值失败
                if (log.isDebugEnabled())
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode, getChargeInfo(server, order, userId, money, gold, goodsId));
                switch (resultCode) {
                    case -8801:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, -4);
                        return "103";
                    default:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, -10);
                        return "103";
                }
            } else if (resultCode == -8803) {
                // 充值份重复
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
                return "1";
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
					PayLogger.extraError(server, order, userId, extra.getId(), -100);
					extraResult = -100;
				}
				if (extraResult != 0)
					chargeLog.setStatus(ChargeLogStatus.PART);
				ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, extraResult);
				extraLogs.add(extraLog);
			}
			chargeFacade.save(chargeLog, extraLogs, statistics);
			if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
				PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, 0);
				return "1";
			} else {
				PayLogger.chargeError(server, order, userId, money, gold, goodsId, 1);
				return "103";
			}
		} catch (SocketException e) {
			String s = "充值通讯异常";
			log.error(s, e);
			PayLogger.chargeError(server, order, userId, money, gold, goodsId, -8);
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
		log.error("h5915请求参数 uid[{}] money[{}] time[{}] sid[{}] orderid[{}] ext[{}] flag[{}]", uid, money, time, sid, orderid, ext, flag);
		Server serverEntity = chargeFacade.getServer("h5915", sid);
		if (serverEntity == null)
			return "-1";

		StringBuffer sb = new StringBuffer();
		sb.append(uid).append(money).append(time).append(sid).append(orderid).append(ext).append(serverEntity.getEncryptionKey());

		try {
			String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
			if (!str.equalsIgnoreCase(flag))
				return "3";
		} catch (Exception e) {
			log.error("鉴别密匙是否正确出错", e);
			throw new RuntimeException(e);
		}

		Currency moneyType = Currency.getInstance("CNY");
		long userId = Long.valueOf(ext);
		int goodsId = 0;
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
			return "5";
		}

		return warmblood(serverEntity, userId, moneyType, amount, amount * 100, goodsId, orderid);
	}

	@RequestMapping("by/papaios")
	@ResponseBody
	public String papaiosCharge(ServletRequest request) {
		log.error("啪啪请求参数[{}]", JsonUtil.toJson(request.getParameterMap()));
		Server serverEntity = chargeFacade.getServer("papaios", request.getParameter("app_server"));
		if (serverEntity == null)
			return String.valueOf(-2);

		StringBuffer sb = new StringBuffer();
		TreeMap<String, String> map = new TreeMap<String, String>();
		for (Object key : request.getParameterMap().keySet()) {
			map.put(key.toString(), request.getParameter(key.toString()));
		}

		int amont = 1;
		sb.append(map.get("app_key")).append(serverEntity.getEncryptionKey());
		for (String key : map.navigableKeySet()) {
			if (map.get(key) == null)
				continue;
			amont++;
			if (key.equals("sign"))
				continue;
			sb.append(key).append("=").append(map.get(key));
			if (amont < map.size())
				sb.append("&");
		}
		int goodsId = 0;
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
				return String.valueOf(-3);
		} catch (Exception e) {
			log.error("鉴别密匙是否正确出错", e);
			throw new RuntimeException(e);
		}

		Currency moneyType = Currency.getInstance("CNY");

		return papa(serverEntity, Long.valueOf(request.getParameter("app_extra1")), moneyType, amount, amount * 100, goodsId, request.getParameter("pa_open_order_id"));
	}
}
