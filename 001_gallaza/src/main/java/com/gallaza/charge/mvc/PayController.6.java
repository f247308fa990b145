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
import com.gallaza.module.charge.result.HortorResult;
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

    private String unicorn(Server server, long userId, Currency currency, int money, int gold, int goodsId,
            String order, String channel) {
        if (chargeFacade.isExist(server, order)) {
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
            return String.valueOf(-5);
        }

        try {
            Map<String, String> value = RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order,
                    getSign(server, order));
            value.put("channel", channel);

            Result<UserInfo> result = JsonUtil.fromJson(clientManager.request(server, 10001, value),
                    new TypeToken<Result<UserInfo>>() {
                    });

            int resultCode = result.getCode();
            if (resultCode != 0 && resultCode != -8803) {
                if (log.isDebugEnabled()) {
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode,
                            getChargeInfo(server, order, userId, money, gold, goodsId));
                }
                switch (resultCode) {
                    case -8801: {
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, -4);
                        return String.valueOf(-4);
                    }
                    default: {
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, -10);
                        return String.valueOf(-4);
                    }
                }
            }

            if (resultCode == -8803) {
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
                return String.valueOf(-5);
            }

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
                return "SUCCESS";
            }
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, 1);

            return String.valueOf(1);
        } catch (SocketException e) {
            String s = "充值通讯异常";
            log.error(s, e);

            PayLogger.chargeError(server, order, userId, money, gold, goodsId, -8);

            return String.valueOf(-8);
        } finally {
            chargeFacade.release(server, order);
        }
    }

    @RequestMapping("by/hortor")
    @ResponseBody
    public String hortorCharge(ServletRequest request) {
        // ext 里面 有 idInGame 和 MD5
        log.error("疯狂游乐场请求参数[{}]", JsonUtil.toJson(request.getParameterMap()));
        String[] strs = request.getParameter("ext").split("\\.");
        String serverId = strs[0];
        String playerId = strs[1];
        String rmb = strs[2];
        String serverSign = strs[3];
        StringBuilder md5 = new StringBuilder();
        md5.append(serverId).append(playerId).append(rmb).append("<hortor-ext-secret>");
        String md5Str = "";
        try {
            md5Str = CryptUtil.byte2hex(CryptUtil.md5(md5.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (serverSign.equalsIgnoreCase(md5Str) == false) {
            return JsonUtil.toJson(new HortorResult(-3, "INVAILD_SIGN"));
        }

        Server server = chargeFacade.getServer("playground", serverId);
        if (server == null) {
            return JsonUtil.toJson(new HortorResult(-2, "INVALID_SERVER"));
        }

        StringBuffer sb = new StringBuffer();
        TreeMap<String, String> map = new TreeMap<>();
        for (Object key : request.getParameterMap().keySet()) {
            map.put(key.toString(), request.getParameter(key.toString()));
        }
        map.put("secret", server.getEncryptionKey());
        map.put("gameId", "cqll");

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
                return JsonUtil.toJson(new HortorResult(-3, "INVAILD_SIGN"));
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }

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
            return JsonUtil.toJson(new HortorResult(-3, "INVAILD_SIGN"));
        }

        if (Integer.valueOf(rmb) != money * 100) {
            return JsonUtil.toJson(new HortorResult(-3, "INVAILD_SIGN"));
        }

        Currency moneyType = Currency.getInstance("CNY");
        long userId = Long.valueOf(playerId);
        String order = request.getParameter("orderId");
        int gold = money * 100;

        return hortor(server, userId, moneyType, money, gold, goodsId, order);
    }

    private String hortor(Server server, long userId, Currency currency, int money, int gold, int goodsId,
            String order) {
        if (chargeFacade.isExist(server, order)) {
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
            return JsonUtil.toJson(new HortorResult(-5, "DUPLICATE_ORDER"));
        }

        try {
            Map<String, String> value = RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order,
                    getSign(server, order));

            Result<UserInfo> result = JsonUtil.fromJson(clientManager.request(server, 10001, value),
                    new TypeToken<Result<UserInfo>>() {
                    });

            int resultCode = result.getCode();
            if (resultCode != 0 && resultCode != -8803) {
                if (log.isDebugEnabled()) {
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode,
                            getChargeInfo(server, order, userId, money, gold, goodsId));
                }
                switch (resultCode) {
                    case -8801: {
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, -4);
                        return JsonUtil.toJson(new HortorResult(-4, "USER_NOT_FOUND"));
                    }
                    default: {
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, -10);
                        return JsonUtil.toJson(new HortorResult(-4, "USER_NOT_FOUND"));
                    }
                }
            }

            if (resultCode == -8803) {
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
                return JsonUtil.toJson(new HortorResult(-5, "DUPLICATE_ORDER"));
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
                return JsonUtil.toJson(new HortorResult(0, ""));
            }
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, 1);

            return JsonUtil.toJson(new HortorResult(1, "SUCCESS_WITHOUT_EXTRA"));
        } catch (SocketException e) {
            String s = "充值通讯异常";
            log.error(s, e);

            PayLogger.chargeError(server, order, userId, money, gold, goodsId, -8);

            return JsonUtil.toJson(new HortorResult(-8, "SOCKET_ERROR"));
        } finally {
            chargeFacade.release(server, order);
        }
    }

    @RequestMapping("by/gaore")
    @ResponseBody
    public String gaoreCharge(@RequestParam String uid, @RequestParam String money, @RequestParam String time,
            @RequestParam String sid, @RequestParam String orderid, @RequestParam String ext,
            @RequestParam String flag) {
        log.error("gaore请求参数 uid[{}] money[{}] time[{}] sid[{}] orderid[{}] ext[{}] flag[{}]", uid, money, time, sid,
                orderid, ext, flag);
        // ext 里面 有角色id
        Server server = chargeFacade.getServer("gaore", sid);
        if (server == null) {
            return "-1";
        }

        StringBuffer sb = new StringBuffer();
        sb.append(uid).append(money).append(time).append(sid);
        sb.append(orderid).append(ext).append(server.getEncryptionKey());
        try {
            String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (str.equalsIgnoreCase(flag) == false) {
                return "3";
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }

        Currency moneyType = Currency.getInstance("CNY");
        long userId = Long.valueOf(ext);
        String order = orderid;

        int goodsId = 0;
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
            return "5";
        }

        return warmblood(server, userId, moneyType, amount, amount * 100, goodsId, order);
    }

    @RequestMapping("by/gaoreandroid")
    @ResponseBody
    public String gaoreAndroidCharge(@RequestParam String uid, @RequestParam String money, @RequestParam String time,
            @RequestParam String sid, @RequestParam String orderid, @RequestParam String ext,
            @RequestParam String flag) {
        log.error("gaoreandroid请求参数 uid[{}] money[{}] time[{}] sid[{}] orderid[{}] ext[{}] flag[{}]", uid, money, time,
                sid, orderid, ext, flag);
        // ext 里面 有角色id
        Server server = chargeFacade.getServer("gaoreandroid", sid);
        if (server == null) {
            return "-1";
        }

        StringBuffer sb = new StringBuffer();
        sb.append(uid).append(money).append(time).append(sid);
        sb.append(orderid).append(ext).append(server.getEncryptionKey());
        try {
            String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (str.equalsIgnoreCase(flag) == false) {
                return "3";
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }

        Currency moneyType = Currency.getInstance("CNY");
        long userId = Long.valueOf(ext);
        String order = orderid;

        int goodsId = 0;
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
            return "5";
        }

        return warmblood(server, userId, moneyType, amount, amount * 100, goodsId, order);
    }

    @RequestMapping("by/h552wan")
    @ResponseBody
    public String h552wanCharge(ServletRequest request) {
        log.error("H552玩请求参数 [{}] ", JsonUtil.toJson(request.getParameterMap()));
        Server server = chargeFacade.getServer("h552wan", request.getParameter("server_id"));
        if (server == null) {
            return JsonUtil.toJson(new H552WanResult(-2, "INVALID_SERVER"));
        }

        StringBuffer sb = new StringBuffer();
        sb.append(request.getParameter("order_id")).append(request.getParameter("uid"))
                .append(request.getParameter("product_id")).append(request.getParameter("money"));
        sb.append(request.getParameter("role_id")).append(request.getParameter("server_id"))
                .append(request.getParameter("partner_id")).append(request.getParameter("ext"));
        sb.append(request.getParameter("time")).append(server.getEncryptionKey());

        try {
            String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (str.equalsIgnoreCase(request.getParameter("sign")) == false) {
                return JsonUtil.toJson(new H552WanResult(-3, "INVAILD_SIGN"));
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }

        Currency moneyType = Currency.getInstance("CNY");
        long userId = Long.valueOf(request.getParameter("role_id"));

        int goodsId = 0;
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
            return JsonUtil.toJson(new H552WanResult(-3, "INVAILD_SIGN"));
        }

        String order = request.getParameter("order_id");
        int gold = money * 100;
        return h552wan(server, userId, moneyType, money, gold, goodsId, order);
    }

}
