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
import com.gallaza.module.charge.result.H59377Result;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.Iterator;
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

    private String uc(Server server, long userId, Currency moneyType, int rmb, int amount, int goodsId,
            String orderId) {
        if (this.chargeFacade.isExist(server, orderId)) {
            // 该单号已经处理过了
            PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, -5);
            return String.valueOf(-5);
        }
        try {
            Map<String, String> request = RequestHelper.toCharge(server.getServer(), userId, amount, goodsId, orderId,
                    getSign(server, orderId));
            Result<UserInfo> result = JsonUtil.fromJson(this.clientManager.request(server,
                    10001, request), new TypeToken<Result<UserInfo>>() {
            });
            int code = result.getCode();
            if (code != 0 && code != -8803) {
                if (log.isDebugEnabled()) {
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", code,
                            getChargeInfo(server, orderId, userId, rmb, amount, goodsId));
                }
                switch (code) {
                case -8801:
                    PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, -4);
                    return String.valueOf(-4);
                default:
                    PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, -10);
                    return String.valueOf(-4);
                }
            }
            if (code == -8803) {
                // 该单号已经处理过了
                PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, -5);
                return String.valueOf(-5);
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
                    PayLogger.extraError(server, orderId, userId, extra.getId(), -100);
                    resultCode = -100;
                }
                if (resultCode.intValue() != 0) {
                    chargeLog.setStatus(ChargeLogStatus.PART);
                }
                ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, resultCode);
                extraLogs.add(extraLog);
            }
            this.chargeFacade.save(chargeLog, extraLogs, statistics);
            if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
                PayLogger.chargeSuccess(server, orderId, userId, rmb, amount, goodsId, 0);
                return "SUCCESS";
            }
            PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, 1);
            return String.valueOf(1);
        } catch (SocketException e) {
            String msg = "充值通讯异常";
            log.error(msg, e);
            PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, -8);
            return String.valueOf(-8);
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
        log.error(
                "h59377请求参数 username[{}] order_id[{}] server[{}] amount[{}] extra_info[{}] timestamp[{}] sign["
                        + "{}]", username, order_id, server, amount, extra_info, timestamp, sign);
        Server serverObj = this.chargeFacade.getServer("h59377", server);
        if (serverObj == null) {
            // 服务器不存在
            return JsonUtil.toJson(new H59377Result(11, "INVALID_SERVER"));
        }
        // MD5（username、order_id、server、amount、extra_info、timestamp、pay_key）
        StringBuffer MD5sb = new StringBuffer();
        MD5sb.append(username).append(order_id).append(server).append(amount);
        MD5sb.append(extra_info).append(timestamp).append(serverObj.getEncryptionKey());
        try {
            String localsign = CryptUtil.byte2hex(CryptUtil.md5(MD5sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (!localsign.equalsIgnoreCase(sign)) {
                // 返回签名错误或验证不合法
                return JsonUtil.toJson(new H59377Result(-3, "INVAILD_SIGN"));
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }
        Currency moneyType = Currency.getInstance("CNY");
        long userId = Long.valueOf(extra_info);
        int goodsId = 0;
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
            return JsonUtil.toJson(new H59377Result(-3, "INVAILD_SIGN"));
        }
        return h59377(serverObj, userId, moneyType, rmb, rmb * 100, goodsId, order_id);
    }

    /**
     * h59377充值
     */
    private String h59377(Server server, long userId, Currency moneyType, int rmb, int amount,
            int goodsId, String orderId) {
        if (this.chargeFacade.isExist(server, orderId)) {
            // 该单号已经处理过了
            PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, -5);
            return JsonUtil.toJson(new H59377Result(1, ""));
        }
        try {
            Map<String, String> request = RequestHelper.toCharge(server.getServer(), userId, amount, goodsId, orderId,
                    getSign(server, orderId));
            Result<UserInfo> result = JsonUtil.fromJson(this.clientManager.request(server,
                    10001, request), new TypeToken<Result<UserInfo>>() {
            });
            int code = result.getCode();
            if (code != 0 && code != -8803) {
                if (log.isDebugEnabled()) {
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", code,
                            getChargeInfo(server, orderId, userId, rmb, amount, goodsId));
                }
                switch (code) {
                case -8801:
                    PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, -4);
                    return JsonUtil.toJson(new H59377Result(-1, "USER_NOT_FOUND"));
                default:
                    PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, -10);
                    return JsonUtil.toJson(new H59377Result(-1, "USER_NOT_FOUND"));
                }
            }
            if (code == -8803) {
                // 该单号已经处理过了
                PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, -5);
                return JsonUtil.toJson(new H59377Result(1, ""));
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
                    PayLogger.extraError(server, orderId, userId, extra.getId(), -100);
                    resultCode = -100;
                }
                if (resultCode.intValue() != 0) {
                    chargeLog.setStatus(ChargeLogStatus.PART);
                }
                ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, resultCode);
                extraLogs.add(extraLog);
            }
            this.chargeFacade.save(chargeLog, extraLogs, statistics);
            if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
                PayLogger.chargeSuccess(server, orderId, userId, rmb, amount, goodsId, 0);
                return JsonUtil.toJson(new H59377Result(1, ""));
            }
            PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, 1);
            return JsonUtil.toJson(new H59377Result(-100, "SERVER_NOT_ANSWER"));
        } catch (SocketException e) {
            String msg = "充值通讯异常";
            log.error(msg, e);
            PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, -8);
            return JsonUtil.toJson(new H59377Result(-8, "SOCKET_ERROR"));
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
        log.error("warmblood请求参数 uid[{}] money[{}] time[{}] sid[{}] orderid[{}] ext[{}] flag[{}]", uid, money, time, sid,
                orderid, ext, flag);
        Server server = this.chargeFacade.getServer("warmblood", sid);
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
                return "3";
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }
        Currency moneyType = Currency.getInstance("CNY");
        long userId = Long.valueOf(ext);
        int goodsId = 0;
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
            return "5";
        }
        return warmblood(server, userId, moneyType, rmb, rmb * 100, goodsId, orderid);
    }

    /**
     * warmblood充值
     */
    private String warmblood(Server server, long userId, Currency moneyType, int rmb, int amount,
            int goodsId, String orderId) {
        if (this.chargeFacade.isExist(server, orderId)) {
            // 该单号已经处理过了
            PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, -5);
            return "4";
        }
        try {
            Map<String, String> request = RequestHelper.toCharge(server.getServer(), userId, amount, goodsId, orderId,
                    getSign(server, orderId));
            Result<UserInfo> result = JsonUtil.fromJson(this.clientManager.request(server,
                    10001, request), new TypeToken<Result<UserInfo>>() {
            });
            int code = result.getCode();
            if (code != 0 && code != -8803) {
                if (log.isDebugEnabled()) {
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", code,
                            getChargeInfo(server, orderId, userId, rmb, amount, goodsId));
                }
                switch (code) {
                case -8801:
                    PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, -4);
                    return "2";
                default:
                    PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, -10);
                    return "2";
                }
            }
            if (code == -8803) {
                // 该单号已经处理过了
                PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, -5);
                return "4";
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
                    PayLogger.extraError(server, orderId, userId, extra.getId(), -100);
                    resultCode = -100;
                }
                if (resultCode.intValue() != 0) {
                    chargeLog.setStatus(ChargeLogStatus.PART);
                }
                ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, resultCode);
                extraLogs.add(extraLog);
            }
            this.chargeFacade.save(chargeLog, extraLogs, statistics);
            if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
                PayLogger.chargeSuccess(server, orderId, userId, rmb, amount, goodsId, 0);
                return "1";
            }
            PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, 1);
            return "-1";
        } catch (SocketException e) {
            String msg = "充值通讯异常";
            log.error(msg, e);
            PayLogger.chargeError(server, orderId, userId, rmb, amount, goodsId, -8);
            return "-1";
        } finally {
            this.chargeFacade.release(server, orderId);
        }
    }

    /**
     * 啪啪充值
     */
    @RequestMapping("by/papa")
    @ResponseBody
    public String papaCharge(ServletRequest servlet) {
        log.error("啪啪请求参数[{}]", JsonUtil.toJson(servlet.getParameterMap()));
        Server server = this.chargeFacade.getServer("papa", servlet.getParameter("app_server"));
        if (server == null) {
            // 服务器不存在
            return String.valueOf(-2);
        }
        // 签名串：app_key + 密钥 + 按参数名排序的 key=value（跳过 sign），以 & 连接
        int rmb;
        int goodsId = 0;
        StringBuffer MD5sb = new StringBuffer();
        TreeMap<String, String> tm = new TreeMap<>();
        Iterator<?> pNames = servlet.getParameterMap().keySet().iterator();
        while (pNames.hasNext()) {
            String pName = pNames.next().toString();
            String pValue = servlet.getParameter(pName);
            tm.put(pName, pValue);
        }
        int tmLength = 1;
        MD5sb.append(tm.get("app_key")).append(server.getEncryptionKey());
        Iterator<String> tmIterator = tm.navigableKeySet().iterator();
        while (tmIterator.hasNext()) {
            String key = tmIterator.next();
            if (tm.get(key) == null) {
                continue;
            }
            tmLength++;
            if (key.equals("sign")) {
                continue;
            }
            MD5sb.append(key).append("=").append(tm.get(key));
            if (tmLength < tm.size()) {
                MD5sb.append("&");
            }
        }
        rmb = Double.valueOf(servlet.getParameter("money_amount")).intValue();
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
            if (!localsign.equalsIgnoreCase(servlet.getParameter("sign"))) {
                // 返回签名错误或验证不合法
                return String.valueOf(-3);
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }
        Currency moneyType = Currency.getInstance("CNY");
        return papa(server, Long.valueOf(servlet.getParameter("app_extra1")), moneyType, rmb, rmb * 100,
                goodsId, servlet.getParameter("pa_open_order_id"));
    }

}
