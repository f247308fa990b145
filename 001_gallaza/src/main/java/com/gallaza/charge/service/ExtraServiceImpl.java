/*
 * Spring service that inherits CRUD for Extra entities and adds a status-filtered listing through
 * its own data-access object.
 */
package com.gallaza.charge.service;

import com.gallaza.charge.dao.ExtraDao;
import com.gallaza.charge.entity.Extra;
import com.gallaza.charge.entity.type.ExtraStatus;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExtraServiceImpl extends AbstractService<Extra, String> implements ExtraService {

    @Autowired
    private ExtraDao extraDao;

    @Autowired
    public ExtraServiceImpl(ExtraDao baseDao) {
        super(baseDao);
    }

    @Override
    public List<Extra> listAllVailds() {
        return extraDao.listByStatus(ExtraStatus.VAILD);
    }
}
