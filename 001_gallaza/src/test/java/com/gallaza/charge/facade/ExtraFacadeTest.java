/*
 * Integration tests for ExtraFacadeImpl's time handling, run in the Spring context. Each test
 * creates an extra through the facade, which stores it through ExtraService and files it in the
 * in-memory queues. It then checks getVailds before and after a time boundary. Boundaries are set
 * three seconds ahead and the tests sleep five, leaving two seconds for the delay queues to
 * release them. test_basic also reloads the extra from ExtraService to confirm that invalidate
 * persisted INVAILD.
 */
package com.gallaza.charge.facade;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.junit.Assert.assertThat;

import com.gallaza.charge.entity.Extra;
import com.gallaza.charge.entity.Server;
import com.gallaza.charge.entity.type.ExtraStatus;
import com.gallaza.charge.service.ExtraService;

import java.util.Calendar;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = { "/applicationContext.xml" })
public class ExtraFacadeTest {

	@Autowired
	private ExtraFacade extraFacade;
	@Autowired
	private ExtraService extraService;

	@Test
	public void test_basic() {
		Collection<Extra> extras = extraFacade.getVailds();
		// Expects no valid extra at start, in the store or left in the facade by other tests
		// sharing this context.
		assertThat(extras.size(), is(0));

		Extra extra = Extra.valueOf("test_basic", "CONTENT", "false", "");
		extraFacade.create(extra);
		assertThat(extra.getId(), notNullValue());

		extras = extraFacade.getVailds();
		assertThat(extras.size(), is(1));

		// 测试没有匹配的
		Server server = new Server();
		// A bare Server with no fields set matches no extra, so the filtered result is empty
		// although one extra is valid.
		extras = extraFacade.getVailds(server);
		assertThat(extras.size(), is(0));

		extraFacade.invalidate(extra.getId());

		extras = extraFacade.getVailds();
		assertThat(extras.size(), is(0));

		extra = extraService.load(extra.getId());
		assertThat(extra, notNullValue());
		assertThat(extra.getStatus(), is(ExtraStatus.INVAILD));
	}

	@Test
	public void test_incoming() throws InterruptedException {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, 3);

		Extra extra = Extra.valueOf("test_incoming", "CONTENT", "false", "");
		extra.setStart(cal.getTime());
		extraFacade.create(extra);

		Collection<Extra> extras = extraFacade.getVailds();
		// The start is three seconds ahead, so the extra waits in the coming queue and is not
		// valid yet.
		assertThat(extras.size(), is(0));

		Thread.sleep(5000);
		extras = extraFacade.getVailds();
		// By now the start has passed, and this getVailds drains it from coming into the valid
		// map.
		assertThat(extras.size(), is(1));

		extraFacade.invalidate(extras.iterator().next().getId());
		extras = extraFacade.getVailds();
		assertThat(extras.size(), is(0));
	}

	@Test
	public void test_overdue() throws InterruptedException {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, 3);

		Extra extra = Extra.valueOf("test_overdue", "CONTENT", "false", "");
		extra.setEnd(cal.getTime());
		extraFacade.create(extra);

		Collection<Extra> extras = extraFacade.getVailds();
		// With no start the extra is valid at once; its future end only queues it for expiry.
		assertThat(extras.size(), is(1));

		Thread.sleep(5000);
		extras = extraFacade.getVailds();
		// The end has passed, so this call drains it from overdue, drops it from the valid map and
		// persists OVERDUE.
		assertThat(extras.size(), is(0));
	}

}
