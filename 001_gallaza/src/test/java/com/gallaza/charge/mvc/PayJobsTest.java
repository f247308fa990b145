/*
 * Calls each platform's charge callback on PayController directly, with the parameters and sign
 * built here as each platform is expected to send them, and checks the exact reply string each
 * platform gets on success. Most tests first register the operator's server "1" at the stub's HTTP
 * port with server(), make one controller call, and hand the order to charged. charged compares
 * the stored ChargeLog and the gold gained since the @Before snapshot. md5, map, join, request and
 * body build the inputs, while token, flag, papa, keySigned and qure hold the sign recipes that
 * several platforms share.
 */
package com.gallaza.charge.mvc;

import static org.junit.Assert.assertEquals;

import com.gallaza.charge.entity.ChargeLog;
import com.gallaza.charge.entity.Server;
import com.gallaza.charge.service.LogService;
import com.gallaza.charge.util.CryptUtil;
import com.gallaza.stub.GameServerStub;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Each platform's charge, signed as the platform signs it: 10 yuan (goods 8438, 1000 gold) for
 * user 1001 on the platform's server "1"; the platform's success reply comes back, the ChargeLog is
 * stored and the stand-in game server credited the gold.
 */
public class PayJobsTest extends ControllerTestSupport {

	/**
	 * Success reply shared by kaiying, h59377, h552wan, qure and qureios; yiyu, yy and the others
	 * answer in their own forms.
	 */
	private static final String OK_CODE_1 = "{\"code\":1,\"message\":\"\"}";

	@Autowired
	private PayController pay;

	@Autowired
	private LogService logService;

	/**
	 * Gold of player 1001 on the shared stub, read before each test, so charged can check a gain
	 * of exactly 1000 whatever earlier tests credited.
	 */
	private long before;

	@Before
	public void gold() {
		before = stub.getGold(1001);
	}

	/** The operator's server "1", at the stand-in's HTTP side. */
	private void server(String operator) {
		// Creates the server only when none is registered for the operator, so a repeat call adds
		// no duplicate; it is given KEY, the key most signs below end with.
		if (serverFacade.getServer(operator, "1") == null) {
			serverFacade.createServer(Server.valueOf(operator, "1", "127.0.0.1", stub.getHttpPort(), KEY));
		}
	}

	private void charged(String operator, String server, String order) {
		// Exactly one log must exist for the order under that operator and server.
		List<ChargeLog> logs = logService.listByOrder(operator, server, order);
		assertEquals(1, logs.size());
		assertEquals(10, logs.get(0).getMoney());
		assertEquals(1000, logs.get(0).getGold());
		assertEquals(8438, logs.get(0).getGoodsId());
		// The gain is measured against before, so it holds only if nothing else credits player
		// 1001 during the test.
		assertEquals(before + 1000, stub.getGold(1001));
	}

	/**
	 * Server "1" is the id server() registers; user() passes HTTP through the three-argument form
	 * instead.
	 */
	private void charged(String operator, String order) {
		charged(operator, "1", order);
	}

	private static String md5(String s) {
		return CryptUtil.md5(s);
	}

