/*
 * Data access for Extra records, adding a lookup of all rows whose status equals the given
 * ExtraStatus, in no set order.
 */
package com.gallaza.charge.dao;

import com.gallaza.charge.entity.Extra;
import com.gallaza.charge.entity.type.ExtraStatus;

import java.util.List;

import org.velnelix.eao.annotations.Query;
import org.velnelix.eao.spring.Eao;

@Eao
public interface ExtraDao extends BaseDao<Extra, String> {

    @Query(query = "from Extra e where e.status = ?")
    List<Extra> listByStatus(ExtraStatus status);

}
