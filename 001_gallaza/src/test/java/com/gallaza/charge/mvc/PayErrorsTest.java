package com.gallaza.charge.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.gallaza.charge.entity.Server;
import com.gallaza.charge.facade.ChargeFacade;
import com.gallaza.charge.service.LogService;
import com.gallaza.charge.util.CryptUtil;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The refusals the charges rest on, through the signed user charge (plain replies) and kaiying
 * (JSON replies), plus the endpoints whose checks differ.
 */
public class PayErrorsTest extends ControllerTestSupport {

	@Autowired
	private PayController pay;

	@Autowired
	private LogService logService;

	@Autowired
	private ChargeFacade chargeFacade;

	/**
	 * The stub keeps its gold across test methods, so each check compares against the gold read
	 * just before the test.
	 */
	private long before;

	@Before
	public void gold() {
		before = stub.getGold(1001);
	}

	/**
	 * Signs md5(order + KEY), the rule every OP server row here checks against its key.
	 */
	private String user(String server, long userId, int goodsId, String order) {
		return pay.userCharge("OP", server, userId, goodsId, order, CryptUtil.md5(order + KEY));
	}

	/** kaiying's 10 yuan on its server sid. */
	private String kaiying(int sid, String order, String uid) {
		// The fields are joined in this order: uid, sid, time, order, "A", the two amounts, "#"
		// and then the key. Changing the arguments passed to the call means changing this string
		// the same way.
		String sign = CryptUtil.md5(uid + sid + "1700000000" + order + "A" + "1000" + "1000" + "#" + KEY);
		return pay.kaiyingChargeByUid(order, "A", sid, uid, 1000, 1000, 1700000000, sign);
	}

	/** kaiying's server "1" at the stand-in. */
	private Server kaiyingServer() {
		// Created once, then every later call returns the same row.
		if (serverFacade.getServer("kaiying", "1") == null) {
			serverFacade.createServer(Server.valueOf("kaiying", "1", "127.0.0.1", stub.getHttpPort(), KEY));
		}
		return serverFacade.getServer("kaiying", "1");
	}

	/**
	 * A refused charge must leave no log row and must not change the gold.
	 */
	private void nothingCharged(String server, String order) {
		assertEquals(0, logService.listByOrder("OP", server, order).size());
		assertEquals(before, stub.getGold(1001));
	}

	@Test
	public void badSignAndUnknownServer() {
		// Plain replies: -3 for a wrong sign and -2 for an unknown server. kaiying answers code 11
		// for sid 9 because that sid has no server row yet.
		assertEquals("-3", pay.userCharge("OP", "HTTP", 1001, 8438, "E1", CryptUtil.md5("E1" + "OTHER")));
		assertEquals("-2", user("NONE", 1001, 8438, "E1"));
		assertEquals("{\"code\":11,\"message\":\"INVALID_SERVER\"}", kaiying(9, "E1", "1001"));
		kaiyingServer();
		// Server 1 exists now, so the refusal comes from the sign.
		assertEquals("{\"code\":-3,\"message\":\"INVAILD_SIGN\"}",
				pay.kaiyingChargeByUid("E1", "A", 1, "1001", 1000, 1000, 1700000000, CryptUtil.md5("E1")));
		// hortor checks the sign inside ext before it looks for a server
		MockHttpServletRequest r = new MockHttpServletRequest();
		// ext is server.player.fen followed by a sign over those three; this sign is made with
		// "other".
		r.addParameter("ext", "1.1001.1000." + CryptUtil.md5("1" + "1001" + "1000" + "other"));
		assertEquals("{\"code\":-3,\"message\":\"INVAILD_SIGN\"}", pay.hortorCharge(r));
		// yy knows no server for an operator its role ids don't name (1001 names operator 0)
		assertEquals("{\"code\":-11,\"message\":\"NO_RETRIAL_ERROR\"}",
				pay.yyCharge("g", "u", "S", "E1", "T", "10", "1000", "1001", "1", "x", "sign"));
		nothingCharged("HTTP", "E1");
	}

