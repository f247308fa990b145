/*
 * Integration tests for ChargeFacadeImpl in the Spring context, which must provide a default
 * operator and server. One test walks the claim and release cycle of an order number. The other
 * creates extras with condition strings and counts how many getVaildExtras returns for each
 * server. Extras created here stay in the shared facade, so the expected counts assume none
 * existed beforehand.
 */
package com.gallaza.charge.facade;

import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;

import com.gallaza.charge.entity.Extra;
import com.gallaza.charge.entity.Server;

import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = { "/applicationContext.xml" })
public class ChargeFacadeTest {

	@Autowired
	private ChargeFacade chargeFacade;
	@Autowired
	private ServerFacade serverFacade;
	@Autowired
	private ExtraFacade extraFacade;

	@Test
	public void test_lock_and_release() {
		Server server = serverFacade.getServer(serverFacade.getDefaultOperator(), serverFacade.getDefaultServer());
		// The first call claims "1" and returns false, and the second sees it claimed. After
		// release a new claim returns false again. The final release leaves "1" free for later
		// callers.
		assertThat(chargeFacade.isExist(server, "1"), is(false));
		assertThat(chargeFacade.isExist(server, "1"), is(true));
		chargeFacade.release(server, "1");
		assertThat(chargeFacade.isExist(server, "1"), is(false));
		chargeFacade.release(server, "1");
	}

	@Test
	public void test_getVaildExtras() {
		Server server = serverFacade.getServer(serverFacade.getDefaultOperator(), serverFacade.getDefaultServer());

		Collection<Extra> extras = chargeFacade.getVaildExtras(server);
		assertThat(extras.size(), is(0));

		Extra extra = Extra.valueOf("TESTOP", "", "operator=='TESTOP' and server=='TESTSERVER'", "");
		extraFacade.create(extra);
		extras = chargeFacade.getVaildExtras(server);
		// The count depends on how Extra.match evaluates the third argument against the default
		// server.
		assertThat(extras.size(), is(1));

		server = Server.valueOf("OP1", "S1", "127.0.0.1", 123, "key");
		serverFacade.createServer(server);
		extras = chargeFacade.getVaildExtras(server);
		// A newly created server is expected to match none of the extras so far.
		assertThat(extras.size(), is(0));

		extra = Extra.valueOf("OP1", "", "operator=='OP1'", "");
		extraFacade.create(extra);
		extras = chargeFacade.getVaildExtras(server);
		assertThat(extras.size(), is(1));

		extra = Extra.valueOf("OP1", "", "server=='S1'", "");
		extraFacade.create(extra);
		extras = chargeFacade.getVaildExtras(server);
		// The two extras created for OP1 and S1 both count here, giving 2.
		assertThat(extras.size(), is(2));
	}

}
