/*
 * Runs the admin controllers directly. Each test creates data through one call, reads it back
 * through another, and checks the HTTP status, including NOT_FOUND once the item is gone. The log
 * tests store ChargeLogs through ChargeFacade in charge, then filter them by time, server and
 * order. orders turns the returned PayLogs into a comma-joined order list for comparison. http,
 * from the support class, is the server filed as OP/HTTP.
 */
package com.gallaza.charge.mvc.admin;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.junit.Assert.assertThat;

import com.gallaza.charge.entity.AllowIp;
import com.gallaza.charge.entity.ChargeLog;
import com.gallaza.charge.entity.Extra;
import com.gallaza.charge.entity.ExtraLog;
import com.gallaza.charge.entity.Server;
import com.gallaza.charge.entity.type.ExtraStatus;
import com.gallaza.charge.facade.ChargeFacade;
import com.gallaza.charge.model.PayLog;
import com.gallaza.charge.mvc.ControllerTestSupport;

import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The admin jobs through their controllers: allowed IPs, extras, servers and charge logs.
 */
public class AdminJobsTest extends ControllerTestSupport {

	@Autowired
	private IpController ipController;
	@Autowired
	private ExtraController extraController;
	@Autowired
	private ServerController serverController;
	@Autowired
	private LogController logController;
	@Autowired
	private ChargeFacade chargeFacade;

	@Test
	public void ips_create_list_delete() {
		ResponseEntity<AllowIp> created = ipController.create(AllowIp.valueOf("10.2.*.*"));
		assertThat(created.getStatusCode(), is(HttpStatus.CREATED));
		String id = created.getBody().getId();
		// Index 0 is checked, so this needs no other allowed IP stored when the test runs.
		assertThat(ipController.listAll().getBody()[0].getId(), is(id));

		assertThat(ipController.delete(id).getStatusCode(), is(HttpStatus.OK));
		assertThat(ipController.listAll().getBody().length, is(0));
		// Deleting the same id a second time gives NOT_FOUND rather than OK.
		assertThat(ipController.delete(id).getStatusCode(), is(HttpStatus.NOT_FOUND));
	}

	@Test
	public void extras_create_list_invalidate() {
		ResponseEntity<Extra> created = extraController.create(Extra.valueOf("gift", "3_100", "true", "first >= 100"));
		assertThat(created.getStatusCode(), is(HttpStatus.CREATED));
		Extra extra = created.getBody();
		assertThat(Arrays.asList(extraController.vailds().getBody()).contains(extra), is(true));

		ResponseEntity<Extra> invalidated = extraController.invalidate(extra.getId());
		assertThat(invalidated.getStatusCode(), is(HttpStatus.OK));
		// invalidate returns the extra with status INVAILD, which drops it from vailds;
		// invalidating it again answers NOT_FOUND.
		assertThat(invalidated.getBody().getStatus(), is(ExtraStatus.INVAILD));
		assertThat(Arrays.asList(extraController.vailds().getBody()).contains(extra), is(false));
		assertThat(extraController.invalidate(extra.getId()).getStatusCode(), is(HttpStatus.NOT_FOUND));
	}

	@Test
	public void server_create_then_found() {
		ResponseEntity<Server> created = serverController.create(Server.valueOf("OP1", "S1", "127.0.0.1", 8080, KEY));
		assertThat(created.getStatusCode(), is(HttpStatus.CREATED));
		assertThat(created.getBody().getId(), notNullValue());

		ResponseEntity<Server> again = serverController.create(Server.valueOf("OP1", "S1", "127.0.0.1", 8080, KEY));
		// Creating the same operator and server again answers FOUND with the existing server's id.
		assertThat(again.getStatusCode(), is(HttpStatus.FOUND));
		assertThat(again.getBody().getId(), is(created.getBody().getId()));
	}

	@Test
	public void server_get() {
		ResponseEntity<Server> got = serverController.get("OP", "HTTP");
		assertThat(got.getStatusCode(), is(HttpStatus.OK));
		assertThat(got.getBody().getPort(), is(stub.getHttpPort()));
		assertThat(serverController.get("OP", "NONE").getStatusCode(), is(HttpStatus.NOT_FOUND));
	}

	@Test
	public void servers_list() {
		assertThat(Arrays.asList(serverController.listAll().getBody()).contains(http), is(true));
	}

