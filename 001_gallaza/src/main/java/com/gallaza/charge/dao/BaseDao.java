/*
 * Generic create, remove, update and lookup contract whose methods carry velnelix eao annotations
 * in place of bodies. Every DAO interface here extends it with its own entity type and a String
 * key.
 */
package com.gallaza.charge.dao;

import java.io.Serializable;

import org.velnelix.eao.annotations.Merge;
import org.velnelix.eao.annotations.Persist;
import org.velnelix.eao.annotations.Remove;
import org.velnelix.eao.annotations.Retrieve;

/**
 * 标准DAO方法
 */
public interface BaseDao<T, PK extends Serializable> {

    @Persist
    public void create(T... entities);

    @Remove
    public void remove(T... entities);

    @Merge
    public void update(T... entities);

    @Retrieve
    public T get(PK pk);

    @Retrieve
    public T[] get(PK... pks);

    /**
     * The varargs overloads take several keys in one call and return an array of entities in place
     * of a single one.
     */
    @Retrieve(lazy = true)
    public T load(PK pk);

    @Retrieve(lazy = true)
    public T[] load(PK... pks);

}
