/*
 * Spring service that inherits CRUD for Server entities; list() reads every server through the
 * injected data-access object, which the base class also uses for CRUD.
 */
package com.gallaza.charge.service;

import com.gallaza.charge.dao.ServerDao;
import com.gallaza.charge.entity.Server;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ServerServiceImpl extends AbstractService<Server, String> implements ServerService {

    @Autowired
    private ServerDao serverDao;

    @Autowired
    public ServerServiceImpl(ServerDao serverDao) {
        super(serverDao);
    }

    @Override
    public List<Server> list() {
        return serverDao.listAll();
    }

}
