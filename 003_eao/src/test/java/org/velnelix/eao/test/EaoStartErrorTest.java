/*
 * Checks that an EAO interface with no usable action fails when its context starts, not at first
 * call. startFailure builds a child XML context under the test context, declaring one eao bean for
 * the given interface. It refreshes that context and hands back the innermost cause of the
 * BeanCreationException, and the test compares that cause's class.
 */
package org.velnelix.eao.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.velnelix.eao.annotations.Paging;
import org.velnelix.eao.annotations.Query;
import org.velnelix.eao.exception.CannotBuildExecuterException;
import org.velnelix.eao.exception.ReturnTypeException;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:hibernate.xml")
public class EaoStartErrorTest {
	/**
	 * Its method has no annotation, so the test expects CannotBuildExecuterException.
	 */
	public interface Unannotated {
		void nothing();
	}

	public interface PagingToList {
		@Paging(query = @Query(query = "from Item"), page = 1, size = 1)
		List<Item> all();
	}

	/**
	 * Parent of each child context, so beans from hibernate.xml resolve there.
	 */
	@Autowired
	private ApplicationContext parent;

	private Throwable startFailure(Class<?> eao) {
		// getName gives the binary name, such as
		// org.velnelix.eao.test.EaoStartErrorTest$Unannotated for a nested interface.
		String xml = "<beans xmlns='http://www.springframework.org/schema/beans'"
				+ " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:eao='http://www.velnelix.org/schema/eao'"
				+ " xsi:schemaLocation='http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans-3.1.xsd"
				+ " http://www.velnelix.org/schema/eao http://www.velnelix.org/schema/eao/eao.xsd'>"
				+ "<eao:config type='Hibernate'><eao:bean id='bad' interface='" + eao.getName() + "'/></eao:config></beans>";
		GenericXmlApplicationContext context = new GenericXmlApplicationContext();
		context.setParent(parent);
		context.load(new ByteArrayResource(xml.getBytes()));
		try {
			context.refresh();
			context.close();
			// fail throws an AssertionError, which the catch below lets through.
			fail("started with " + eao.getSimpleName());
		} catch (BeanCreationException e) {
			// Innermost cause, past Spring's wrappers.
			return e.getMostSpecificCause();
		}
		return null;
	}

	@Test
	public void methodsWithoutUsableActionFailAtStart() {
		assertEquals(CannotBuildExecuterException.class, startFailure(Unannotated.class).getClass());
		assertEquals(ReturnTypeException.class, startFailure(PagingToList.class).getClass());
	}
}
