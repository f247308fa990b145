/*
 * Data access for AllowIp rows keyed by String, adding listAll, which loads every row with no
 * filter and no order.
 */
package com.gallaza.charge.dao;

import com.gallaza.charge.entity.AllowIp;

import java.util.List;

import org.velnelix.eao.annotations.Query;
import org.velnelix.eao.spring.Eao;

@Eao
public interface AllowIpDao extends BaseDao<AllowIp, String> {

    @Query(query = "from AllowIp a")
    List<AllowIp> listAll();

}