	@Test
	public void server_update() {
		Server server = serverController.create(Server.valueOf("OP2", "S2", "127.0.0.1", 8080, KEY)).getBody();
		// Operator and server are null in the update body; the get by OP2/S2 below shows they stay
		// as they were while ip, port and key change.
		ResponseEntity<Server> updated = serverController.update(server.getId(), Server.valueOf(null, null, "192.168.1.131", 1234, "K2"));
		assertThat(updated.getStatusCode(), is(HttpStatus.OK));

		Server got = serverController.get("OP2", "S2").getBody();
		assertThat(got.getIp() + ":" + got.getPort() + " " + got.getEncryptionKey(), is("192.168.1.131:1234 K2"));
		// An unknown id answers NOT_FOUND.
		assertThat(serverController.update("NONE", got).getStatusCode(), is(HttpStatus.NOT_FOUND));
	}

	@Test
	public void server_delete() {
		Server server = serverController.create(Server.valueOf("OP3", "S3", "127.0.0.1", 8080, KEY)).getBody();
		assertThat(serverController.delete(server.getId()).getStatusCode(), is(HttpStatus.OK));
		assertThat(serverController.get("OP3", "S3").getStatusCode(), is(HttpStatus.NOT_FOUND));
	}

	@Test
	public void logs_after_time() {
		// Set one millisecond back, so a log stamped in the same millisecond still falls after
		// time.
		long time = System.currentTimeMillis() - 1;
		charge(http, "L1", 10);
		assertThat(orders(logController.list(time).getBody()), is("L1"));
	}

	@Test
	public void logs_of_server_after_time() {
		long time = System.currentTimeMillis() - 1;
		charge(http, "L2", 10);
		charge(socket, "L3", 10);
		assertThat(orders(logController.list("OP", "HTTP", time).getBody()), is("L2"));
	}

	@Test
	public void logs_between() throws Exception {
		long start = System.currentTimeMillis() - 1;
		charge(http, "L4", 10);
		// The sleeps keep L4 before end and L5 after it even with a coarse millisecond clock.
		Thread.sleep(5);
		long end = System.currentTimeMillis();
		Thread.sleep(5);
		charge(http, "L5", 10);
		assertThat(orders(logController.between("OP", "HTTP", start, end).getBody()), is("L4"));
	}

	@Test
	public void logs_sum() {
		long start = System.currentTimeMillis() - 1;
		charge(http, "L6", 10);
		charge(http, "L7", 20);
		charge(socket, "L8", 40);
		Map<String, Long> sum = logController.sum("OP", "HTTP", start, System.currentTimeMillis() + 1).getBody();
		// L6 and L7 on HTTP sum to 30 money and 300 gold, since charge sets gold to ten times
		// money; L8 on socket is left out.
		assertThat(sum.get("money") + "/" + sum.get("gold"), is("30/300"));
	}

	@Test
	public void logs_by_order() {
		charge(http, "L9", 10);
		assertThat(logController.orders("OP", "HTTP", "L9").getBody().get(0).getMoney(), is(10));
		assertThat(logController.orders("OP", "SOCKET", "L9").getBody().size(), is(0));
	}

	@Test
	public void logs_delete_by_order() {
		charge(http, "L10", 10);
		// deleteOrder gives the deleted count as text: 1 the first time, 0 once the order is gone.
		assertThat(logController.deleteOrder("OP", "HTTP", "L10").getContent(), is("1"));
		assertThat(logController.orders("OP", "HTTP", "L10").getBody().size(), is(0));
		assertThat(logController.deleteOrder("OP", "HTTP", "L10").getContent(), is("0"));
	}

	private void charge(Server server, String order, int money) {
		// Order on server for player 1001 in CNY with gold ten times money, e.g. money 20 gives
		// gold 200.
		ChargeLog log = ChargeLog.valueOf(server, order, 1001, Currency.getInstance("CNY"), money, money * 10, 0, "alice", 1001, "");
		// Saved with no extra logs, and its statistics are computed against an empty set of
		// extras.
		chargeFacade.save(log, new HashSet<ExtraLog>(), chargeFacade.getStatistics(log, Collections.<Extra> emptySet()));
	}

	private static String orders(PayLog[] logs) {
		StringBuilder builder = new StringBuilder();
		for (PayLog log : logs) {
			// A comma goes only between orders, so an empty array gives an empty string.
			builder.append(builder.length() == 0 ? "" : ",").append(log.getOrder());
		}
		return builder.toString();
	}
}
