package com.gallaza.charge.facade;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.junit.Assert.assertThat;

import com.gallaza.charge.entity.AllowIp;
import com.gallaza.charge.entity.ChargeLog;
import com.gallaza.charge.entity.Extra;
import com.gallaza.charge.entity.ExtraLog;
import com.gallaza.charge.entity.Server;
import com.gallaza.charge.entity.Statistics;
import com.gallaza.charge.model.PayLog;
import com.gallaza.charge.model.Token;
import com.gallaza.charge.service.LogService;

import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The facades and services of the root context on a fresh database: allowed IPs, servers,
 * statistics, charge log queries and tokens.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = { "/applicationContext.xml" })
public class DomainJobsTest {

	private static final Currency CNY = Currency.getInstance("CNY");

	private static final String PERIOD = "2000.1.1 00:00:00-2099.12.30 23:59:59";

	@Autowired
	private AllowIpFacade allowIpFacade;
	@Autowired
	private ServerFacade serverFacade;
	@Autowired
	private ChargeFacade chargeFacade;
	@Autowired
	private LogService logService;
	@Autowired
	private TokenFacade tokenFacade;

	@Test
	public void allowed_ips() {
		assertThat(allowIpFacade.isAllowIp("10.1.2.3"), is(false));
		assertThat(allowIpFacade.isAllowIp("192.168.7.8"), is(true));
		assertThat(allowIpFacade.isAllowAdminIp("10.1.2.3"), is(false));

		AllowIp ip = AllowIp.valueOf("10.1.*.3");
		allowIpFacade.create(ip);
		assertThat(allowIpFacade.listAll().size(), is(1));
		assertThat(allowIpFacade.isAllowIp("10.1.200.3"), is(true));
		assertThat(allowIpFacade.isAllowIp("10.1.2.33"), is(false));
		assertThat(allowIpFacade.isAllowAdminIp("10.1.2.3"), is(false));

		// Uses the id that the object received when create persisted it.
		allowIpFacade.delete(ip.getId());
		assertThat(allowIpFacade.listAll().size(), is(0));
		assertThat(allowIpFacade.isAllowIp("10.1.2.3"), is(false));
	}

	@Test
	public void servers() {
		assertThat(serverFacade.getServer("TESTOP", "TESTSERVER").getPort(), is(10101));
		assertThat(serverFacade.getServer("DEFAULT_ID").getEncryptionKey(), is("ENCRYPTION_KEY"));

		Server server = Server.valueOf("OP", "S", "127.0.0.1", 1234, "KEY");
		serverFacade.createServer(server);
		assertThat(serverFacade.getServer("OP", "S").getPort(), is(1234));
		assertThat(serverFacade.getServer(server.getId()).getEncryptionKey(), is("KEY"));
		assertThat(serverFacade.listAllServer().size(), is(1));

		Server update = Server.valueOf("OP", "S", "127.0.0.2", 4321, "KEY2");
		// Copying the id makes updateServer replace the existing row, so both lookups, by pair and
		// by id, then see the new address and port.
		update.setId(server.getId());
		serverFacade.updateServer(update);
		assertThat(serverFacade.getServer("OP", "S").getIp(), is("127.0.0.2"));
		assertThat(serverFacade.getServer(server.getId()).getPort(), is(4321));

		// After deletion, both lookups return null instead of throwing.
		serverFacade.deleteServer(server.getId());
		assertThat(serverFacade.getServer(server.getId()), nullValue());
		assertThat(serverFacade.getServer("OP", "S"), nullValue());
		assertThat(serverFacade.listAllServer().size(), is(0));
	}

