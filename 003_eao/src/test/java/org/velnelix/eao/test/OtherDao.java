/*
 * Interface for the extra-action beans: a @Query returning String, a retrieve, and a merge under a
 * Hibernate lock.
 */
package org.velnelix.eao.test;

import org.velnelix.eao.annotations.Merge;
import org.velnelix.eao.annotations.Query;
import org.velnelix.eao.annotations.Retrieve;
import org.velnelix.eao.annotations.hibernate.Lock;

public interface OtherDao {
	@Query(query = "from Item")
	String echo();

	@Retrieve
	Item get(Long id);

	@Lock(Lock.UPGRADE)
	@Merge
	void lockAndUpdate(Item item);
}
