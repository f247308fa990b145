/*
 * Stores and queries charge logs for a server identified by its operator and server strings.
 * create(chargeLog, extraLogs, statistics) persists the charge and its extra logs, then folds the
 * extras into a Statistics record and saves it. getStatistics returns the stored record for the
 * target, or a fresh one without an id, so a record produced there can be passed back to create,
 * which inserts or updates it. Read methods turn DAO rows into PayLog arrays or sum maps and
 * replace null sums with 0.
 */
package com.gallaza.charge.service;

import com.gallaza.charge.dao.ChargeLogDao;
import com.gallaza.charge.dao.ExtraLogDao;
import com.gallaza.charge.dao.StatisticsDao;
import com.gallaza.charge.entity.ChargeLog;
import com.gallaza.charge.entity.ExtraLog;
import com.gallaza.charge.entity.Server;
import com.gallaza.charge.entity.Statistics;
import com.gallaza.charge.entity.type.ChargeLogStatus;
import com.gallaza.charge.entity.type.Period;
import com.gallaza.charge.model.PayLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogServiceImpl extends AbstractService<ChargeLog, String> implements LogService {

    @Autowired
    private ChargeLogDao chargeLogDao;

    @Autowired
    private ExtraLogDao extraLogDao;

    @Autowired
    private StatisticsDao statisticsDao;

    @Autowired
    public LogServiceImpl(ChargeLogDao baseDao) {
        super(baseDao);
    }

    @Override
    public boolean isExist(Server server, String order) {
        long count = chargeLogDao.count(server.getOperator(), server.getServer(), order);
        return count > 0;
    }

    @Override
    public List<ChargeLog> listByTarget(Server server, long target) {
        return chargeLogDao.listByTarget(server.getOperator(), server.getServer(), target);
    }

    @Override
    public void create(ChargeLog chargeLog, Set<ExtraLog> extraLogs, Statistics statistics) {
        // The charge log is created first, then each extra log, and only then are the extras given
        // to statistics.addExtras before the statistics are saved; an empty set skips the loop but
        // still saves the statistics.
        chargeLogDao.create(chargeLog);
        for (ExtraLog extraLog : extraLogs) {
            extraLogDao.create(extraLog);
        }
        statistics.addExtras(extraLogs);
        // A null id marks a Statistics that is not yet stored, such as one built by
        // Statistics.valueOf in getStatistics, so it is inserted; any other record is updated.
        if (statistics.getId() == null) {
            statisticsDao.create(statistics);
        } else {
            statisticsDao.update(statistics);
        }
    }

    @Override
    public Statistics getStatistics(ChargeLog current, Set<Period> periods) {
        // Loads the running record for this target on the charge's operator and server; when none
        // exists, a new one is built from the current charge.
        Statistics result = statisticsDao.getByTarget(current.getOperator(), current.getServer(), current.getTarget());
        if (result == null) {
            result = Statistics.valueOf(current);
        }
        Map<Period, Long> sums = new HashMap<Period, Long>(periods.size());
        Map<Period, Long> goldSums = new HashMap<Period, Long>(periods.size());
        for (Period period : periods) {
            // Each period costs one DAO query that returns money and gold totals between its start
            // and end times as a two-element array; a null element becomes 0L, so every requested
            // period gets an entry in both maps.
            Object[] sum = chargeLogDao.sumMoneyAndGold(current.getOperator(), current.getServer(), current.getTarget(), period.getStart().getTime(), period.getEnd().getTime());
            if (sum[0] == null) {
                sums.put(period, 0L);
            } else {
                sums.put(period, (Long) sum[0]);
            }
            if (sum[1] == null) {
                goldSums.put(period, 0L);
            } else {
                goldSums.put(period, (Long) sum[1]);
            }
        }
        // The period sums replace whatever the record held, and the current charge is added
        // through addCurrent only after they are in place.
        result.setSum(sums);
        result.setGoldSum(goldSums);
        result.addCurrent(current);
        return result;
    }

    @Override
    public PayLog[] listAfter(String operator, String server, long time) {
        // Converts each DAO row with PayLog.valueOf and keeps the DAO's order; an empty list gives
        // an empty array, not null.
        List<ChargeLog> chargeLogs = chargeLogDao.listAfter(operator, server, time);
        PayLog[] result = new PayLog[chargeLogs.size()];
        for (int i = 0; i < chargeLogs.size(); i++) {
            result[i] = PayLog.valueOf(chargeLogs.get(i));
        }
        return result;
    }

    @Override
    public PayLog[] listSuccessAfter(long time) {
        // COMPLETE and PART are both passed to the DAO as success states, so logs in either status
        // are returned.
        List<ChargeLog> chargeLogs = chargeLogDao.listSuccessAfter(time, ChargeLogStatus.COMPLETE, ChargeLogStatus.PART);
        PayLog[] result = new PayLog[chargeLogs.size()];
        for (int i = 0; i < chargeLogs.size(); i++) {
            result[i] = PayLog.valueOf(chargeLogs.get(i));
        }
        return result;
    }

    @Override
    public List<ChargeLog> listByOrder(String operator, String server, String order) {
        return chargeLogDao.listByOrder(operator, server, order);
    }

    @Override
    public PayLog[] listBetween(String operator, String server, long start, long end) {
        // Converts the DAO's rows for the start-to-end range to PayLog in order, as listAfter
        // does.
        List<ChargeLog> chargeLogs = chargeLogDao.listBetween(operator, server, start, end);
        PayLog[] result = new PayLog[chargeLogs.size()];
        for (int i = 0; i < chargeLogs.size(); i++) {
            result[i] = PayLog.valueOf(chargeLogs.get(i));
        }
        return result;
    }

    @Override
    public Map<String, Long> listSumBetween(String operator, String server, long start, long end) {
        // Returns exactly two keys, "money" and "gold", read from the DAO's two-element sum array;
        // a null sum becomes 0, so both keys always hold non-null values.
        Map<String, Long> result = new HashMap<String, Long>();
        Object[] sum = chargeLogDao.sumBetween(operator, server, start, end);
        if (sum[0] == null) {
            result.put("money", 0L);
        } else {
            result.put("money", (Long) sum[0]);
        }
        if (sum[1] == null) {
            result.put("gold", 0L);
        } else {
            result.put("gold", (Long) sum[1]);
        }
        return result;
    }

}
