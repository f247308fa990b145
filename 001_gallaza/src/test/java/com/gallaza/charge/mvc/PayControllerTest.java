/*
 * Runs pay-flow setup against the full Spring context loaded from the two XML files. first_at_all
 * registers a server for operator OP and server TEST, and keeps it for the later tests. Each later
 * test builds a sign as the MD5 of an order id plus that server's encryption key, the same formula
 * IndexController.postUser uses. test_extra first stores four extra-reward entries whose
 * expressions name that operator and server.
 */
package com.gallaza.charge.mvc;

import com.gallaza.charge.entity.Extra;
import com.gallaza.charge.entity.Server;
import com.gallaza.charge.facade.ChargeFacade;
import com.gallaza.charge.facade.ExtraFacade;
import com.gallaza.charge.facade.ServerFacade;
import com.gallaza.charge.service.LogService;
import com.gallaza.charge.util.CryptUtil;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * PayController测试
 * 
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = { "/applicationContext.xml", "/servlet-context.xml" })
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // first_at_all sorts before the test_* methods that use its server
public class PayControllerTest {
	@Autowired
	private ServerFacade serverFacade;
	@Autowired
	private ExtraFacade extraFacade;
	@Autowired
	private PayController payController;

	// Static because JUnit creates a new instance for each test method, so an instance field set
	// in first_at_all would be empty in the others.
	public static Server server;

	@Autowired
	private ChargeFacade chargeFacade;
	@Autowired
	private LogService logService;

	@Test
	public void first_at_all() {
		Server server = Server.valueOf("OP", "TEST", "127.0.0.1", 10101,
				"testkey");
		serverFacade.createServer(server);
		PayControllerTest.server = server;
	}

	/**
	 * 基本的充值测试
	 */
	@Test
	public void test_basic_success() throws Exception {
		// Reads server set by first_at_all; if that test has not run, server is null and this line
		// throws.
		CryptUtil.md5("ORDER1" + server.getEncryptionKey());
	}

	/**
	 * 基本的充值测试
	 */
	@Test
	public void test_basic_error() throws Exception {
		CryptUtil.md5("ORDER2" + server.getEncryptionKey());
	}

	/**
	 * 额外收益的充值测试，创建若干额外收益信息
	 * 
	 * @throws Exception
	 */
	@Test
	public void test_extra() throws Exception {
		// The third and fourth arguments are expression strings over operator, server, first,
		// current and total, written to match the OP and TEST server above.
		Extra extra = Extra.valueOf("测试礼包-金币100", "3_100", "true", "first >= 100");
		extraFacade.create(extra);
		extra = Extra.valueOf("测试铜币-200", "1_200", "operator == 'OP'", "true");
		extraFacade.create(extra);
		extra = Extra.valueOf("测试礼券-300", "2_300", "server == 'TEST'",
				"current >= 200");
		extraFacade.create(extra);
		extra = Extra.valueOf("测试礼券-111", "1_1|2_1|3_1",
				"operator == 'OP' and server == 'TEST'", "total >= 300");
		// Only this last entry is marked repeatable; the other three keep the default from
		// valueOf.
		extra.setCanRepeat(true);
		extraFacade.create(extra);
		CryptUtil.md5("EXTRA1" + server.getEncryptionKey());
	}
}
