/*
 * Runs ItemDao from the JPA configuration in jpa.xml. @Transactional makes Spring roll each test
 * back, so rows don't carry over from one test to the next.
 */
package org.velnelix.eao.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;
import org.velnelix.eao.support.Page;
import org.velnelix.eao.test.dao.ItemDao;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:jpa.xml")
@Transactional
public class JpaEaoTest {
	@Autowired
	private ItemDao dao;

	@Test
	public void jpaConfigRunsActionsThroughEntityManagerFactory() {
		Item a = new Item("j-a", null), b = new Item("j-b", null);
		dao.create(a, b);
		a.setName("j-c");
		dao.update(a);
		// The renamed entity is found by its new name under the same id.
		assertEquals(a.getId(), dao.byName("j-c").getId());
		dao.remove(dao.get(b.getId()));
		assertNull(dao.byName("j-b"));
		assertEquals(1, dao.find("j-%", 0, 10).size());
	}

	@Test
	public void utilDateParameterAndCountDerivedFromSubquery() {
		// Timestamps are 1000, 3000 and 5000 ms, so before 2000 matches only d-1.
		dao.create(new Item("d-1", new Date(1000)), new Item("d-2", new Date(3000)), new Item("d-3", new Date(5000)));
		assertEquals(1, dao.before("d-%", new Date(2000)).size());
		// Page 1 of size 2: the count derived over the subquery gives 3, and two rows come back.
		Page<Item> page = dao.page("d-%", 1, 2);
		assertEquals(3, page.getCount());
		assertEquals(2, page.getResultSize());
	}

	@Test
	public void derivedCountDropsOrderByKeepsDistinctAndArrayIsTyped() {
		dao.create(new Item("dis-a", null), new Item("dis-a", null), new Item("dis-b", null));
		Page<Item> page = dao.distinct("dis-%", 1, 10);
		assertEquals(3, page.getCount());
		Item[] items = page.arrayResult();
		// Sorted by name the rows are dis-a, dis-a, dis-b, so index 2 is dis-b.
		assertEquals("dis-b", items[2].getName());
	}
}
