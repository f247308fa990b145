/*
 * Generic CRUD contract for entity type E keyed by a serializable PK.
 */
package com.gallaza.charge.service;

import java.io.Serializable;

public interface BaseService<E, PK extends Serializable> {

    void create(E entity);

    void update(E entity);

    void delete(E entity);

    void delete(PK pk);

    E load(PK pk);

}
