/*
 * Handles a signed VIP purchase callback: it splits the pipe-delimited payload, checks its MD5
 * signature against the configured key, and resolves the game server. It then asks that server for
 * the player id by account name and rejects a known order id. Next it sends the open-VIP command,
 * releasing the order in a finally block. A charge log is saved only when the game server answers
 * success. The handler returns an integer code drawn from AmericaResultCode or from the game
 * server's own reply.
 */
package com.gallaza.charge.mvc.america;

import com.gallaza.charge.constant.PayCode;
import com.gallaza.charge.entity.ChargeLog;
import com.gallaza.charge.entity.Extra;
import com.gallaza.charge.entity.ExtraLog;
import com.gallaza.charge.entity.Server;
import com.gallaza.charge.entity.Statistics;
import com.gallaza.charge.entity.type.ChargeLogStatus;
import com.gallaza.charge.facade.ChargeFacade;
import com.gallaza.charge.log.PayLogger;
import com.gallaza.charge.socket.CommunicationException;
import com.gallaza.charge.socket.ConnectionException;
import com.gallaza.charge.socket.SocketException;
import com.gallaza.charge.socket.SocketManager;
import com.gallaza.charge.util.CryptUtil;
import com.gallaza.charge.util.Encoder;
import com.gallaza.module.charge.Result;
import com.gallaza.module.charge.helper.RequestHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("payvip")
@Controller
public class ChargeVipController {

	/**
	 * Instance logger bound to the runtime class.
	 */
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Tag stored in the charge log and success log to mark these charges as VIP purchases.
	 */
	private static final String CHARGE_VIP = "CHARGE_VIP";
	
	@Autowired
	private SocketManager clientManager;
	
	/**
	 * Secret appended last to the signature source. The operator is the fallback when the request
	 * sends none.
	 */
	@Autowired(required = false) @Qualifier("r2game_key") private String r2game_key;
	@Autowired(required = false) @Qualifier("r2game_operator") private String r2game_operator;

	@Autowired
	private ChargeFacade chargeFacade;
	
	/**
	 * Stays empty when no bean with this qualifier exists, because injection is optional.
	 */
	@Autowired(required=false) @Qualifier("default_currency")
	private String default_currency = "";
	
