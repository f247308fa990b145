/*
 * Service contract for Extra entities keyed by string, adding a query by status.
 */
package com.gallaza.charge.service;

import com.gallaza.charge.entity.Extra;

import java.util.List;

public interface ExtraService extends BaseService<Extra, String> {

    List<Extra> listAllVailds();

}
