/*
 * Data access for Server records keyed by String; listAll loads every row, unfiltered and
 * unordered.
 */
package com.gallaza.charge.dao;

import com.gallaza.charge.entity.Server;

import java.util.List;

import org.velnelix.eao.annotations.Query;
import org.velnelix.eao.spring.Eao;

@Eao
public interface ServerDao extends BaseDao<Server, String> {

    @Query(query = "from Server s")
    List<Server> listAll();

}
