/*
 * Item EAO covering the query forms the tests use: positional and named parameters, limits and
 * paging taken from parameters, a primitive array bound to an IN list, and a temporal parameter.
 * It also covers counts that are derived or given, and delegation to a named bean.
 */
package org.velnelix.eao.test.dao;

import java.util.Date;
import java.util.List;

import org.velnelix.eao.annotations.Named;
import org.velnelix.eao.annotations.Paging;
import org.velnelix.eao.annotations.Query;
import org.velnelix.eao.annotations.Target;
import org.velnelix.eao.annotations.jpa.Temporal;
import org.velnelix.eao.spring.Eao;
import org.velnelix.eao.support.Page;
import org.velnelix.eao.test.Item;

@Eao
public interface ItemDao extends BaseDao<Item, Long> {
	/**
	 * Only pattern binds to the ?; first and max set the result limits.
	 */
	@Query(query = "from Item i where i.name like ? order by i.name")
	List<Item> find(String pattern, @Query.FirstResult int first, @Query.MaxResults int max);

	@Query(query = "from Item i where i.name = :name")
	Item byName(@Named("name") String name);

	/**
	 * A primitive long array bound to the IN list.
	 */
	@Query(query = "from Item i where i.id in (:ids) order by i.id")
	List<Item> byIds(@Named("ids") long[] ids);

	/**
	 * Temporal marks time as a timestamp parameter.
	 */
	@Query(query = "from Item i where i.name like ? and i.created < ?")
	List<Item> before(String pattern, @Temporal(Temporal.TIMESTAMP) Date time);

	// 派生的 count 查询含子查询中的第二个 from
	@Paging(query = @Query(query = "from Item i where i.id in (select j.id from Item j where j.name like ?)"))
	Page<Item> page(String pattern, @Paging.Number int page, @Paging.Size int size);

	/**
	 * The count query is given and the size is fixed at 2, so only the page number comes from the
	 * caller; both queries share :p.
	 */
	@Paging(query = @Query(query = "from Item i where i.name like :p order by i.name"),
			count = @Query(query = "select count(i) from Item i where i.name like :p"), size = 2)
	Page<Item> page(@Named("p") String pattern, @Paging.Number int page);

	/**
	 * Page and size are fixed, so this always returns the first page of up to 10 rows.
	 */
	@Paging(query = @Query(query = "from Item i where i.id in (:ids)"), page = 1, size = 10)
	Page<Item> page(@Named("ids") long[] ids);

	// 派生的 count 查询须去掉 order by、保留 distinct
	@Paging(query = @Query(query = "select distinct i from Item i, Item j where i.name like ? and j.name = i.name order by i.name"))
	Page<Item> distinct(String pattern, @Paging.Number int page, @Paging.Size int size);

	/**
	 * No query here; the call goes to the bean named text.
	 */
	@Target("text")
	String concat(String s);
}
