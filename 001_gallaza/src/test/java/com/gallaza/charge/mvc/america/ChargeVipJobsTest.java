/*
 * Checks chargeVip on server r2game/S1, registered at the stub's socket port before each test. A
 * correctly signed pipe-separated p credits 300 gold to player 1001 and stores a log with target
 * 1001, money 10 in CNY and remark CHARGE_VIP. A bad sign returns 1 and credits nothing to player
 * 1002.
 */
package com.gallaza.charge.mvc.america;

import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;

import com.gallaza.charge.entity.ChargeLog;
import com.gallaza.charge.entity.Server;
import com.gallaza.charge.mvc.ControllerTestSupport;
import com.gallaza.charge.service.LogService;
import com.gallaza.charge.util.CryptUtil;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * payvip: monthly VIP over the socket (module 103) on the server r2game/S1 of the stand-in.
 */
public class ChargeVipJobsTest extends ControllerTestSupport {

	@Autowired
	private ChargeVipController chargeVipController;
	@Autowired
	private LogService logService;

	@Before
	public void r2gameServer() {
		// Registered once, at the socket port rather than the HTTP one.
		if (serverFacade.getServer("r2game", "S1") == null) {
			serverFacade.createServer(Server.valueOf("r2game", "S1", "127.0.0.1", stub.getSocketPort(), KEY));
		}
	}

	@Test
	public void signed_p_opens_vip() {
		// The sign is the md5 of the nine fields run together followed by R2GAME_KEY, and it
		// travels as the tenth field of p.
		String sign = CryptUtil.md5("V1monthcardalicealice10300130S1R2GAME_KEY");
		assertThat(chargeVipController.chargeVip("V1|month|card|alice|alice|10|300|1|30|" + sign, "S1", "", ""), is(0));

		assertThat(stub.getGold(1001), is(300L));
		ChargeLog log = logService.listByOrder("r2game", "S1", "V1").get(0);
		assertThat(log.getTarget() + ":" + log.getMoney() + ":" + log.getCurrency() + ":" + log.getRemark(), is("1001:10:CNY:CHARGE_VIP"));
	}

	@Test
	public void bad_sign_answers_1() {
		assertThat(chargeVipController.chargeVip("V2|month|card|bob|bob|10|300|1|30|bad", "S1", "", ""), is(1));
		// Gold 0 shows the bad sign stopped the charge before anything reached the stub.
		assertThat(stub.getGold(1002), is(0L));
	}
}
