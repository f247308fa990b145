/*
 * ChargeLog queries filtered by operator, server, target, order id, status and time. Each ? binds
 * to the method's arguments in order, so the parameter order has to match the order of the query
 * text.
 */
package com.gallaza.charge.dao;

import com.gallaza.charge.entity.ChargeLog;
import com.gallaza.charge.entity.type.ChargeLogStatus;

import java.util.List;

import org.velnelix.eao.annotations.Query;
import org.velnelix.eao.spring.Eao;

@Eao
public interface ChargeLogDao extends BaseDao<ChargeLog, String> {

    /**
     * The time bound is strict: a row whose time equals the argument is excluded.
     */
    @Query(query = "from ChargeLog c where c.time > ?")
    List<ChargeLog> listAfter(long time);

    /**
     * Matches rows after the time whose status equals either of the two given statuses.
     */
    @Query(query = "from ChargeLog c where c.time > ? and (c.status = ? or c.status = ?)")
    List<ChargeLog> listSuccessAfter(long time, ChargeLogStatus success, ChargeLogStatus repeat);

    @Query(query = "from ChargeLog c where c.operator = ? and c.server = ? and c.time > ?")
    List<ChargeLog> listAfter(String operator, String server, long time);

    /**
     * Counts rows with this operator, server and order id; a count of 0 means that order id has no
     * row for the pair.
     */
    @Query(query = "select count(*) from ChargeLog c where c.operator = ? and c.server = ? and c.orderId = ?")
    Long count(String operator, String server, String orderId);

    /**
     * Rows come newest first, ordered by time descending.
     */
    @Query(query = "from ChargeLog c where c.operator = ? and c.server = ? and c.target = ? order by c.time desc")
    List<ChargeLog> listByTarget(String operator, String server, long target);

    /**
     * Both time bounds are strict, so a row at exactly startTime or endTime is left out. With no
     * matching rows, the SQL sum gives null, not 0.
     */
    @Query(query = "select sum(c.money) from ChargeLog c where c.operator = ? and c.server = ? and c.target = ? and c.time > ? and c.time < ?")
    Long sumMoney(String operator, String server, long target, long startTime, long endTime);

    /**
     * Returns one row as [sum of money, sum of gold], both null when nothing matches.
     */
    @Query(query = "select sum(c.money), sum(c.gold) from ChargeLog c where c.operator = ? and c.server = ? and c.target = ? and c.time > ? and c.time < ?")
    Object[] sumMoneyAndGold(String operator, String server, long target, long startTime, long endTime);

    @Query(query = "from ChargeLog c where c.operator = ? and c.server = ? and c.orderId = ? order by c.time desc")
    List<ChargeLog> listByOrder(String operator, String server, String orderId);

    @Query(query = "from ChargeLog c where c.operator = ? and c.server = ? and c.time > ? and c.time < ?")
    List<ChargeLog> listBetween(String operator, String server, long startTime, long endTime);

    /**
     * The same two sums as sumMoneyAndGold, but over every target of the operator and server.
     */
    @Query(query = "select sum(c.money), sum(c.gold) from ChargeLog c where c.operator = ? and c.server = ? and c.time > ? and c.time < ?")
    Object[] sumBetween(String operator, String server, long startTime, long endTime);

}
