/*
 * Data access for ExtraLog records, with only the operations inherited from BaseDao.
 */
package com.gallaza.charge.dao;

import com.gallaza.charge.entity.ExtraLog;

import org.velnelix.eao.spring.Eao;

@Eao
public interface ExtraLogDao extends BaseDao<ExtraLog, String> {

}
