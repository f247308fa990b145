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
import com.gallaza.module.charge.result.H552WanResult;
import com.gallaza.module.charge.result.QuReResult;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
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

/**
 * 充值中转处理类
 * <p>
 * 接收指定平台服务器发来的充值请求
 *
 */
@Controller
@RequestMapping("pay")
public class PayController {

    private static final Logger log = LoggerFactory.getLogger(PayController.class);

    @Autowired
    private ChargeFacade chargeFacade;

    @Autowired
    private SocketManager clientManager;

    private String h552wan(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order) {
        if (chargeFacade.isExist(server, order)) {
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
            return JsonUtil.toJson(new H552WanResult(1, ""));
        }
        try {
            // 向游戏服务器申请充值操作
            String requestResult = clientManager.request(server, 10001, RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order, getSign(server, order)));
            Result<UserInfo> playerResult = JsonUtil.fromJson(requestResult, new TypeToken<Result<UserInfo>>() {
            });
            int resultCode = playerResult.getCode();
            // 成功或者重复订单才继续往下，其他情况直接回复
            if (!(resultCode == 0 || resultCode == -8803)) {
                if (log.isDebugEnabled()) {
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode, getChargeInfo(server, order, userId, money, gold, goodsId));
                }
                switch (resultCode) {
                    case -8801:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, -4);
                        return JsonUtil.toJson(new H552WanResult(-4, "USER_NOT_FOUND"));
                    default:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, -10);
                        return JsonUtil.toJson(new H552WanResult(-4, "USER_NOT_FOUND"));
                }
            }
            // 重复请求直接返回正确
            if (resultCode == -8803) {
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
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
                    PayLogger.extraError(server, order, userId, extra.getId(), -100);
                    extraResult = -100;
                }
                if (extraResult != 0) {
                    chargeLog.setStatus(ChargeLogStatus.PART);
                }
                ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, extraResult);
                extraLogs.add(extraLog);
            }
            chargeFacade.save(chargeLog, extraLogs, statistics);
            if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
                PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, 0);
                return JsonUtil.toJson(new H552WanResult(1, ""));
            } else {
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, 1);
                return JsonUtil.toJson(new H552WanResult(-100, "SERVER_NOT_ANSWER"));
            }
        } catch (SocketException e) {
            String message = "充值通讯异常";
            log.error(message, e);
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, -8);
            return JsonUtil.toJson(new H552WanResult(-8, "SOCKET_ERROR"));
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
        log.error("h51377请求参数 uid[{}] money[{}] time[{}] sid[{}] orderid[{}] ext[{}] flag[{}]", uid, money, time, sid, orderid, ext, flag);
        Server entity = chargeFacade.getServer("h51377", sid);
        if (entity == null) {
            // 大区不存在
            return "-1";
        }

        StringBuffer sb = new StringBuffer();
        sb.append(uid).append(money).append(time).append(sid);
        sb.append(orderid).append(ext).append(entity.getEncryptionKey());

        try {
            String sing = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (!sing.equalsIgnoreCase(flag)) {
                return "3";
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
            return "5";
        }
        return warmblood(entity, userId, moneyType, rmb, rmb * 100, goodsId, orderid);
    }

    /**
     * 淘游充值
     */
    @RequestMapping("by/taoyou")
    @ResponseBody
    public String taoyouCharge(ServletRequest request) {
        log.error("淘游请求参数[{}]", JsonUtil.toJson(request.getParameterMap()));
        String param = request.getParameter("param");
        String[] strings = param.split("\\.");
        String sid = strings[0];  //区id
        String playerId = strings[1]; //用户角色号id

        Server entity = chargeFacade.getServer("taoyou", sid);
        if (entity == null) {
            // 大区不存在
            return String.valueOf(-2);
        }

        StringBuffer sb = new StringBuffer();
        TreeMap<String, String> paramMap = new TreeMap<>();
        for (Object key : request.getParameterMap().keySet()) {
            paramMap.put(key.toString(), request.getParameter(key.toString()));
        }
        for (String key : paramMap.navigableKeySet()) {
            if (paramMap.get(key) == null || paramMap.get(key).isEmpty() || key.equals("sign") || key.equals("param")) {
                continue;
            }
            sb.append(key).append("=").append(paramMap.get(key)).append("&");
        }
        sb.append("key=").append(entity.getEncryptionKey());

        try {
            String sing = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (!sing.equalsIgnoreCase(request.getParameter("sign"))) {
                //签名不匹配
                return String.valueOf(-3);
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
        return unicorn(entity, Long.valueOf(playerId), moneyType, rmb, rmb * 100, goodsId, request.getParameter("orderID"), "");
    }

    /**
     * 鲸旗充值
     */
    @RequestMapping("by/kingcheer")
    @ResponseBody
    public String kingcheerCharge(@RequestParam String orderId, @RequestParam String uid, @RequestParam int amount, @RequestParam String serverId, @RequestParam String extraInfo, @RequestParam String test, @RequestParam String orderTime, @RequestParam String billno, @RequestParam String sign) {
        log.error("鲸旗请求参数 orderId[{}] uid[{}] amount[{}] serverId[{}] extraInfo[{}] test[{}]  orderTime[{}] billno[{}] sign[{}]", orderId, uid, amount, serverId, extraInfo, test, orderTime, billno, sign);
        String[] strings = extraInfo.split("\\.");
        String sid = strings[0];  //区id
        String playerId = strings[1];
        Server server = chargeFacade.getServer("kingcheer", sid);
        if (server == null) {
            // 游戏区不存在
            return "serverid";
        }
        StringBuffer sb = new StringBuffer();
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
        return kingcheer(server, Long.valueOf(playerId), moneyType, amount, amount * 100, goodsId, orderId);
    }


    //鲸旗
    private String kingcheer(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order) {
        if (chargeFacade.isExist(server, order)) {
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
            return "exist";
        }
        try {
            // 向游戏服务器申请充值操作
            String requestResult = clientManager.request(server, 10001, RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order, getSign(server, order)));
            Result<UserInfo> playerResult = JsonUtil.fromJson(requestResult, new TypeToken<Result<UserInfo>>() {
            });
            int resultCode = playerResult.getCode();
            // 成功或者重复订单才继续往下，其他情况直接回复
            if (!(resultCode == 0 || resultCode == -8803)) {
                if (log.isDebugEnabled()) {
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode, getChargeInfo(server, order, userId, money, gold, goodsId));
                }
                switch (resultCode) {
                    case -8801:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, -4);
                        return "user";
                    default:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, -10);
                        return "user";
                }
            }
            // 重复请求直接返回正确
            if (resultCode == -8803) {
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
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
                    PayLogger.extraError(server, order, userId, extra.getId(), -100);
                    extraResult = -100;
                }
                if (extraResult != 0) {
                    chargeLog.setStatus(ChargeLogStatus.PART);
                }
                ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, extraResult);
                extraLogs.add(extraLog);
            }
            chargeFacade.save(chargeLog, extraLogs, statistics);
            if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
                PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, 0);
                return "success";
            } else {
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, 1);
                return "fail";
            }
        } catch (SocketException e) {
            String message = "充值通讯异常";
            log.error(message, e);
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, -8);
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
        log.error("趣热安卓请求参数 [{}] ", JsonUtil.toJson(request.getParameterMap()));

        Server entity = chargeFacade.getServer("qure", request.getParameter("server_id"));
        if (entity == null) {
            // 大区不存在
            return JsonUtil.toJson(new QuReResult(-2, "INVALID_SERVER"));
        }

        StringBuffer sb = new StringBuffer();
        sb.append(request.getParameter("order_id")).append(request.getParameter("username")).append(request.getParameter("server_id")).append(request.getParameter("game_coin"));
        sb.append(request.getParameter("extra_info")).append(request.getParameter("time")).append(entity.getEncryptionKey());

        try {
            String sing = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (!sing.equalsIgnoreCase(request.getParameter("sign"))) {
                //签名不匹配
                return JsonUtil.toJson(new QuReResult(-3, "INVAILD_SIGN"));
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
            return JsonUtil.toJson(new QuReResult(-3, "INVAILD_SIGN"));
        }
        return qure(entity, userId, moneyType, money, money * 100, goodsId, request.getParameter("order_id"));
    }

    /**
     * 趣热IOS充值
     */
    @RequestMapping("by/qureios")
    @ResponseBody
    public String qureiosCharge(ServletRequest request) {
        log.error("趣热-IOS请求参数 [{}] ", JsonUtil.toJson(request.getParameterMap()));

        Server entity = chargeFacade.getServer("qureios", request.getParameter("server_id"));
        if (entity == null) {
            // 大区不存在
            return JsonUtil.toJson(new QuReResult(-2, "INVALID_SERVER"));
        }

        StringBuffer sb = new StringBuffer();
        sb.append(request.getParameter("order_id")).append(request.getParameter("username")).append(request.getParameter("server_id")).append(request.getParameter("game_coin"));
        sb.append(request.getParameter("extra_info")).append(request.getParameter("time")).append(entity.getEncryptionKey());

        try {
            String sing = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (!sing.equalsIgnoreCase(request.getParameter("sign"))) {
                //签名不匹配
                return JsonUtil.toJson(new QuReResult(-3, "INVAILD_SIGN"));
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
            return JsonUtil.toJson(new QuReResult(-3, "INVAILD_SIGN"));
        }
        return qure(entity, userId, moneyType, money, money * 100, goodsId, request.getParameter("order_id"));
    }
}
