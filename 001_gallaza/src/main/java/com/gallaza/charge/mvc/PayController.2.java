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
import com.gallaza.charge.util.PartitionIdHelper;
import com.gallaza.module.charge.Result;
import com.gallaza.module.charge.helper.RequestHelper;
import com.gallaza.module.charge.model.UserInfo;
import com.gallaza.module.charge.result.LianyunYYResult;
import com.gallaza.module.charge.result.YYResult;
import com.gallaza.module.charge.result.YiYuResult;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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
        Server serverEntity = chargeFacade.getServer("yiyu", serverId);
        if (serverEntity == null) {
            return JsonUtil.toJson(new YiYuResult(2, "SERVER_NO_FIND"));
        }
        //验证密匙
        StringBuffer sb = new StringBuffer();
        sb.append("appId=").append(appId).append("&ext=").append(ext).append("&money=").append(money);
        sb.append("&orderid=").append(orderid).append("&serverId=").append(serverId).append("&time=").append(time).append("&uid=").append(uid).append("&").append(serverEntity.getEncryptionKey());
        try {
            String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (!str.equalsIgnoreCase(sign)) {
                return JsonUtil.toJson(new YiYuResult(4, "INVAILD_SIGN"));
            }
        } catch (Exception e) {
            final String message = "鉴别密匙是否正确出错";
            log.error(message, e);
            throw new RuntimeException(e);
        }

        Currency moneyType = Currency.getInstance("CNY");
        long userId = Long.valueOf(ext);
        // 按充值金额匹配商品ID
        int goodsId = 0;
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
            return JsonUtil.toJson(new YiYuResult(4, "INVAILD_SIGN"));
        }
        return yiyuCharge(serverEntity, userId, moneyType, money, money * 100, goodsId, orderid);
    }

    private String yiyuCharge(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order) {
        // 防重复充值：相同订单同时请求时只执行一个，其它的拒绝掉
        if (chargeFacade.isExist(server, order)) {
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
            return JsonUtil.toJson(new YiYuResult(0, ""));
        }
        try {
            // 与游戏服务器通讯，告诉它玩家已经充值
            Map<String, String> value = RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order, getSign(server, order));
            Result<UserInfo> result = JsonUtil.fromJson(this.clientManager.request(server, 10001, value), new TypeToken<Result<UserInfo>>() {
            });
            final int resultCode = result.getCode();
            if (resultCode != 0 && resultCode != -8803) {
                if (log.isDebugEnabled()) {
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode, getChargeInfo(server, order, userId, money, gold, goodsId));
                }
                switch (resultCode) {
                    case -8801:
                        //将失败原因写到充值日志里面
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, -4);
                        return JsonUtil.toJson(new YiYuResult(1, "USER_NO_FIND_FAILURE"));
                    default:
                        //将失败原因写到充值日志里面
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, -10);
                        return JsonUtil.toJson(new YiYuResult(1, "USER_NO_FIND_FAILURE"));
                }
            }
            if (resultCode == -8803) {
                //游戏服务器报告重复订单
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
                return JsonUtil.toJson(new YiYuResult(0, ""));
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
                    PayLogger.extraError(server, order, userId, extra.getId(), -100);
                    extraResult = -100;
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
                PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, 0);
                return JsonUtil.toJson(new YiYuResult(0, ""));
            }
            //将失败原因写到充值日志里面
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, 1);
            return JsonUtil.toJson(new YiYuResult(1, "FAILURE"));
        } catch (SocketException e) {
            String message = "充值通讯异常";
            log.error(message, e);
            //将错误写到充值日志里面
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, -8);
            return JsonUtil.toJson(new YiYuResult(1, "FAILURE"));
        } finally {
            // 无论如何都要从缓存中释放掉
            chargeFacade.release(server, order);
        }
    }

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
        long userId = Long.valueOf(roleId);
        Server serverEntity = null;
        int operator = PartitionIdHelper.parseOperator(userId);
        if (operator == 6) {
            serverEntity = chargeFacade.getServer("yy", server);
            if (serverEntity == null) {
                return JsonUtil.toJson(new YYResult(-11, "NO_RETRIAL_ERROR", null));
            }
        } else if (operator == 13) {
            serverEntity = chargeFacade.getServer("yyios", server);
            if (serverEntity == null) {
                return JsonUtil.toJson(new YYResult(-11, "NO_RETRIAL_ERROR", null));
            }
        } else if (operator == 32) {
            serverEntity = chargeFacade.getServer("yyh5", server);
            if (serverEntity == null) {
                return JsonUtil.toJson(new YYResult(-11, "NO_RETRIAL_ERROR", null));
            }
        }
        if (serverEntity == null) {
            return JsonUtil.toJson(new YYResult(-11, "NO_RETRIAL_ERROR", null));
        }

        //验证密匙
        StringBuffer sb = new StringBuffer();
        sb.append("amount=").append(amount).append("&extData=").append(extData).append("&game=").append(game);
        sb.append("&gameCoin=").append(gameCoin).append("&guid=").append(guid).append("&orderTime=").append(orderTime);
        sb.append("&payId=").append(payId).append("&roleId=").append(roleId).append("&sdkOrderId=").append(sdkOrderId);
        sb.append("&server=").append(server).append(serverEntity.getEncryptionKey());
        try {
            String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (!str.equalsIgnoreCase(sign)) {
                return JsonUtil.toJson(new YYResult(-599, "MD5_FAILURE", null));
            }
        } catch (Exception e) {
            final String message = "鉴别密匙是否正确出错";
            log.error(message, e);
            throw new RuntimeException(e);
        }

        Currency moneyType = Currency.getInstance("CNY");
        // 按充值金额匹配商品ID
        int goodsId = 0;
        double momey = Double.valueOf(amount);
        if (momey == 10) {
            goodsId = 8438;
        }else if (momey == 20){
            goodsId = 8439;
        }else if (momey == 50){
            goodsId = 8440;
        }else if (momey == 100){
            goodsId = 8441;
        }else if (momey == 200){
            goodsId = 8442;
        }else if (momey == 500){
            goodsId = 8443;
        }else if (momey == 1000){
            goodsId = 8444;
        }else if (momey == 2000){
            goodsId = 8445;
        }else if (momey == 28){
            goodsId = 8446;
        }else if (momey == 1500){
            goodsId = 8447;
        }else if (momey == 3000){
            goodsId = 8448;
        }else{
            return JsonUtil.toJson(new YYResult(-599, "MD5_FAILURE", null));
        }
        return yyCharge(serverEntity, userId, moneyType, (int)momey, Integer.valueOf(gameCoin), goodsId, payId);
    }

    private String yyCharge(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order) {
        // 防重复充值：相同订单同时请求时只执行一个，其它的拒绝掉
        if (chargeFacade.isExist(server, order)) {
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
            return JsonUtil.toJson(new YYResult(2, "DUPLICATE_ORDER", null));
        }
        try {
            // 与游戏服务器通讯，告诉它玩家已经充值
            Map<String, String> value = RequestHelper.toCharge(server.getServer(), userId, gold, goodsId, order, getSign(server, order));
            Result<UserInfo> result = JsonUtil.fromJson(this.clientManager.request(server, 10001, value), new TypeToken<Result<UserInfo>>() {
            });
            final int resultCode = result.getCode();
            if (resultCode != 0 && resultCode != -8803) {
                if (log.isDebugEnabled()) {
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode, getChargeInfo(server, order, userId, money, gold, goodsId));
                }
                switch (resultCode) {
                    case -8801:
                        //将失败原因写到充值日志里面
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, -4);
                        return JsonUtil.toJson(new YYResult(-599, "USER_NO_FIND_FAILURE", null));
                    default:
                        //将失败原因写到充值日志里面
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, -10);
                        return JsonUtil.toJson(new YYResult(-599, "USER_NO_FIND_FAILURE", null));
                }
            }
            if (resultCode == -8803) {
                //游戏服务器报告重复订单
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
                return JsonUtil.toJson(new YYResult(2, "DUPLICATE_ORDER", null));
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
                    PayLogger.extraError(server, order, userId, extra.getId(), -100);
                    extraResult = -100;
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
                PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, 0);
                return JsonUtil.toJson(new YYResult(200, "", null));
            }
            //将失败原因写到充值日志里面
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, 1);
            return JsonUtil.toJson(new YYResult(-100, "ERROR", null));
        } catch (SocketException e) {
            String message = "充值通讯异常";
            log.error(message, e);
            //将错误写到充值日志里面
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, -8);
            return JsonUtil.toJson(new YYResult(-10, "RETRIAL_ERROR", null));
        } finally {
            // 无论如何都要从缓存中释放掉
            chargeFacade.release(server, order);
        }
    }

    @RequestMapping("by/lianyunyy")
    @ResponseBody
    public String lianyunyyCharge(
            @RequestParam String sign,
            @RequestParam String data) {
        log.error("lianyunyy请求参数 sign[{}] data[{}] ", sign, data);
        Map<String, String> result = JsonUtil.fromJson(data, new TypeToken<HashMap<String, String>>() {
        });
        Server serverEntity = chargeFacade.getServer("lianyunyy", result.get("serverid"));
        if(serverEntity == null){
            return JsonUtil.toJson(new LianyunYYResult("CODE_FAIL", "SERVER_FAILURE"));
        }
        //验证密匙
        StringBuffer sb = new StringBuffer();
        sb.append(data).append(";").append(serverEntity.getEncryptionKey());
        try {
            String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (!str.equalsIgnoreCase(sign)) {
                return JsonUtil.toJson(new LianyunYYResult("CODE_FAIL", "MD5_FAILURE"));
            }
        } catch (Exception e) {
            final String message = "鉴别密匙是否正确出错";
            log.error(message, e);
            throw new RuntimeException(e);
        }

        Currency moneyType = Currency.getInstance("CNY");
        long userId = Long.valueOf(result.get("roleid"));
        // 按充值金额匹配商品ID
        int goodsId = 0;
        double momey = Double.valueOf(result.get("amount"));
        if (momey == 10) {
            goodsId = 8438;
        }else if (momey == 20){
            goodsId = 8439;
        }else if (momey == 50){
            goodsId = 8440;
        }else if (momey == 100){
            goodsId = 8441;
        }else if (momey == 200){
            goodsId = 8442;
        }else if (momey == 500){
            goodsId = 8443;
        }else if (momey == 1000){
            goodsId = 8444;
        }else if (momey == 2000){
            goodsId = 8445;
        }else if (momey == 28){
            goodsId = 8446;
        }else if (momey == 1500){
            goodsId = 8447;
        }else if (momey == 3000){
            goodsId = 8448;
        }else{
            return JsonUtil.toJson(new LianyunYYResult("CODE_FAIL", "MD5_FAILURE"));
        }
        return lianyunyy(serverEntity, userId, moneyType, (int)momey, (int)(momey * 100), goodsId, result.get("orderid"));
    }

}
