package com.gallaza.charge.mvc.tencent;

import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;

import com.gallaza.charge.entity.Extra;
import com.gallaza.charge.entity.type.ChargeLogStatus;
import com.gallaza.charge.facade.ExtraFacade;
import com.gallaza.charge.mvc.ControllerTestSupport;
import com.gallaza.charge.mvc.admin.LogController;
import com.gallaza.charge.service.LogService;
import com.gallaza.charge.util.CryptUtil;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The extras rule on the Tencent callback, with the PayControllerTest extras on the server
 * OP/HTTP: a present (command 10002) is sent and its extra log kept for each extra the
 * charge meets, and nothing for a charge that meets none.
 */
public class CallbackExtrasTest extends ControllerTestSupport {

	@Autowired
	private TokenController tokenController;
	@Autowired
	private CallbackController callbackController;
	@Autowired
	private ExtraFacade extraFacade;
	@Autowired
	private LogService logService;
	@Autowired
	private SessionFactory sessionFactory;
	@Autowired
	private LogController logController;

	@Before
	public void extras() {
		// Made only when no valid extra exists, since @Before runs for every test against the same
		// store.
		if (extraFacade.getVailds().isEmpty()) {
			extraFacade.create(Extra.valueOf("测试礼包-金币100", "3_100", "true", "first >= 100"));
			extraFacade.create(Extra.valueOf("测试礼券-300", "2_300", "server == 'HTTP'", "current >= 200"));
			Extra extra = Extra.valueOf("测试礼券-111", "1_1|2_1|3_1", "operator == 'OP' and server == 'HTTP'", "total >= 300");
			// Only this one, the total rule, may be granted more than once.
			extra.setCanRepeat(true);
			extraFacade.create(extra);
		}
	}

	@Test
	public void charge_meeting_requirements_gets_presents() {
		// Running totals are 100, 400 and 600; E1 meets only first >= 100, E2 also meets current
		// >= 200 and total >= 300.
		assertThat(charge("E1", 1001, 100), is("[测试礼包-金币100]"));
		assertThat(charge("E2", 1001, 300), is("[测试礼券-111, 测试礼券-300]"));
		// the first two are not repeated, the total one is
		assertThat(charge("E3", 1001, 200), is("[测试礼券-111]"));
		assertThat(logService.listByOrder("OP", "HTTP", "E3").get(0).getStatus(), is(ChargeLogStatus.COMPLETE));
		// an order that got extras can still be deleted by the admin
		assertThat(logController.deleteOrder("OP", "HTTP", "E2").getContent(), is("1"));
	}

	@Test
	public void charge_meeting_none_gets_nothing() {
		// 50 is below every threshold, and only the charge log is kept for N1.
		assertThat(charge("N1", 1002, 50), is("[]"));
		assertThat(logService.listByOrder("OP", "HTTP", "N1").size(), is(1));
	}

	/** Charges amt through the callback and gives the names of the extras sent for it. */
	private String charge(String order, long target, int amt) {
		// The sign is md5 of target, order and KEY, e.g. "1001E1" followed by KEY.
		tokenController.save("OP", "HTTP", target, order, CryptUtil.md5(target + order + KEY));
		// Parameter names in alphabetical order, each followed by its value, then APPKEY.
		String sig = CryptUtil.md5("amt" + amt + "appidAbillnoBopenidopayitem1001*10*1token" + order + "ts1APPKEY");
		assertThat(callbackController.callback("o", "A", "1", "1001*10*1", "" + amt, order, "B", sig, null, null).getRet(), is(0));
		Session session = sessionFactory.openSession();
		try {
			// Only extras sent with result 0 count; ordering by name keeps the string stable.
			List<?> names = session.createQuery("select e.extra.name from ExtraLog e where e.orderId = ? and e.result = 0"
					+ " order by e.extra.name").setString(0, order).list();
			return names.toString();
		} finally {
			session.close();
		}
	}
}
