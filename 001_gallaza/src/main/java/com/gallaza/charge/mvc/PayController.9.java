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

    /**
     * 54399
     *
     * @param order    订单ID
     * @param username 平台账号
     * @param gold     充值元宝
     * @param time     时间
     * @param flag     加密串(订单ID+平台账号+充值元宝+时间+密钥)
     * @param money    充值RMB
     * @param server   服务器(以"S"分隔，取其后的服务器标识)
     * @param roleid   角色ID
     * @return 1、操作成功
     * 2、订单号已存在
     * -1、无效服务器
     * -2、加密串错误或充值数量不匹配
     * -3、游戏服务器充值失败
     * -4、充值通讯异常
     */
    @RequestMapping("by/h54399")
    @ResponseBody
    public String h54399Charge(@RequestParam String order, @RequestParam String username,
                               @RequestParam String gold, @RequestParam String time,
                               @RequestParam String flag, @RequestParam String money,
                               @RequestParam String server, @RequestParam String roleid) {
        log.error("h54399请求参数 order[{}] username[{}] gold[{}] time[{}] flag[{}] money[{}] server[{}] roleid[{}]",
                order, username, gold, time, flag, money, server, roleid);
        String[] strs = server.split("S");
        Server serverEntity = this.chargeFacade.getServer("h54399", strs[1]);
        if (serverEntity == null) {
            return String.valueOf(-1);
        }

        //验证Hash加密是否正确
        StringBuffer sb = new StringBuffer();
        sb.append(order).append(username).append(gold).append(time);
        sb.append(serverEntity.getEncryptionKey());
        try {
            String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (!str.equalsIgnoreCase(flag)) {
                return String.valueOf(-2);
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }

        Currency moneyType = Currency.getInstance("CNY");
        long userId = Long.valueOf(roleid);
        int goodsId = 0;
        int amount = Integer.valueOf(gold);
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
        } else if (amount == 100000){
            goodsId = 8444;
        } else if (amount == 200000) {
            goodsId = 8445;
        }else if (amount ==2800){
            goodsId=8446;
        }else if (amount ==150000){
            goodsId=8447;
        } else if (amount ==300000){
            goodsId= 8448;
        } else {
            return String.valueOf(-2);//钻石与rmb数量不匹配
        }

        return h54399Charge(serverEntity, userId, moneyType, amount / 100, amount, goodsId, order);
    }

    private String h54399Charge(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order) {
        if (this.chargeFacade.isExist(server, order)) {
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
            return String.valueOf(2);//订单号已存在
        }
        try {
            Map<String, String> value = RequestHelper.toCharge(server.getServer(),
                    userId, gold, goodsId, order, getSign(server, order));
            Result<UserInfo> result = JsonUtil.fromJson
                    (this.clientManager.request(server, 10001, value), new TypeToken<Result<UserInfo>>() {});
            //处理充值结果
            int resultCode = result.getCode();
            if (resultCode != 0 && resultCode != -8803) {
                if (log.isDebugEnabled()) {
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode, getChargeInfo(server, order, userId, money, gold, goodsId));
                }

                switch (resultCode) {
                    case -8801:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, -4);
                        return String.valueOf(-3);

                    default:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, -10);

                        return String.valueOf(-3);//其他错误
                }
            }

            //订单信息重复
            if (resultCode == -8803) {
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
                return String.valueOf(2);//订单号已存在
            }

            //充值成功，记录充值数据
            ChargeLog chargeLog = ChargeLog.valueOf(server, order, userId, currency, money, gold, goodsId, result.getContent(), "");
            Set<ExtraLog> extraLogs = new HashSet<>();

            //获取收益参考对象
            Collection<Extra> extras = Collections.emptySet();
            Statistics statistics = this.chargeFacade.getStatistics(chargeLog, extras);

            //判断是否触发额外收益
            for (Extra extra : extras) {
                if (!extra.match(statistics)) {
                    continue;
                }

                //开始赠送额外收益
                Integer extraResult;
                try {
                    extraResult = giveExtra(server, userId, extra);
                    PayLogger.extraSuccess(server, order, userId, extra.getId(), extraResult);
                } catch (SocketException e) {
                    log.error("赠送额外充值收益时有通讯异常", e);
                    PayLogger.extraError(server, order, userId, extra.getId(), -100);
                    extraResult = -100;
                }
                if (extraResult.intValue() != 0) {
                    chargeLog.setStatus(ChargeLogStatus.PART);
                }

                ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, extraResult);
                extraLogs.add(extraLog);
            }

            //保存充值记录
            this.chargeFacade.save(chargeLog, extraLogs, statistics);
            if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
                //完成充值
                PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, 0);
                return String.valueOf(1);
            }

            //充值部分失败
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, 1);
            return String.valueOf(1);

        } catch (SocketException e) {
            String s = "充值通讯异常";
            log.error(s, e);
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, -8);
            return String.valueOf(-4);
        } finally {
            this.chargeFacade.release(server, order);
        }
    }

    /**
     * jinke
     *
     * @param cpDate
     * @param fee
     * @param orderID
     * @param payTime
     * @param userID
     * @param signValue
     * @return 错误码：
     * -2 服务器不存在
     * -3 Sign验证错误或充值数量不匹配
     */
    @RequestMapping("by/jinke")
    @ResponseBody
    public String jinkeCharge(@RequestParam String cpDate, @RequestParam String fee, @RequestParam String orderID,
                              @RequestParam String payTime, @RequestParam String userID, @RequestParam String signValue) {
        log.error("jinke请求参数 cpDate[{}] fee[{}] orderID[{}] payTime[{}] userID[{}] signValue[{}]",
                cpDate, fee, orderID, payTime, userID, signValue);
        String[] param = cpDate.split("\\.");
        String serverId = param[0];
        String playerId = param[1];

        Server serverEntity = this.chargeFacade.getServer("jinke", serverId);
        if (serverEntity == null) {
            return String.valueOf(-2);
        }

        //验证Hash加密是否正确
        StringBuffer sb = new StringBuffer();
        sb.append("cpDate=").append(cpDate).append("&fee=").append(fee).append("&orderID=").append(orderID);
        sb.append("&payTime=").append(payTime).append("&userID=").append(userID);
        sb.append(serverEntity.getEncryptionKey());
        try {
            String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (!str.equalsIgnoreCase(signValue)) {
                return String.valueOf(-3);
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }

        Currency moneyType = Currency.getInstance("CNY");
        long userId = Long.valueOf(playerId);
        int goodsId = 0;
        int amount = Integer.valueOf(fee);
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
        } else if (amount == 100000){
            goodsId = 8444;
        } else if (amount == 200000) {
            goodsId = 8445;
        }else if (amount ==2800){
            goodsId=8446;
        } else if (amount ==150000){
            goodsId=8447;
        } else if (amount ==300000){
            goodsId= 8448;
        } else {
            return String.valueOf(-3);//钻石与rmb数量不匹配
        }

        return charge(serverEntity, userId, moneyType, amount / 100, amount, goodsId, orderID);
    }

    /**
     * 手趣
     *
     * @return 错误码：
     * -2 服务器不存在
     * -3 签名错误或充值数量不匹配
     */
    @RequestMapping("by/shouqu")
    @ResponseBody
    public String shouquCharge(@RequestParam String orderId, @RequestParam String payMoney, @RequestParam String payTime,
                               @RequestParam String exInfo, @RequestParam String sign) {
        log.error("shouqu请求参数 orderId[{}] payMoney[{}] payTime[{}] exInfo[{}] sign[{}] ",
                orderId, payMoney, payTime, exInfo, sign);
        String[] param = exInfo.split("\\.");
        String serverId = param[0];
        String playerId = param[1];

        Server serverEntity = this.chargeFacade.getServer("shouqu", serverId);
        if (serverEntity == null) {
            return String.valueOf(-2);
        }

        //验证Hash加密是否正确
        StringBuffer sb = new StringBuffer();
        sb.append(orderId).append(payMoney).append(payTime).append(exInfo);
        sb.append(serverEntity.getEncryptionKey());
        try {
            String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (!str.equalsIgnoreCase(sign)) {
                return String.valueOf(-3);
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }

        Currency moneyType = Currency.getInstance("CNY");
        long userId = Long.valueOf(playerId);
        int goodsId = 0;
        int amount = Integer.valueOf(payMoney);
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
        } else if (amount == 100000){
            goodsId = 8444;
        } else if (amount == 200000) {
            goodsId = 8445;
        }else if (amount ==2800){
            goodsId=8446;
        } else if (amount ==150000){
            goodsId=8447;
        } else if (amount ==300000){
            goodsId= 8448;
        } else {
            return String.valueOf(-3);//钻石与rmb数量不匹配
        }

        return charge(serverEntity, userId, moneyType, amount / 100, amount, goodsId, orderId);
    }

    /**
     * 07073-安卓
     *
     * @param : status   订单状态
     * @param : money    用户充值金额
     * @param : uid      用户 uid
     * @param : transnum 官方订单号
     * @param : orderid  订单号
     * @param : ext      透传参数(服务器ID.角色ID)
     * @param : time     时间戳
     * @param : sign     签名
     * @return success-成功或已充值
     * 11001-参数错误
     * 11002-充值失败
     * 11013-service 返回状态错误
     * 11018-签名错误
     */
    @RequestMapping("by/android07073")
    @ResponseBody
    public String android07073Charge(@RequestParam String status, @RequestParam String money, @RequestParam String uid,
                                     @RequestParam String transnum, @RequestParam String orderid, @RequestParam String ext,
                                     @RequestParam String time, @RequestParam String sign) {
        log.error("安卓-07073请求参数 status[{}] money[{}] uid[{}] transnum[{}] orderid[{}] ext[{}] time[{}] sign[{}]",
                status, money, uid, transnum, orderid, ext, time, sign);
        String[] param = ext.split("\\.");
        String serverId = param[0];
        String playerId = param[1];

        Server serverEntity = this.chargeFacade.getServer("android07073", serverId);
        if (serverEntity == null) {
            return String.valueOf("11001"); //参数错误
        }

        //验证Hash加密是否正确
        StringBuffer sb = new StringBuffer();
        sb.append(orderid).append(transnum).append(uid).append(money).append(status);
        sb.append(serverEntity.getEncryptionKey());
        try {
            String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (!str.equalsIgnoreCase(sign)) {
                return String.valueOf("11018");  //签名错误
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }

        Currency moneyType = Currency.getInstance("CNY");
        long userId = Long.valueOf(playerId);
        int goodsId = 0;
        int amount = Integer.valueOf(money);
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
        } else if (amount == 100000){
            goodsId = 8444;
        } else if (amount == 200000) {
            goodsId = 8445;
        }else if (amount ==2800){
            goodsId=8446;
        } else if (amount ==150000){
            goodsId=8447;
        } else if (amount ==300000){
            goodsId= 8448;
        } else {
            return String.valueOf("11018");//钻石与rmb数量不匹配
        }

        return android07073(serverEntity, userId, moneyType, amount / 100, amount, goodsId, orderid);
    }

    private String android07073(Server server, long userId, Currency currency, int money, int gold, int goodsId, String order) {
        if (this.chargeFacade.isExist(server, order)) {
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
            return String.valueOf("success");
        }
        try {
            Map<String, String> value = RequestHelper.toCharge(server.getServer(),
                    userId, gold, goodsId, order, getSign(server, order));
            Result<UserInfo> result = JsonUtil.fromJson
                    (this.clientManager.request(server, 10001, value), new TypeToken<Result<UserInfo>>() {});
            //处理充值结果
            int resultCode = result.getCode();
            if (resultCode != 0 && resultCode != -8803) {
                if (log.isDebugEnabled()) {
                    log.debug("充值失败，游戏服务器返回状态码[{}]，充值信息[{}]", resultCode, getChargeInfo(server, order, userId, money, gold, goodsId));
                }

                switch (resultCode) {
                    case -8801:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, -4);
                        return String.valueOf("11013");

                    default:
                        PayLogger.chargeError(server, order, userId, money, gold, goodsId, -10);

                        return String.valueOf("11013");//其他错误
                }
            }

            //订单信息重复
            if (resultCode == -8803) {
                PayLogger.chargeError(server, order, userId, money, gold, goodsId, -5);
                return String.valueOf("success");           //已充值
            }

            //充值成功，记录充值数据
            ChargeLog chargeLog = ChargeLog.valueOf(server, order, userId, currency, money, gold, goodsId, result.getContent(), "");
            Set<ExtraLog> extraLogs = new HashSet<>();

            //获取收益参考对象
            Collection<Extra> extras = Collections.emptySet();
            Statistics statistics = this.chargeFacade.getStatistics(chargeLog, extras);

            //判断是否触发额外收益
            for (Extra extra : extras) {
                if (!extra.match(statistics)) {
                    continue;
                }

                //开始赠送额外收益
                Integer extraResult;
                try {
                    extraResult = giveExtra(server, userId, extra);
                    PayLogger.extraSuccess(server, order, userId, extra.getId(), extraResult);
                } catch (SocketException e) {
                    log.error("赠送额外充值收益时有通讯异常", e);
                    PayLogger.extraError(server, order, userId, extra.getId(), -100);
                    extraResult = -100;
                }
                if (extraResult.intValue() != 0) {
                    chargeLog.setStatus(ChargeLogStatus.PART);
                }

                ExtraLog extraLog = ExtraLog.valueOf(chargeLog, extra, extraResult);
                extraLogs.add(extraLog);
            }

            //保存充值记录
            this.chargeFacade.save(chargeLog, extraLogs, statistics);
            if (chargeLog.getStatus() == ChargeLogStatus.COMPLETE) {
                //完成充值
                PayLogger.chargeSuccess(server, order, userId, money, gold, goodsId, 0);
                return "success";
            }

            //充值部分失败
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, 1);
            return "11002";

        } catch (SocketException e) {
            String s = "充值通讯异常";
            log.error(s, e);
            PayLogger.chargeError(server, order, userId, money, gold, goodsId, -8);
            return "11002";
        } finally {
            this.chargeFacade.release(server, order);
        }
    }

    /**
     * 57k7k
     *
     * @param request
     * @return 返回码参考
     * 3：参数格式错误(充值金额不匹配)
     * 6：参数有误或非法请求(签名错误)
     * 7：服务器id错误或者未该游戏注册
     */
    @RequestMapping("by/h57k7k")
    @ResponseBody
    public String h57k7kCharge(ServletRequest request) {
        log.error("h57k7k请求参数[{}]", JsonUtil.toJson(request.getParameterMap()));

        Server serverEntity = this.chargeFacade.getServer("h57k7k", request.getParameter("server_id"));
        if (serverEntity == null) {
            return JsonUtil.toJson(new H57K7KResult(7));
        }

        //验证Hash加密是否正确
        StringBuffer sb = new StringBuffer();
        sb.append(request.getParameter("cporder")).append(request.getParameter("7korder")).append(request.getParameter("userid"));
        sb.append(request.getParameter("server_id")).append(request.getParameter("roleid")).append(request.getParameter("goodsid"));
        sb.append(request.getParameter("amt")).append(request.getParameter("appkey"));
        sb.append(request.getParameter("time")).append(request.getParameter("custom")).append(serverEntity.getEncryptionKey());
        try {
            String str = CryptUtil.byte2hex(CryptUtil.md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
            if (!str.equalsIgnoreCase(request.getParameter("sign"))) {
                return JsonUtil.toJson(new H57K7KResult(6));
            }
        } catch (Exception e) {
            log.error("鉴别密匙是否正确出错", e);
            throw new RuntimeException(e);
        }

        Currency moneyType = Currency.getInstance("CNY");
        long userId = Long.valueOf(request.getParameter("roleid"));
        int goodsId = 0;
        int money = Integer.valueOf(request.getParameter("amt"));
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
        }else if (money ==28){
            goodsId=8446;
        }else if (money ==1500){
            goodsId=8447;
        } else if (money ==3000){
            goodsId=8448;
        } else {
            return JsonUtil.toJson(new H57K7KResult(3));
        }

        return h57k7k(serverEntity, userId, moneyType, money, money * 100, goodsId, request.getParameter("7korder"));
    }


}
