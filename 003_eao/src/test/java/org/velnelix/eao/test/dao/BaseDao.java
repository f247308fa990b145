/*
 * Generic CRUD methods with one annotation each. The varargs forms let one call create or fetch
 * several entities, and load asks for a lazy retrieve.
 */
package org.velnelix.eao.test.dao;

import java.io.Serializable;

import org.velnelix.eao.annotations.Merge;
import org.velnelix.eao.annotations.Persist;
import org.velnelix.eao.annotations.Remove;
import org.velnelix.eao.annotations.Retrieve;

/** 泛型基础接口, 实体类型由子接口给出 */
public interface BaseDao<T, PK extends Serializable> {
	@Persist
	void create(T... entities);

	@Merge
	void update(T entity);

	@Remove
	void remove(T entity);

	@Retrieve
	T get(PK pk);

	@Retrieve
	T[] get(PK... pks);

	@Retrieve(lazy = true)
	T load(PK pk);
}