	/**
	 * Builds a key-sorted map from alternating key, value arguments. An odd count throws at kv[i +
	 * 1], and a repeated key keeps its last value. The sorting gives the key order the join-based
	 * signs rely on.
	 */
	private static TreeMap<String, String> map(String... kv) {
		TreeMap<String, String> m = new TreeMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	/** k=v pairs in key order, joined by sep. */
	private static String join(Map<String, String> m, String sep) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : m.entrySet()) {
			// No separator goes before the first pair, e.g. {a=1, b=2} with "&" gives "a=1&b=2".
			// An empty map gives "", and sep "" runs the pairs together, as hortor's sign needs.
			sb.append(sb.length() == 0 ? "" : sep).append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	/**
	 * Sets form parameters only; the request carries no body.
	 */
	private static MockHttpServletRequest request(Map<String, String> params) {
		MockHttpServletRequest r = new MockHttpServletRequest();
		for (Map.Entry<String, String> e : params.entrySet()) {
			r.addParameter(e.getKey(), e.getValue());
		}
		return r;
	}

	private static MockHttpServletRequest body(String json) {
		MockHttpServletRequest r = new MockHttpServletRequest();
		// The JSON goes into the body as UTF-8 bytes, for callbacks that read raw content (uc,
		// h507073) rather than parameters.
		r.setContent(json.getBytes(StandardCharsets.UTF_8));
		return r;
	}

	/** wanweiyou, yunos and nineling: md5 of their k=v list ending in appkey. */
	private static String token(String order) {
		// The fields come in this fixed order with the same values the three tests pass, so only
		// the order id varies; remarks stays empty but keeps its place in the string.
		return md5("orderid=" + order + "&username=alice&productname=gold&amount=10&roleid=1001&serverid=1"
				+ "&appid=7&paytime=1700000000&remarks=&appkey=" + KEY);
	}

	/** warmblood, gaore, gaoreandroid, h51377 and h5915: md5(uid money time sid orderid ext key). */
	private static String flag(String order) {
		// u, 10, T, 1 and 1001 match the uid, money, time, server and ext arguments the five tests
		// pass around the order.
		return md5("u" + "10" + "T" + "1" + order + "1001" + KEY);
	}

	/** papa and papaios: md5(app_key key k=v&... in key order); time and uid sort after sign. */
	private static MockHttpServletRequest papa(String order) {
		// In key order the signed string runs app_extra1, app_key, app_server, money_amount,
		// pa_open_order_id, time, uid; app_extra1 carries player 1001 and app_server the server 1.
		TreeMap<String, String> p = map("app_key", "ak", "app_server", "1", "money_amount", "10.00",
				"app_extra1", "1001", "pa_open_order_id", order, "time", "1700000000", "uid", "u");
		// sign is put in after join runs, so it is not part of the string it signs.
		p.put("sign", md5("ak" + KEY + join(p, "&")));
		return request(p);
	}

	/** aiweiyou, unicorn and taoyou: md5(k=v&... in key order, empty values left out, then key=...). */
	private static MockHttpServletRequest keySigned(TreeMap<String, String> p, String... unsigned) {
		// Signs whatever p holds at this point; the unsigned pairs are added afterwards, so they
		// reach the request but not the sign. An odd count of them throws.
		p.put("sign", md5(join(p, "&") + "&key=" + KEY));
		for (int i = 0; i < unsigned.length; i += 2) {
			p.put(unsigned[i], unsigned[i + 1]);
		}
		return request(p);
	}

	private static MockHttpServletRequest qure(String order) {
		// The sign joins the values as order, username, server, coin, extra and time, not in the
		// key order of the map.
		return request(map("order_id", order, "username", "alice", "server_id", "1", "game_coin", "1000",
				"extra_info", "1001", "time", "T", "sign", md5(order + "alice" + "1" + "1000" + "1001" + "T" + KEY)));
	}

	@Test
	public void wanweiyou() {
		server("wanweiyou");
		assertEquals("success", pay.chargeByUsername("WW1", "alice", "gold", 10, "1001", "1", 7, 1700000000, "",
				token("WW1")));
		charged("wanweiyou", "WW1");
	}

	@Test
	public void yunos() {
		server("yunos");
		assertEquals("success", pay.yunosCharge("YO1", "alice", "gold", 10, "1001", "1", 7, 1700000000, "",
				token("YO1")));
		charged("yunos", "YO1");
	}

	@Test
	public void kaiying() {
		server("kaiying");
		// The two 1000 values come again as the fifth and sixth arguments, and '#' sits between
		// them and the key.
		String sign = md5("1001" + "1" + "1700000000" + "KY1" + "A1" + "1000" + "1000" + "#" + KEY);
		assertEquals(OK_CODE_1, pay.kaiyingChargeByUid("KY1", "A1", 1, "1001", 1000, 1000, 1700000000, sign));
		charged("kaiying", "KY1");
	}

	@Test
	public void tanwan() {
		server("tanwan");
		// In key order trade_no comes last; its 1.1001 carries server 1 and player 1001, and the
		// key follows with no separator.
		String sign = md5("notify_time=T&out_trade_no=TW1&total_fee=10.00&trade_no=1.1001" + KEY);
		assertEquals("success", pay.tanWanCharge("TW1", "1.1001", "10.00", "T", sign));
		charged("tanwan", "TW1");
	}

	@Test
	public void yiyu() {
		server("yiyu");
		String sign = md5("appId=9&ext=1001&money=10&orderid=YI1&serverId=1&time=1700000000&uid=u&" + KEY);
		// yiyu's success is code 0, and its sign puts a trailing & before the key.
		assertEquals("{\"code\":0,\"message\":\"\"}", pay.yiyuCharge("9", "1001", 10, "YI1", "1", 1700000000, "u", sign));
		charged("yiyu", "YI1");
	}

	/** yy takes the operator from the role id (6 = yy): a player with such an id on a stand-in of its own. */
	@Test
	public void yy() throws Exception {
		// Puts 6 in the bits from 48 up and player 1001 below: 6 × 281474976710656 + 1001 =
		// 1688849860264937.
		long role = 6L << 48 | 1001;
		// A second GameServerStub holding this role as carol, so the gold lands on a server only
		// this test uses; it must be started before its port is read.
		GameServerStub yy = new GameServerStub(role + ":carol");
		yy.start(0, 0);
		try {
			// Registered without server()'s null check, at the new stub's HTTP port.
			serverFacade.createServer(Server.valueOf("yy", "1", "127.0.0.1", yy.getHttpPort(), KEY));
			String sign = md5("amount=10&extData=x&game=g&gameCoin=1000&guid=u&orderTime=T&payId=YY1&roleId=" + role
					+ "&sdkOrderId=S1&server=1" + KEY);
			assertEquals("{\"code\":200,\"message\":\"\"}",
					pay.yyCharge("g", "u", "S1", "YY1", "T", "10", "1000", String.valueOf(role), "1", "x", sign));
			assertEquals(1, logService.listByOrder("yy", "1", "YY1").size());
			// Checked as an absolute 1000 on the new stub, not against before, which belongs to
			// the shared stub.
			assertEquals(1000, yy.getGold(role));
		} finally {
			// Stopped in finally, so a failed assertion does not leave the stub running.
			yy.stop();
		}
	}

	@Test
	public void lianyunyy() {
		server("lianyunyy");
		String data = "{\"serverid\":\"1\",\"roleid\":\"1001\",\"amount\":\"10\",\"orderid\":\"LY1\"}";
		// The sign is the md5 of the JSON text itself plus ';' and the key, so data must be passed
		// exactly as it was signed.
		assertEquals("{\"code\":\"CODE_SUCCESS\",\"message\":\"\"}", pay.lianyunyyCharge(md5(data + ";" + KEY), data));
		charged("lianyunyy", "LY1");
	}

	@Test
	public void h5602() {
		server("h5602");
		// The Base64 text, not the decoded query, is what gets signed; extraParam 1.1001 names
		// server and player.
		String auth = Base64.getEncoder().encodeToString(
				"rmb=10&billno=H61&extraParam=1.1001".getBytes(StandardCharsets.UTF_8));
		assertEquals("1", pay.h5602Charge(auth, md5(auth + KEY)));
		charged("h5602", "H61");
	}

	@Test
	public void bearci() {
		server("bearci");
		String sign = md5("appId=9&cash=1000&extra=1&game_uid=1001&isTest=0&nonce_str=n&order_id=BC1"
				+ "&product_id=8438&result=1&transaction_id=t&uid=u" + KEY);
		assertEquals("OK", pay.bearCICharge("1", 1000, "u", "1001", "BC1", "t", "8438", "1", "9", "0", "n", sign));
		charged("bearci", "BC1");
	}

	@Test
	public void uc() {
		server("uc");
		String data = "{\"orderId\":\"UC1\",\"gameId\":\"9\",\"serverId\":\"1\",\"ucid\":\"u\",\"payWay\":\"1\","
				+ "\"amount\":\"10.00\",\"callbackInfo\":\"1.1001\",\"orderStatus\":\"S\",\"failedDesc\":\"\"}";
		// The YOUR_CP_ID prefix comes first, then the data fields as k=v in key order with no
		// separator, so the empty failedDesc= runs straight into gameId=9.
		String sign = md5("YOUR_CP_ID" + "amount=10.00callbackInfo=1.1001failedDesc=gameId=9orderId=UC1"
				+ "orderStatus=SpayWay=1serverId=1ucid=u" + KEY);
		assertEquals("SUCCESS", pay.ucCharge(body("{\"data\":" + data + ",\"sign\":\"" + sign + "\"}")));
		charged("uc", "UC1");
	}

	@Test
	public void h59377() {
		server("h59377");
		String sign = md5("alice" + "N1" + "1" + "10" + "1001" + "T" + KEY);
		assertEquals(OK_CODE_1, pay.h59377Charge("alice", "N1", "1", "10", "1001", "T", sign));
		charged("h59377", "N1");
	}

	@Test
	public void warmblood() {
		server("warmblood");
		assertEquals("1", pay.warmbloodCharge("u", "10", "T", "1", "WB1", "1001", flag("WB1")));
		charged("warmblood", "WB1");
	}

	@Test
	public void papa() {
		server("papa");
		assertEquals("ok", pay.papaCharge(papa("PA1")));
		charged("papa", "PA1");
	}

	@Test
	public void junhai() {
		server("junhai");
		TreeMap<String, String> p = map("server_id", "1", "total_fee", "1000", "app_role_id", "1001", "jh_order_id", "JH1");
		// The signed copy adds app_secret, which the request never carries; copying keeps p free
		// of it.
		TreeMap<String, String> signed = new TreeMap<String, String>(p);
		signed.put("app_secret", KEY);
		p.put("sign", md5(join(signed, "&")));
		assertEquals("{\"code\":1}", pay.junhaiCharge(request(p)));
		charged("junhai", "JH1");
	}

	@Test
	public void aiweiyou() {
		server("aiweiyou");
		assertEquals("SUCCESS", pay.aiweiyouCharge(keySigned(map("userdata", "1.1001", "product_id", "9538",
				"rmb", "10.00", "trans_id", "AW1"), "remark", "")));
		charged("aiweiyou", "AW1");
	}

	@Test
	public void unicorn() {
		server("unicorn");
		assertEquals("SUCCESS", pay.unicornCharge(keySigned(map("userdata", "1.1001", "channel", "unicorn",
				"wareid", "83", "rmb", "10", "trans_id", "UN1"))));
		charged("unicorn", "UN1");
	}

	/** hortor charges on the playground servers; ext carries its own sign of server, player and fen. */
	@Test
	public void hortor() {
		server("playground");
		// ext packs server, player and 1000 followed by a dot and an md5 of the three under a
		// secret of its own rather than KEY.
		String ext = "1.1001.1000." + md5("1" + "1001" + "1000" + "<hortor-ext-secret>");
		TreeMap<String, String> p = map("ext", ext, "goodsId", "8438", "orderId", "HT1");
		// With sep "" this signs ext=...gameId=cqllgoodsId=8438secret=KEY; gameId and secret enter
		// the sign but are not sent as parameters.
		p.put("sign", md5(join(map("ext", ext, "gameId", "cqll", "goodsId", "8438", "secret", KEY), "")));
		assertEquals("{\"code\":0,\"message\":\"\"}", pay.hortorCharge(request(p)));
		// Filed under playground, the server registered at the start of this test.
		charged("playground", "HT1");
	}

	@Test
	public void gaore() {
		server("gaore");
		assertEquals("1", pay.gaoreCharge("u", "10", "T", "1", "GR1", "1001", flag("GR1")));
		charged("gaore", "GR1");
	}

	@Test
	public void gaoreandroid() {
		server("gaoreandroid");
		assertEquals("1", pay.gaoreAndroidCharge("u", "10", "T", "1", "GA1", "1001", flag("GA1")));
		charged("gaoreandroid", "GA1");
	}

	@Test
	public void h552wan() {
		server("h552wan");
		TreeMap<String, String> p = map("order_id", "F1", "uid", "u", "product_id", "8438", "money", "10",
				"role_id", "1001", "server_id", "1", "partner_id", "p", "ext", "x", "time", "T");
		// Signs the values in field order, not the map's key order, with KEY last.
		p.put("sign", md5("F1" + "u" + "8438" + "10" + "1001" + "1" + "p" + "x" + "T" + KEY));
		assertEquals(OK_CODE_1, pay.h552wanCharge(request(p)));
		charged("h552wan", "F1");
	}

	@Test
	public void h51377() {
		server("h51377");
		assertEquals("1", pay.h51377Charge("u", "10", "T", "1", "H51", "1001", flag("H51")));
		charged("h51377", "H51");
	}

	/** taoyou leaves param (server.player) out of the sign. */
	@Test
	public void taoyou() {
		server("taoyou");
		assertEquals("SUCCESS", pay.taoyouCharge(keySigned(map("money", "10", "orderID", "TY1"), "param", "1.1001")));
		charged("taoyou", "TY1");
	}

	@Test
	public void kingcheer() {
		server("kingcheer");
		// The sign order is not the argument order: server 1 comes before money 10, and 0 comes
		// after T and b.
		String sign = md5("KC1" + "u" + "1" + "10" + "1.1001" + "T" + "b" + "0" + KEY);
		assertEquals("success", pay.kingcheerCharge("KC1", "u", 10, "1", "1.1001", "0", "T", "b", sign));
		charged("kingcheer", "KC1");
	}

	@Test
	public void qure() {
		server("qure");
		assertEquals(OK_CODE_1, pay.qureCharge(qure("QR1")));
		charged("qure", "QR1");
	}

	@Test
	public void qureios() {
		server("qureios");
		assertEquals(OK_CODE_1, pay.qureiosCharge(qure("QI1")));
		charged("qureios", "QI1");
	}

	@Test
	public void h507073() {
		server("h507073");
		String sign = md5("9" + "u" + "O1" + "G1" + "1000" + "1" + "T" + KEY);
		assertEquals("ok", pay.h507073Charge(body("{\"ExtInfo\":\"1.1001\",\"AppId\":\"9\",\"Uid\":\"u\",\"OrderId\":\"O1\","
				+ "\"PlatOrderId\":\"G1\",\"OrderMoney\":\"1000\",\"OrderStatus\":\"1\",\"Timestamp\":\"T\",\"Sign\":\""
				+ sign + "\"}")));
		// The log is looked up by the PlatOrderId G1, not by the OrderId O1.
		charged("h507073", "G1");
	}

	@Test
	public void nineling() {
		server("nineling");
		assertEquals("success", pay.ninelingCharge("NL1", "alice", "gold", 10, "1001", "1", 7, 1700000000, "",
				token("NL1")));
		charged("nineling", "NL1");
	}

	@Test
	public void h57977() {
		server("h57977");
		String sign = md5("s" + "g" + "1" + "u" + "10" + "CNY" + "Q1" + "8438" + "1001_x" + "T" + KEY);
		// Player and ext travel as one value, 1001_x; success here is the string 0.
		assertEquals("0", pay.h57977Charge("s", "g", "1", "u", "10", "CNY", "Q1", "8438", "1001_x", "T", sign));
		charged("h57977", "Q1");
	}

	@Test
	public void h54399() {
		server("h54399");
		String flag = md5("F4" + "alice" + "1000" + "T" + KEY);
		// Only order, user, coin and time are signed; money, server and role go unsigned.
		assertEquals("1", pay.h54399Charge("F4", "alice", "1000", "T", flag, "10", "S1", "1001"));
		charged("h54399", "F4");
	}

	@Test
	public void jinke() {
		server("jinke");
		String sign = md5("cpDate=1.1001&fee=1000&orderID=JK1&payTime=T&userID=u" + KEY);
		assertEquals("success", pay.jinkeCharge("1.1001", "1000", "JK1", "T", "u", sign));
		charged("jinke", "JK1");
	}

	@Test
	public void shouqu() {
		server("shouqu");
		String sign = md5("SQ1" + "1000" + "T" + "1.1001" + KEY);
		assertEquals("success", pay.shouquCharge("SQ1", "1000", "T", "1.1001", sign));
		charged("shouqu", "SQ1");
	}

	@Test
	public void android07073() {
		server("android07073");
		// Only AN1, tn, u, 1000 and 1 enter the sign; 1.1001 and the time go unsigned.
		String sign = md5("AN1" + "tn" + "u" + "1000" + "1" + KEY);
		assertEquals("success", pay.android07073Charge("1", "1000", "u", "tn", "AN1", "1.1001", "T", sign));
		charged("android07073", "AN1");
	}

	@Test
	public void h57k7k() {
		server("h57k7k");
		TreeMap<String, String> p = map("cporder", "C1", "7korder", "K7", "userid", "u", "server_id", "1", "roleid",
				"1001", "goodsid", "8438", "amt", "10", "appkey", "ak", "time", "T", "custom", "c");
		p.put("sign", md5("C1" + "K7" + "u" + "1" + "1001" + "8438" + "10" + "ak" + "T" + "c" + KEY));
		assertEquals("{\"Result\":1}", pay.h57k7kCharge(request(p)));
		// The log is found by the 7k order K7, not by cporder C1.
		charged("h57k7k", "K7");
	}

	@Test
	public void yiwan() {
		server("yiwan");
		// The fields are joined by |, with one more | before the key.
		String sign = md5("1|1001|o|YW1|1|p|1000|e|T|" + KEY);
		assertEquals("1", pay.yiwanCharge("1", "1001", "o", "YW1", "1", "p", 1000, "e", "T", sign));
		charged("yiwan", "YW1");
	}

	@Test
	public void h5915() {
		server("h5915");
		assertEquals("1", pay.h5915Charge("u", "10", "T", "1", "H59", "1001", flag("H59")));
		charged("h5915", "H59");
	}

	@Test
	public void papaios() {
		server("papaios");
		assertEquals("ok", pay.papaiosCharge(papa("PI1")));
		charged("papaios", "PI1");
	}

	/** pay/{operator}/{server}/user/{userId}: sign = md5(order + server key), goods id priced by the tier table. */
	@Test
	public void user() {
		// OP/HTTP comes from the support class rather than server(); goods 8438 must price at 10
		// money and 1000 gold for charged to pass.
		assertEquals("success", pay.userCharge("OP", "HTTP", 1001, 8438, "US1", md5("US1" + KEY)));
		charged("OP", "HTTP", "US1");
	}
}
