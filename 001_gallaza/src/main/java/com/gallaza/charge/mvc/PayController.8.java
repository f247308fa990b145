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
import com.gallaza.module.charge.result.QuReResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 充值相关的控制器
 */
@Controller
@RequestMapping("pay")
public class PayController {

    private static final Logger log = LoggerFactory.getLogger(PayController.class);
    @Autowired
    private ChargeFacade chargeFacade;
    @Autowired
    private SocketManager clientManager;

    @RequestMapping("by/h507073")
    @ResponseBody
    public String h507073Charge(ServletRequest request) {
    	StringBuffer body = new StringBuffer();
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
    	Map<String,String> parametMap = JsonUtil.fromJson(body.toString(), new TypeToken<Map<String,String>>(){});
    	String[] param = parametMap.get("ExtInfo").split("\\.");
    	String serverId = param[0];
    	String playerId = param[1];
    	Server serverEntity = chargeFacade.getServer("h507073", serverId);//后台记录的区服id
    	if(serverEntity == null) {
    		return String.valueOf(-2); // 找不到区服
    	}
    	//验证签名
    	StringBuffer sb = new StringBuffer();
    	//AppId+Uid+OrderId+PlatOrderId+OrderMoney+OrderStatus+Timestamp+AppSecret
    	sb.append(parametMap.get("AppId")).append(parametMap.get("Uid")).append(parametMap.get("OrderId")).append(parametMap.get("PlatOrderId"));
    	sb.append(parametMap.get("OrderMoney")).append(parametMap.get("OrderStatus")).append(parametMap.get("Timestamp"));
    	sb.append(serverEntity.getEncryptionKey());
    	try {
			String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
			if (!str.equalsIgnoreCase(parametMap.get("Sign"))) {
				return String.valueOf(-3); // 签名错误
			}
		} catch (Exception e) {
			log.error("鉴别密匙是否正确出错", e);
			throw new RuntimeException(e);
		}
    	//计算金币数量
    	int rmb = Integer.valueOf(parametMap.get("OrderMoney"))/100;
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
		return h507073(serverEntity, Long.valueOf(playerId), moneyType, rmb, rmb*100, goodsId, parametMap.get("PlatOrderId"));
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
			PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
			return String.valueOf("ok");
		}
    	try {
			Map<String, String> value = RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order, getSign(server, order));
			// 通信充值
			Result<UserInfo> result = JsonUtil.fromJson(clientManager.request(server, 0x2711, value), new TypeToken<Result<UserInfo>>() {
			});
			// 结果码判断
			int resultCode = result.getCode();
			if (resultCode == 0 || resultCode == -8803) {
				switch (resultCode) {
				case 0:
					break;
				case -8803:
					// 幂等性处理，订单已存在
					PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
					return "ok";
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode, getChargeInfo(server, order, userId, money, gold, goodsId));
				}
				switch (resultCode) {
				case -8801:
					PayLogger.chargeError(server, order, userId, money, gold, goodsId, -4);
					return String.valueOf(-4);
				default:
					PayLogger.chargeError(server, order, userId, money, gold, goodsId, -10);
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
					PayLogger.extraError(server, order, userId, extra.getId(), -100);
					extraResult = -100;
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
				PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, 0);
				return "ok";
			} else {
				PayLogger.chargeError(server, order, userId, money, gold, goodsId, 1);
				return String.valueOf(-7); // 处理失败/出现异常/服务器无响应
			}
		} catch (SocketException e) {
			String s = "充值通讯异常";
			log.error(s, e);
			PayLogger.chargeError(server, order, userId, money, gold, goodsId, -8);
			return String.valueOf(-8); // 处理失败/出现异常/服务器无响应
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
    	log.error("nineling请求参数 orderid[{}] username[{}] productname[{}] amount[{}] roleid[{}] serverid[{}] appid[{}] paytime[{}] remarks[{}] token[{}]", orderid, username, productname, amount, roleid, serverid, appid, paytime, remarks, token);
    	Server serverEntity = chargeFacade.getServer("nineling", serverid);
    	if (serverEntity == null) {
    		return String.valueOf(-2); // 没有这个服
    	}
    	// 验证签名
    	StringBuffer sb = new StringBuffer();
    	sb.append("orderid=").append(orderid).append("&username=").append(username).append("&productname=").append(productname);
    	sb.append("&amount=").append(amount).append("&roleid=").append(roleid).append("&serverid=").append(serverid);
    	sb.append("&appid=").append(appid).append("&paytime=").append(paytime).append("&remarks=").append(remarks);
    	sb.append("&appkey=").append(serverEntity.getEncryptionKey());
    	try {
			String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
			if (!str.equalsIgnoreCase(token)) {
				return String.valueOf(-3); // 签名错误
			}
		} catch (Exception e) {
			log.error("鉴别密匙是否正确出错", e);
			throw new RuntimeException(e);
		}
    	// 转换成平台的货币类型和游戏中的钻石
    	Currency moneyType = Currency.getInstance("CNY");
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
    	log.error("h57977请求参数 site[{}] game[{}] server[{}] user_id[{}] money[{}] currency[{}] order_sn[{}] goods_id[{}] item[{}] time[{}] sign[{}]", site, game, server, user_id, money, currency, order_sn, goods_id, item, time, sign);
    	Server serverEntity = chargeFacade.getServer("h57977", server);
    	if (serverEntity == null) {
    		return String.valueOf(1); // 没有这个服
    	}
    	StringBuffer sb = new StringBuffer();
    	sb.append(site).append(game).append(server).append(user_id).append(money);
    	sb.append(currency).append(order_sn).append(goods_id).append(item).append(time);
    	sb.append(serverEntity.getEncryptionKey());
    	try {
			String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
			if (!str.equalsIgnoreCase(sign)) {
				return String.valueOf(6); // 签名错误
			}
		} catch (Exception e) {
			log.error("鉴别密匙是否正确出错", e);
			throw new RuntimeException(e);
		}
    	String[] param = item.split("_");//57977需要传过来的数据
    	Currency moneyType = Currency.getInstance(currency);
    	long userId = Long.valueOf(param[0]);
    	int goodsId = 0;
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
			return String.valueOf(7);//金额读取不正确
		}
    	// 进入充值逻辑
    	return h57977Charge(serverEntity, userId, moneyType, amount, amount*100, goodsId, order_sn);
    }
    
    private String h57977Charge(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order) {
    	// 幂等性检测
		if (chargeFacade.isExist(server, order)) {
			PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
			return String.valueOf(5); // 订单已存在
		}
    	try {
			Map<String, String> value = RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order, getSign(server, order));
			// 通信充值
			Result<UserInfo> result = JsonUtil.fromJson(clientManager.request(server, 0x2711, value), new TypeToken<Result<UserInfo>>() {
			});
			// 结果码判断
			int resultCode = result.getCode();
			if (resultCode == 0 || resultCode == -8803) {
				switch (resultCode) {
				case 0:
					break;
				case -8803:
					// 幂等性处理，订单已存在
					PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
					return String.valueOf(5);
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode, getChargeInfo(server, order, userId, money, gold, goodsId));
				}
				switch (resultCode) {
				case -8801:
					PayLogger.chargeError(server, order, userId, money, gold, goodsId, -4);
					return String.valueOf(2);
				default:
					PayLogger.chargeError(server, order, userId, money, gold, goodsId, -10);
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
					PayLogger.extraError(server, order, userId, extra.getId(), -100);
					extraResult = -100;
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
				PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, 0);
				return String.valueOf(0); // 处理成功
			} else {
				PayLogger.chargeError(server, order, userId, money, gold, goodsId, 1);
				return String.valueOf(10); // 处理失败/出现异常/服务器无响应
			}
		} catch (SocketException e) {
			String s = "充值通讯异常";
			log.error(s, e);
			PayLogger.chargeError(server, order, userId, money, gold, goodsId, -8);
			return String.valueOf(10); // 处理失败/出现异常/服务器无响应
		} finally {
			chargeFacade.release(server, order);
		}
    }
	
	private String qure(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order) {
		// 幂等性检测
		if (chargeFacade.isExist(server, order)) {
			PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
			return JsonUtil.toJson(new QuReResult(1, ""));
		}
		try {
			Map<String, String> value = RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order, getSign(server, order));
			// 通信充值
			Result<UserInfo> result = JsonUtil.fromJson(clientManager.request(server, 0x2711, value), new TypeToken<Result<UserInfo>>() {
			});
			// 结果码判断
			int resultCode = result.getCode();
			if (resultCode == 0 || resultCode == -8803) {
				switch (resultCode) {
				case 0:
					break;
				case -8803:
					// 幂等性处理，订单已存在
					PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
					return JsonUtil.toJson(new QuReResult(1, ""));
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode, getChargeInfo(server, order, userId, money, gold, goodsId));
				}
				switch (resultCode) {
				case -8801:
					PayLogger.chargeError(server, order, userId, money, gold, goodsId, -4);
					return JsonUtil.toJson(new QuReResult(-4, "USER_NOT_FOUND"));
				default:
					PayLogger.chargeError(server, order, userId, money, gold, goodsId, -10);
					return JsonUtil.toJson(new QuReResult(-4, "USER_NOT_FOUND"));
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
					PayLogger.extraError(server, order, userId, extra.getId(), -100);
					extraResult = -100;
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
				PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, 0);
				return JsonUtil.toJson(new QuReResult(1, ""));
			} else {
				PayLogger.chargeError(server, order, userId, money, gold, goodsId, 1);
				return JsonUtil.toJson(new QuReResult(-100, "SERVER_NOT_ANSWER")); // 处理失败/出现异常/服务器无响应
			}
		} catch (SocketException e) {
			String s = "充值通讯异常";
			log.error(s, e);
			PayLogger.chargeError(server, order, userId, money, gold, goodsId, -8);
			return JsonUtil.toJson(new QuReResult(-8, "SOCKET_ERROR")); // 处理失败/出现异常/服务器无响应
		} finally {
			chargeFacade.release(server, order);
		}
	}

}