	//订单编号 |类型 |支付名 |账号 |角色名 |金额 |金币 |等级 |周期 |签名
	@RequestMapping(method = {RequestMethod.GET ,RequestMethod.POST})
	@ResponseBody
	public int chargeVip(@RequestParam(required = true) String p, 
							@RequestParam(required = true) String server_id,
							@RequestParam(required = false, defaultValue = "") String operator,
							@RequestParam(required = false, defaultValue = "USD") String currency
							) {
		logger.debug("收到充值vip请求  p : [{}], server_id : [{}]", p, server_id);
		// The split treats the pipe as a literal. p needs at least ten fields, and money, gold and
		// cycle must be integers. Otherwise the index or parse exception leaves the handler.
		String[] paramArray = p.split("\\|");
		String orderid = paramArray[0];
		// Type, passport and role are URL-encoded here, and the signature below is computed over
		// these encoded forms.
		String type = Encoder.encodeURL(paramArray[1]);
		String payname = paramArray[2];
		String passport = Encoder.encodeURL(paramArray[3]);
		String role = Encoder.encodeURL(paramArray[4]);
		String moneyString = paramArray[5];
		String goldString = paramArray[6];
		String levelString = paramArray[7];
		String cycleString = paramArray[8];
		String sign = paramArray[9];
		
		int gold = Integer.parseInt(goldString);
		int money = Integer.parseInt(moneyString);
		int cycle = Integer.parseInt(cycleString);
		
		if (StringUtils.isBlank(operator)) {
			operator = r2game_operator;
		}
		
		if (StringUtils.isBlank(currency)) {
			currency = default_currency;
		}
		// Resolves the currency code. An omitted parameter means USD. An empty one falls back to
		// default_currency, and if that is blank too, USD stays.
		Currency moneyType = Currency.getInstance("USD");
		if (StringUtils.isNotBlank(currency)) {
			moneyType = Currency.getInstance(currency); 
		}
		
		// Field order matters. For example, fields A1|t|pay|acc|role|10|100|5|30 with server_id s1
		// hash "A1tpayaccrole10100530s1" followed by the key.
		String md5Source = orderid + type + payname + passport + role + moneyString + goldString + levelString + cycleString + server_id + r2game_key;
		String calcSign = "";
		try {
			calcSign = CryptUtil.md5(md5Source);
		} catch (Exception e) {
			logger.error("充值vip加密错误!", e);
		}
		
		// Keeps the comparison below from dereferencing null if md5 returned it. The comparison
		// ignores case, so uppercase or lowercase hex both match.
		if (calcSign == null) {
			calcSign = "";
		}
		
		if (! calcSign.equalsIgnoreCase(sign)) {
			logger.error("收到充值vip请求,不合法的签名,接收到的 sig ： [{}], 计算的 sig : [{}]", sign, calcSign);
			return AmericaResultCode.SIG_ERROR;
		}
		
		Server serverEntity = chargeFacade.getServer(operator, server_id);
		// An unknown server is reported with the same code as a missing player (2).
		if (serverEntity == null) {
			logger.error("收到充值vip请求,服务器不存在 运营商:[{}] 服标识:[{}]", operator, server_id);
			return AmericaResultCode.USER_NOT_EXISTS;
		}
		
		logger.error("收到充值vip请求,请求查询玩家。。。");
		long userId = 0;
		try {
			Map<String, String> value = RequestHelper.queryUserByName(serverEntity.getServer(), passport);
			Result<Long> result = clientManager.request(serverEntity, AmericaConstant.MODULE_ID, AmericaConstant.QUERY_USER_BY_NAME, value);
			// Any non-zero reply code, or a socket failure below, ends the request as
			// USER_NOT_EXISTS before the order is examined.
			if (result.getCode() != 0) {
				return AmericaResultCode.USER_NOT_EXISTS;
			}
			
			userId = result.getContent();
			
		} catch (SocketException e) {
			logger.error("请求游戏服异常!", e);
			return AmericaResultCode.USER_NOT_EXISTS;
		}
		
		// Runs after the player lookup so the duplicate-order log can carry the player id. This
		// early return happens before the try below, so release is not reached.
		if (chargeFacade.isExist(serverEntity, orderid)) {
			PayLogger.chargeError(serverEntity, orderid, userId, money, gold, 0, PayCode.DUPLICATE_ORDER);
			return AmericaResultCode.ORDER_DUPLICATE;
		}
		
		// Every path through the try or its catches overwrites this value.
		int result = AmericaResultCode.USER_NOT_EXISTS;
		try {
			Map<String, Object> map = RequestHelper.chargeVip(userId, gold, cycle, orderid);
			Result<?> resResult = clientManager.request(serverEntity, AmericaConstant.MODULE_ID, AmericaConstant.OPEN_VIP, map);
			// The game server's code is passed through unchanged, so callers see 0 as success and
			// any other value as that server's reason.
			result = resResult.getCode();

			logger.error("收到充值vip请求2, 返回结果: [{}].", result);
			
		} catch (CommunicationException e) {
			logger.error("请求游戏服异常!", e);
			result = AmericaResultCode.NETWORK_ERROR;
		} catch (ConnectionException e) {
			logger.error("请求游戏服异常!", e);
			result = AmericaResultCode.NETWORK_ERROR;
		} catch (Exception e) {
			logger.error("请求游戏服异常!", e);
			result = AmericaResultCode.NETWORK_ERROR;
		} finally {
			// In finally, the order is released whether the open-VIP request succeeds, returns an
			// error code or throws.
			chargeFacade.release(serverEntity, orderid);
		}
		
		try {
			// Only success is recorded. Extras and extra logs are empty, so statistics are
			// computed from the charge log alone.
			if (result == AmericaResultCode.SUCESS) {
				ChargeLog chargeLog = ChargeLog.valueOf(serverEntity, orderid, userId, moneyType, money, gold, 0, passport,
						userId, CHARGE_VIP);
				Set<ExtraLog> extraLogs = new HashSet<ExtraLog>();// 处理扩展日志
				Collection<Extra> extras = Collections.emptySet();
				Statistics statistics = chargeFacade.getStatistics(chargeLog, extras);
				chargeFacade.save(chargeLog, extraLogs, statistics);
				
				
				// The success log is written only when the saved log reached COMPLETE. Any other
				// status is logged as success without extras.
				if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
					PayLogger.chargeSuccess(serverEntity, orderid, userId, money, gold, 0, PayCode.SUCCESS, CHARGE_VIP);// 记录充值成功日志
				}else {
					PayLogger.chargeError(serverEntity, orderid, userId, money, gold, 0, PayCode.SUCCESS_WITHOUT_EXTRA);
				}
			}
		} catch (Exception e) {
			logger.error("充值vip保存充值记录日志出错!", e);
		}
		
		return result;
	}

}
