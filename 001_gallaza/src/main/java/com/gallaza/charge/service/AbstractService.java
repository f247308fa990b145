/*
 * Implements create, load, update and delete once for every service by forwarding each call to the
 * data-access object given at construction, so subclasses add only their own queries.
 */
package com.gallaza.charge.service;

import com.gallaza.charge.dao.BaseDao;

import java.io.Serializable;

public abstract class AbstractService<E, PK extends Serializable> implements BaseService<E, PK> {

    private BaseDao<E, PK> baseDao;

    public AbstractService(BaseDao<E, PK> baseDao) {
        this.baseDao = baseDao;
    }

    @Override
    public void create(E entity) {
        baseDao.create(entity);
    }

    @Override
    public void delete(E entity) {
        baseDao.remove(entity);
    }

    @Override
    public void delete(PK pk) {
        E bean = baseDao.get(pk);
        if (bean != null) {
            baseDao.remove(bean);
        }
    }

    @Override
    public E load(PK pk) {
        return baseDao.get(pk);
    }

    @Override
    public void update(E entity) {
        baseDao.update(entity);
    }

}
