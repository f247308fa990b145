/*
 * Service contract for Server entities keyed by string, adding a listing of all servers.
 */
package com.gallaza.charge.service;

import com.gallaza.charge.entity.Server;

import java.util.List;

public interface ServerService extends BaseService<Server, String> {

    List<Server> list();
}