	@Test
	public void statistics_of_charges_with_period_sums() {
		Server server = serverFacade.getServer("TESTOP", "TESTSERVER");
		// The rule fires when money summed over PERIOD reaches 150 and the first charge was 100.
		Extra extra = Extra.valueOf("sum", "1_1", "true", "sum['" + PERIOD + "'] >= 150 && first == 100");
		Set<Extra> extras = Collections.singleton(extra);

		ChargeLog first = ChargeLog.valueOf(server, "STAT1", 7L, CNY, 100, 10000, 8441, "u7", 7L, "");
		// Statistics are taken before save and then passed to it. At this point the rule does not
		// yet match.
		Statistics statistics = chargeFacade.getStatistics(first, extras);
		assertThat(extra.match(statistics), is(false));
		chargeFacade.save(first, new HashSet<ExtraLog>(), statistics);

		ChargeLog second = ChargeLog.valueOf(server, "STAT2", 7L, CNY, 50, 5000, 8440, "u7", 7L, "");
		// The second log's statistics count the saved 100 plus the pending 50. Total and period
		// sum are 150 and gold is 10000 + 5000 = 15000, so the rule now matches.
		statistics = chargeFacade.getStatistics(second, extras);
		assertThat(statistics.getFirst(), is(100));
		assertThat(statistics.getCurrent(), is(50));
		assertThat(statistics.getTotal(), is(150));
		assertThat(statistics.getSum().get(PERIOD), is(150L));
		assertThat(statistics.getGoldSum().get(PERIOD), is(15000L));
		assertThat(extra.match(statistics), is(true));
	}

	@Test
	public void charge_log_queries() {
		Server server = serverFacade.getServer("TESTOP", "TESTSERVER");
		// Moving both bounds 1 ms outward keeps logs stamped in the same millisecond as start or
		// end inside the window.
		long start = System.currentTimeMillis() - 1;
		chargeFacade.save(ChargeLog.valueOf(server, "LOG1", 8L, CNY, 10, 1000, 8438, "u8", 8L, ""), new HashSet<ExtraLog>(), new Statistics());
		chargeFacade.save(ChargeLog.valueOf(server, "LOG2", 8L, CNY, 20, 2000, 8439, "u8", 8L, ""), new HashSet<ExtraLog>(), new Statistics());
		long end = System.currentTimeMillis() + 1;

		assertThat(chargeFacade.isExist(server, "LOG1"), is(true));
		// Both logs count as successful because new logs default to COMPLETE.
		assertThat(logService.listSuccessAfter(start).length, is(2));
		PayLog[] logs = logService.listAfter("TESTOP", "TESTSERVER", start);
		assertThat(logs.length, is(2));
		assertThat(logService.listAfter("TESTOP", "OTHER", start).length, is(0));
		assertThat(logService.listBetween("TESTOP", "TESTSERVER", start, end).length, is(2));
		// Gold sums to 1000 + 2000 = 3000. An empty window still yields 0 for money instead of a
		// missing entry.
		assertThat(logService.listSumBetween("TESTOP", "TESTSERVER", start, end).get("gold"), is(3000L));
		assertThat(logService.listSumBetween("TESTOP", "TESTSERVER", end, end + 1).get("money"), is(0L));

		ChargeLog log = logService.listByOrder("TESTOP", "TESTSERVER", "LOG2").get(0);
		assertThat(log.getMoney(), is(20));
		// Deleting the fetched entity also removes it from order lookups.
		logService.delete(log);
		assertThat(logService.listByOrder("TESTOP", "TESTSERVER", "LOG2").size(), is(0));
	}

	@Test
	public void tokens_expire() throws InterruptedException {
		Server server = serverFacade.getServer("TESTOP", "TESTSERVER");
		assertThat(tokenFacade.add("T1", server, 9L), is(true));
		// A second add under an existing id is refused, and the first target, 9, is kept.
		assertThat(tokenFacade.add("T1", server, 10L), is(false));
		assertThat(tokenFacade.get("T1").getTarget(), is(9L));

		Token token = Token.valueOf("T2", server, 9L);
		// A 300 ms timeout against a 1 s sleep leaves a wide margin. Afterwards the token is gone,
		// and adding the same, now expired, token is refused.
		token.setTimeout(new Date(System.currentTimeMillis() + 300));
		assertThat(tokenFacade.add(token), is(true));
		Thread.sleep(1000);
		assertThat(tokenFacade.get("T2"), nullValue());
		assertThat(tokenFacade.add(token), is(false));
	}
}
