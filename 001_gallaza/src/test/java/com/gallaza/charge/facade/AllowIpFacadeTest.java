package com.gallaza.charge.facade;

import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;

import com.gallaza.charge.entity.AllowIp;

import java.lang.reflect.Field;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = { "/applicationContext.xml" })
public class AllowIpFacadeTest {

	@Autowired
	private AllowIpFacadeImpl allowIpFacade;

	/** Each test starts on an empty allow-IP table and creates what it needs. */
	@Before
	public void empty() {
		// delete removes from the same ConcurrentHashMap being iterated; its iterators are weakly
		// consistent, so removing during the loop does not throw.
		for (AllowIp ip : allowIpFacade.listAll()) {
			allowIpFacade.delete(ip.getId());
		}
	}

	@Test
	public void test_allowAdminIp() throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
		// Reads the private injected field by its name, so renaming that field breaks this test.
		Field field = AllowIpFacadeImpl.class.getDeclaredField("admin_manager_allow_ip");
		field.setAccessible(true);
		String value = (String) field.get(allowIpFacade);
		assertThat(value, is("127.0.0.1,192.168.*.*"));
		assertThat(allowIpFacade.isAllowAdminIp("127.0.0.1"), is(true));
		assertThat(allowIpFacade.isAllowAdminIp("192.168.1.131"), is(true));
		assertThat(allowIpFacade.isAllowAdminIp("192.169.1.131"), is(false));
	}

	@Test
	public void test_allowIp() {
		Collection<AllowIp> ips = allowIpFacade.listAll();
		assertThat(ips.size(), is(0));

		// The stored list is empty here, so both hits come from the admin templates that isAllowIp
		// falls back to.
		assertThat(allowIpFacade.isAllowIp("127.0.0.1"), is(true));
		assertThat(allowIpFacade.isAllowIp("192.168.1.131"), is(true));// regex
		assertThat(allowIpFacade.isAllowAdminIp("192.169.1.131"), is(false));
	}

	@Test
	public void test_create() {
		AllowIp ip = AllowIp.valueOf("192.0.*.1");
		allowIpFacade.create(ip);
		assertThat(allowIpFacade.isAllowIp("192.0.128.1"), is(true));
		assertThat(allowIpFacade.isAllowIp("192.1.128.1"), is(false));
	}

	@Test
	public void test_listAll() {
		test_create();
		Collection<AllowIp> ips = allowIpFacade.listAll();
		assertThat(ips.size(), is(1));
	}

	@Test
	public void test_delete() {
		test_create();
		Collection<AllowIp> ips = allowIpFacade.listAll();
		assertThat(ips.size(), is(1));

		// Deletes the entry test_create made, after which its address must no longer be
		// allowed.
		String id = ips.iterator().next().getId();
		allowIpFacade.delete(id);

		ips = allowIpFacade.listAll();
		assertThat(ips.size(), is(0));

		assertThat(allowIpFacade.isAllowIp("192.0.128.1"), is(false));
	}

}