	@Test
	public void amountOutsideTheTiers() {
		// Goods ids just below and just above 8438 are refused; PayJobsTest shows 8438 going
		// through at 10 yuan and 1000 gold.
		assertEquals("-3", user("HTTP", 1001, 8437, "E2"));
		assertEquals("-3", user("HTTP", 1001, 8449, "E2"));
		kaiyingServer();
		// The sign is valid here, so CHARGE_FAILURE comes from 3000 being outside the tiers.
		String sign = CryptUtil.md5("1001" + "1" + "1700000000" + "E2" + "A" + "3000" + "3000" + "#" + KEY);
		assertEquals("{\"code\":-6,\"message\":\"CHARGE_FAILURE\"}",
				pay.kaiyingChargeByUid("E2", "A", 1, "1001", 3000, 3000, 1700000000, sign));
		// aiweiyou: product and rmb must name the same tier
		serverFacade.createServer(Server.valueOf("aiweiyou", "1", "127.0.0.1", stub.getHttpPort(), KEY));
		MockHttpServletRequest r = new MockHttpServletRequest();
		r.addParameter("userdata", "1.1001");
		// 9539 with rmb 10 is refused; PayJobsTest shows 9538 with rmb 10.00 going through.
		r.addParameter("product_id", "9539");
		r.addParameter("rmb", "10");
		r.addParameter("trans_id", "E2");
		r.addParameter("sign", CryptUtil.md5("product_id=9539&rmb=10&trans_id=E2&userdata=1.1001&key=" + KEY));
		assertEquals("-3", pay.aiweiyouCharge(r));
		nothingCharged("HTTP", "E2");
	}

	/** An order already logged is answered as done and not charged again; one the game server already took is not logged. */
	@Test
	public void duplicateOrderAlreadyLogged() {
		// The repeated order still answers success, but it is logged only once and credited only
		// once.
		assertEquals("success", user("HTTP", 1001, 8438, "D1"));
		assertEquals("success", user("HTTP", 1001, 8438, "D1"));
		assertEquals(1, logService.listByOrder("OP", "HTTP", "D1").size());
		assertEquals(before + 1000, stub.getGold(1001));
		// the same order on another server row: not logged there, but the game server answers -8803
		serverFacade.createServer(Server.valueOf("OP", "HTTP2", "127.0.0.1", stub.getHttpPort(), KEY));
		assertEquals("success", user("HTTP2", 1001, 8438, "D1"));
		assertEquals(0, logService.listByOrder("OP", "HTTP2", "D1").size());
		kaiyingServer();
		assertEquals("{\"code\":1,\"message\":\"\"}", kaiying(1, "D2", "1001"));
		assertEquals("{\"code\":-2,\"message\":\"DUPLICATE_ORDER\"}", kaiying(1, "D2", "1001"));
		// 1000 for D1 and 1000 for D2. The HTTP2 retry of D1 and the repeated D2 added nothing.
		assertEquals(before + 2000, stub.getGold(1001));
	}

	/** While another charge holds the order, a second one is answered as a duplicate; once released it goes through. */
	@Test
	public void duplicateOrderHeldByAnotherCharge() {
		assertFalse(chargeFacade.isExist(http, "D3"));
		assertEquals("success", user("HTTP", 1001, 8438, "D3"));
		assertFalse(chargeFacade.isExist(kaiyingServer(), "D3"));
		// kaiying's row holds nothing for D3, yet the charge is answered as a duplicate.
		assertEquals("{\"code\":-2,\"message\":\"DUPLICATE_ORDER\"}", kaiying(1, "D3", "1001"));
		nothingCharged("HTTP", "D3");
		// After release, the same order on HTTP is logged once and credited once.
		chargeFacade.release(http, "D3");
		assertEquals("success", user("HTTP", 1001, 8438, "D3"));
		assertEquals(1, logService.listByOrder("OP", "HTTP", "D3").size());
		assertEquals(before + 1000, stub.getGold(1001));
	}

	/** The game server doesn't know the user (-8801): refused, nothing logged, the order freed for a retry. */
	@Test
	public void unknownUser() {
		// 9999 is unknown to the stub, so the plain reply is -4.
		assertEquals("-4", user("HTTP", 9999, 8438, "E3"));
		kaiyingServer();
		assertEquals("{\"code\":-1,\"message\":\"USER_NOT_FOUND\"}", kaiying(1, "E4", "9999"));
		nothingCharged("HTTP", "E3");
		// The refused order E3 is free again, so it can go through for a known user.
		assertEquals("success", user("HTTP", 1001, 8438, "E3"));
	}

	/** A game server nobody listens for: the SocketException answer, nothing logged, the order freed. */
	@Test
	public void gameServerDown() throws Exception {
		// Binding port 0 and closing the socket leaves a port that nothing listens on, so the
		// connect fails.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Server down = Server.valueOf("OP", "DOWN", "127.0.0.1", port, KEY);
		serverFacade.createServer(down);
		assertEquals("-8", user("DOWN", 1001, 8438, "E5"));
		serverFacade.createServer(Server.valueOf("kaiying", "2", "127.0.0.1", port, KEY));
		assertEquals("{\"code\":-8,\"message\":\"SOCKET_ERROR\"}", kaiying(2, "E5", "1001"));
		nothingCharged("DOWN", "E5");
		// The failed charge must not leave the order held.
		assertFalse(chargeFacade.isExist(down, "E5"));
	}
}
