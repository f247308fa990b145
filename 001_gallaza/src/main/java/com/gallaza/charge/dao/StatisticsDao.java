/*
 * Data access for Statistics records, plus getByTarget, which matches operator, server and target
 * together and returns one Statistics.
 */
package com.gallaza.charge.dao;

import com.gallaza.charge.entity.Statistics;

import org.velnelix.eao.annotations.Query;
import org.velnelix.eao.spring.Eao;

@Eao
public interface StatisticsDao extends BaseDao<Statistics, String> {

    @Query(query = "from Statistics s where s.operator = ? and s.server = ? and s.target = ?")
    Statistics getByTarget(String operator, String server, long target);

}
