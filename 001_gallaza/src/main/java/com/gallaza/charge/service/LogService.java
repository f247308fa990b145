/*
 * Service contract for charge logs: checks whether an order was already recorded on a server,
 * saves a charge together with its extra logs and running statistics, builds per-period totals for
 * one target, and lists or sums logs over time ranges as PayLog arrays or maps.
 */
package com.gallaza.charge.service;

import com.gallaza.charge.entity.ChargeLog;
import com.gallaza.charge.entity.ExtraLog;
import com.gallaza.charge.entity.Server;
import com.gallaza.charge.entity.Statistics;
import com.gallaza.charge.entity.type.Period;
import com.gallaza.charge.model.PayLog;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface LogService extends BaseService<ChargeLog, String> {

    boolean isExist(Server server, String tradeNo);

    void create(ChargeLog chargeLog, Set<ExtraLog> extraLogs, Statistics statistics);

    Statistics getStatistics(ChargeLog current, Set<Period> periods);

    PayLog[] listAfter(String operator, String server, long time);

    // 获取指定时间之后的成功充值记录
    PayLog[] listSuccessAfter(long time);

    List<ChargeLog> listByTarget(Server server, long target);

    List<ChargeLog> listByOrder(String operator, String server, String order);

    PayLog[] listBetween(String operator, String server, long start, long end);

    Map<String, Long> listSumBetween(String operator, String server, long start, long end);

}
