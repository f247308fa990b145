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
import com.gallaza.module.charge.result.LianyunYYResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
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

@Controller
@RequestMapping("pay")
public class PayController {

    private static final Logger log = LoggerFactory.getLogger(PayController.class);

    @Autowired
    private ChargeFacade chargeFacade;

    @Autowired
    private SocketManager clientManager;

    private String lianyunyy(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order) {
        if (chargeFacade.isExist(server, order)) {
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
            return JsonUtil.toJson(new LianyunYYResult("CODE_SUCCESS", ""));
        }
        try {
            Map<String, String> value = RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order, this.getSign(server, order));
            Result<UserInfo> result = JsonUtil.fromJson(clientManager.request(server, 10001, value), new TypeToken<Result<UserInfo>>() {
            });
            int resultCode = result.getCode();
            if (resultCode != 0 && resultCode != -8803) {
                if (log.isDebugEnabled()) {
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode, this.getChargeInfo(server, order, userId, money, gold, goodsId));
                }
                switch (resultCode) {
                    case -8801:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, -4);
                        return JsonUtil.toJson(new LianyunYYResult("CODE_FAIL", "FAILURE"));
                    default:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, -10);
                        return JsonUtil.toJson(new LianyunYYResult("CODE_FAIL", "FAILURE"));
                }
            }
            if (resultCode == -8803) {
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
                return JsonUtil.toJson(new LianyunYYResult("CODE_SUCCESS", ""));
            }
            ChargeLog chargeLog = ChargeLog.valueOf(server, order, userId, currency, money, gold, goodsId, result.getContent(), "");
            Set<ExtraLog> extraLogs = new HashSet<>();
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
                        PayLogger.extraError(server, order, userId, extra.getId(), -100);
                        extraResult = -100;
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
                PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, 0);
                return JsonUtil.toJson(new LianyunYYResult("CODE_SUCCESS", ""));
            } else {
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, 1);
                return JsonUtil.toJson(new LianyunYYResult("CODE_FAIL", "FAILURE"));
            }
        } catch (SocketException e) {
            String s = "充值通讯异常";
            log.error(s, e);
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, -8);
            return JsonUtil.toJson(new LianyunYYResult("CODE_FAIL", "FAILURE"));
        } finally {
            chargeFacade.release(server, order);
        }
    }

    @RequestMapping("by/h5602")
    @ResponseBody
    public String h5602Charge(@RequestParam String auth, @RequestParam String verify) {

        String authde = new String(Base64.getDecoder().decode(auth), StandardCharsets.UTF_8);
        log.error("h5602请求参数 auth[{}] verify[{}] ", authde, verify);
        String[] param = authde.split("&");
        Map<String, String> paramMap = new HashMap<>();
        for (String str : param) {
            if (str == null || str.isEmpty()) {
                continue;
            }
            String[] strings = str.split("=");
            paramMap.put(strings[0], strings[1]);
        }

        String rmb = paramMap.get("rmb");
        String billno = paramMap.get("billno");
        String extraParam = paramMap.get("extraParam");

        String[] strs = extraParam.split("\\.");
        String serverId = strs[0];
        String playerId = strs[1];

        Server serverEntity = chargeFacade.getServer("h5602", serverId);
        if (serverEntity == null) {
            return "-3";
        }
        StringBuffer sb = new StringBuffer();
        sb.append(auth).append(serverEntity.getEncryptionKey());

        try {
            String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (!str.equalsIgnoreCase(verify)) {
                return "-4";
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }


        Currency currency = Currency.getInstance("CNY");
        long userId = Long.valueOf(playerId);
        int goodsId = 0;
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
            return "-8";
        }
        return h5602(serverEntity, userId, currency, money, money * 100, goodsId, billno);
    }

    private String h5602(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order) {
        if (chargeFacade.isExist(server, order)) {
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
            return "-6";
        }
        try {
            Map<String, String> value = RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order, this.getSign(server, order));
            Result<UserInfo> result = JsonUtil.fromJson(clientManager.request(server, 10001, value), new TypeToken<Result<UserInfo>>() {
            });
            int resultCode = result.getCode();
            if (resultCode != 0 && resultCode != -8803) {
                if (log.isDebugEnabled()) {
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode, this.getChargeInfo(server, order, userId, money, gold, goodsId));
                }
                switch (resultCode) {
                    case -8801:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, -4);
                        return "-7";
                    default:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, -10);
                        return "-7";
                }
            }
            if (resultCode == -8803) {
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
                return "-6";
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
                        PayLogger.extraError(server, order, userId, extra.getId(), -100);
                        extraResult = -100;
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
                PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, 0);
                return "1";
            } else {
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, 1);
                return "-99";
            }
        } catch (SocketException e) {
            String s = "充值通讯异常";
            log.error(s, e);
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, -8);
            return "-99";
        } finally {
            chargeFacade.release(server, order);
        }
    }


    @RequestMapping("by/bearci")
    @ResponseBody
    public String bearCICharge(@RequestParam String result, @RequestParam int cash, @RequestParam String uid, @RequestParam String game_uid, @RequestParam String order_id,
                               @RequestParam String transaction_id, @RequestParam String product_id, @RequestParam String extra, @RequestParam String appId,
                               @RequestParam String isTest, @RequestParam String nonce_str, @RequestParam String sign) {
        log.error("bearci请求参数 result[{}] cash[{}] uid[{}] game_uid[{}] order_id[{}] transaction_id[{}] product_id[{}] extra[{}] appId[{}] isTest[{}] nonce_str[{}] sign[{}]"
                , result, cash, uid, game_uid, order_id, transaction_id, product_id, extra, appId, isTest, nonce_str, sign);
        Server serverEntity = chargeFacade.getServer("bearci", extra);
        if (serverEntity == null) {
            return String.valueOf(-2);
        }

        StringBuffer sb = new StringBuffer();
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
                return String.valueOf(-3);
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }


        Currency currency = Currency.getInstance("CNY");
        long userId = Long.valueOf(game_uid);
        return bearci(serverEntity, userId, currency, cash / 100, cash, Integer.valueOf(product_id), order_id);
    }

    private String bearci(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order) {
        if (chargeFacade.isExist(server, order)) {
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
            return String.valueOf(-5);
        }
        try {
            Map<String, String> value = RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order, this.getSign(server, order));
            Result<UserInfo> result = JsonUtil.fromJson(clientManager.request(server, 10001, value), new TypeToken<Result<UserInfo>>() {
            });
            int resultCode = result.getCode();
            if (resultCode != 0 && resultCode != -8803) {
                if (log.isDebugEnabled()) {
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode, this.getChargeInfo(server, order, userId, money, gold, goodsId));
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
            if (resultCode == -8803) {
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
                return String.valueOf(-5);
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
                        PayLogger.extraError(server, order, userId, extra.getId(), -100);
                        extraResult = -100;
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
                PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, 0);
                return "OK";
            } else {
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, 1);
                return String.valueOf(1);
            }
        } catch (SocketException e) {
            String s = "充值通讯异常";
            log.error(s, e);
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, -8);
            return String.valueOf(-8);
        } finally {
            chargeFacade.release(server, order);
        }
    }

    @RequestMapping("by/uc")
    @ResponseBody
    public String ucCharge(ServletRequest request) {
        StringBuffer body = new StringBuffer();
        try {
            String line = "";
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
        Map<String, Object> bodyMap = JsonUtil.fromJson(body.toString(), new TypeToken<Map<String, Object>>() {
        });
        Map<String, String> map = new HashMap<String, String>();
        // data 为 {k=v, k=v} 形式，去掉首尾括号后逐项拆分
        StringBuilder builder = new StringBuilder(bodyMap.get("data").toString());
        String str = builder.substring(1, builder.length() - 1);

        for (String pair : str.split(",")) {
            String[] value = pair.split("=");
            if (value.length == 1) {
                map.put(value[0].trim(), "");
            } else {
                map.put(value[0].trim(), value[1].trim());
            }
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
        if (!orderStatus.equals("S")) {
            return String.valueOf(-3);
        }
        String[] param = callbackInfo.split("\\.");
        Server serverEntity = chargeFacade.getServer("uc", param[0]);
        if (serverEntity == null) {
            return String.valueOf(-2);
        }

        StringBuffer sb = new StringBuffer();
        sb.append("YOUR_CP_ID");

        sb.append(
                "amount=" + amount + "callbackInfo=" + callbackInfo
                        + "failedDesc=" + failedDesc + "gameId=" + gameId
                        + "orderId=" + orderId + "orderStatus=" + orderStatus
                        + "payWay=" + payWay + "serverId=" + serverId
                        + "ucid=" + ucid + serverEntity.getEncryptionKey());
        try {
            String md5str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (!md5str.equalsIgnoreCase(bodyMap.get("sign").toString())) {
                return String.valueOf(-3);
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }


        Currency currency = Currency.getInstance("CNY");
        long userId = Long.valueOf(param[1]);
        int goodsId = 0;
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
        return uc(serverEntity, userId, currency, money / 100, money, goodsId, orderId);
    }

}
