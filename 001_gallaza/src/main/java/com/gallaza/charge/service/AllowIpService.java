/*
 * Service contract for allowed-IP entities keyed by string, adding a full listing.
 */
package com.gallaza.charge.service;

import com.gallaza.charge.entity.AllowIp;

import java.util.List;

public interface AllowIpService extends BaseService<AllowIp, String> {

    List<AllowIp> listAll();

}
