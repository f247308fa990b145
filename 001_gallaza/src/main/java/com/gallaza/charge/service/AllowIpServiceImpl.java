/*
 * Spring service that reuses the inherited CRUD operations for allowed-IP entities and answers
 * listAll straight from its data-access object.
 */
package com.gallaza.charge.service;

import com.gallaza.charge.dao.AllowIpDao;
import com.gallaza.charge.entity.AllowIp;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AllowIpServiceImpl extends AbstractService<AllowIp, String> implements AllowIpService {

    /**
     * A data-access object of this type is injected both here, for listAll, and through the
     * constructor into the base class for CRUD.
     */
    @Autowired
    private AllowIpDao allowIpDao;

    @Autowired
    public AllowIpServiceImpl(AllowIpDao baseDao) {
        super(baseDao);
    }

    @Override
    public List<AllowIp> listAll() {
        return allowIpDao.listAll();
    }

}
