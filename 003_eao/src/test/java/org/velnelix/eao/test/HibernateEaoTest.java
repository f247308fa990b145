/*
 * Runs ItemDao and other EAO beans from hibernate.xml through create, get, load, update, remove,
 * parameterised and limited queries, paging, array results, custom and replaced actions, lock with
 * merge, and delegation to a named bean. Each test uses its own name prefix and filters on it, so
 * rows made by other tests don't change the counts.
 */
package org.velnelix.eao.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;

import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.velnelix.eao.support.Page;
import org.velnelix.eao.test.dao.ItemDao;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:hibernate.xml")
public class HibernateEaoTest {
	@Autowired
	private ItemDao dao;
	@Autowired
	private ApplicationContext context;

	/**
	 * Names run prefix0 to prefix(n-1) with no date. Callers read getId from the returned items,
	 * so create must fill in the generated ids.
	 */
	private Item[] create(String prefix, int n) {
		Item[] items = new Item[n];
		for (int i = 0; i < n; i++) {
			items[i] = new Item(prefix + i, null);
		}
		dao.create(items);
		return items;
	}

	@Test
	public void scanPackagesMakesBeanNamedAfterInterface() {
		// The bean registered as itemDao is the same instance that was injected by type.
		assertSame(dao, context.getBean("itemDao"));
		assertTrue(dao.find("scan%", 0, 10).isEmpty());
	}

	@Test
	public void persistRetrieveMergeRemove() {
		Item[] items = create("crud-", 2);
		Long a = items[0].getId(), b = items[1].getId();
		assertEquals("crud-0", dao.get(a).getName());
		// Results follow argument order, so both[1] is b's item.
		Item[] both = dao.get(a, b);
		assertEquals("crud-1", both[1].getName());

		Item lazy = dao.load(b);
		assertTrue(lazy instanceof HibernateProxy);
		assertFalse(Hibernate.isInitialized(lazy));

		items[0].setName("crud-x");
		dao.update(items[0]);
		assertEquals("crud-x", dao.get(a).getName());
		dao.remove(items[1]);
		assertNull(dao.get(b));
	}

	@Test
	public void queryPositionalNamedAndLimits() {
		create("q-", 3);
		// first 1 and max 5 over q-0..q-2, sorted by name, skip q-0 and leave q-1 and q-2.
		List<Item> found = dao.find("q-%", 1, 5);
		assertEquals(2, found.size());
		assertEquals("q-1", found.get(0).getName());
		assertEquals(1, dao.find("q-%", 0, 1).size());
		assertEquals("q-2", dao.byName("q-2").getName());
		// No match gives null for a single-entity result.
		assertNull(dao.byName("q-9"));
	}

	@Test
	public void pagingWithDerivedAndGivenCount() {
		create("p-", 5);
		// Five rows, page 2 of size 2: the derived count gives 5, and two rows come back.
		Page<Item> page = dao.page("p-%", 2, 2);
		assertEquals(5, page.getCount());
		assertEquals(2, page.getNumber());
		assertEquals(2, page.getResultSize());

		// Size is fixed at 2, so page 3 starts at offset 4 and holds only p-4.
		Page<Item> last = dao.page("p-%", 3);
		assertEquals(5, last.getCount());
		assertEquals(2, last.getSize());
		assertEquals("p-4", last.getResult().get(0).getName());
	}

	@Test
	public void derivedCountDropsOrderByAndKeepsDistinct() {
		// Joining on equal names yields five rows, two for each dis-a and one for dis-b. Distinct
		// leaves three, and the count must match that.
		dao.create(new Item("dis-a", null), new Item("dis-a", null), new Item("dis-b", null));
		Page<Item> page = dao.distinct("dis-%", 1, 10);
		assertEquals(3, page.getCount());
		assertEquals(3, page.getResultSize());
	}

	@Test
	public void primitiveArrayBindsNamedInClause() {
		Item[] items = create("ids-", 3);
		// The first and third ids go into the IN list, and both variants find two rows.
		long[] ids = {items[0].getId(), items[2].getId()};
		assertEquals(2, dao.byIds(ids).size());
		assertEquals(2, dao.page(ids).getCount());
	}

	@Test
	public void arrayResultHasElementType() {
		create("arr-", 2);
		Item[] items = dao.page("arr-%", 1).arrayResult();
		assertEquals("arr-1", items[1].getName());
		// No match gives an empty Item array, not null.
		Item[] none = dao.page("none-%", 1).arrayResult();
		assertEquals(0, none.length);
	}

	@Test
	public void unnamedDefaultActionsOfOtherTypeKeptApart() {
		// hibernate.xml 的 JPA config 若替换了默认 Action 集合, itemDao 需要 EntityManagerFactory 而无法创建
		assertEquals("types-0", dao.get(create("types-", 1)[0].getId()).getName());
	}

	@Test
	public void beanActionsOverrideDefaultsAndDefaultActionsReplaceBuiltIns() {
		OtherDao other = (OtherDao) context.getBean("otherDao");
		OtherDao replaced = (OtherDao) context.getBean("replacedDao");
		// The expected value is the query text itself, as EchoAction returns, not query results.
		assertEquals("from Item", other.echo());
		assertEquals("from Item", replaced.echo());
		assertEquals(4, ((Set<?>) context.getBean("echoActions")).size());
		Item item = create("r-", 1)[0];
		// Retrieve still works on the bean whose actions were replaced.
		assertEquals("r-0", replaced.get(item.getId()).getName());
	}

	@Test
	public void lockChainedBeforeMerge() {
		Item item = create("lock-", 1)[0];
		item.setName("locked");
		((OtherDao) context.getBean("otherDao")).lockAndUpdate(item);
		assertEquals("locked", dao.get(item.getId()).getName());
	}

	@Test
	public void targetHandsCallToNamedBean() {
		// The call goes to Text.concat, which prefixes eao-.
		assertEquals("eao-x", dao.concat("x"));
	}
}
