/*
 * Drives the Tencent controllers against the game-server stub and the fields inherited from
 * ControllerTestSupport, and checks both the replies and their effects on gold and charge logs. A
 * payment token must be saved through saveToken before a callback can charge. The callback finds
 * its target through that token, not through its own arguments. Before each test a server OP/1 at
 * the stub's HTTP port is registered if it is absent, beside the HTTP and SOCKET servers the other
 * tests name. Gold is read before and after a charge, so only the difference is asserted.
 */
package com.gallaza.charge.mvc.tencent;

import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;

import com.gallaza.charge.entity.ChargeLog;
import com.gallaza.charge.entity.Server;
import com.gallaza.charge.mvc.ControllerTestSupport;
import com.gallaza.charge.service.LogService;
import com.gallaza.charge.socket.SocketManager;
import com.gallaza.charge.util.CryptUtil;
import com.gallaza.module.charge.Result;
import com.gallaza.module.charge.helper.RequestHelper;
import com.gallaza.module.charge.model.UserInfo;

import java.net.URLEncoder;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The Tencent jobs: payment tokens, the charge callbacks, the calls forwarded to the game server
 * over HTTP (server OP/1, as they read the server as a number) and the IDIP calls over the socket.
 */
public class TencentJobsTest extends ControllerTestSupport {

	@Autowired
	private TokenController tokenController;
	@Autowired
	private CallbackController callbackController;
	@Autowired
	private ConsumeCallbackController consumeCallbackController;
	@Autowired
	private ActivityFeedCallbackController activityFeedCallbackController;
	@Autowired
	private TaskMarketCallbackController taskMarketCallbackController;
	@Autowired
	private IdipController idipController;
	@Autowired
	private LogService logService;
	@Autowired
	private SocketManager socketManager;

	/**
	 * Runs before every test; the lookup stops the server from being created a second time once it
	 * exists.
	 */
	@Before
	public void numberedServer() {
		if (serverFacade.getServer("OP", "1") == null) {
			serverFacade.createServer(Server.valueOf("OP", "1", "127.0.0.1", stub.getHttpPort(), KEY));
		}
	}

	@Test
	public void token_save() {
		// The first save answers content "0". Saving the same token again is refused with
		// INVAILD_TOKEN and a wrong sign with INVAILD_SIGN, so a token cannot be saved twice.
		assertThat(saveToken("T1", 1001).getContent(), is("0"));
		assertThat(saveToken("T1", 1001).getCode(), is(TokenCode.INVAILD_TOKEN));
		assertThat(tokenController.save("OP", "HTTP", 1001, "T2", "bad").getCode(), is(TokenCode.INVAILD_SIGN));
	}

	@Test
	public void callback_charges_token_target() {
		saveToken("CB1", 1001);
		long gold = stub.getGold(1001);
		// A bad signature is refused with ret 4 before any charge. The valid one is the MD5 of
		// each parameter name and value in alphabetical key order, as callback() passes them, with
		// the app key appended.
		assertThat(callback("CB1", "1002*10*2", "20", "bad").getRet(), is(4));
		String sig = CryptUtil.md5("amt20appidAbillnoB1openidalicepayitem1002*10*2tokenCB1ts1APPKEY");
		assertThat(callback("CB1", "1002*10*2", "20", sig).getRet(), is(0));

		// Token CB1 names target 1001, so that user gains 200 gold and the log keeps target 1001,
		// money 20 and gold 200.
		assertThat(stub.getGold(1001) - gold, is(200L));
		ChargeLog log = logService.listByOrder("OP", "HTTP", "CB1").get(0);
		assertThat(log.getTarget() + ":" + log.getMoney() + ":" + log.getGold(), is("1001:20:200"));
	}

	@Test
	public void callback_failed_charge_is_answered_again_on_retry() {
		// For target 9999 the charge fails with ret 1, and repeating the identical callback gets
		// ret 1 again rather than another code.
		saveToken("CB2", 9999);
		String sig = CryptUtil.md5("amt10appidAbillnoB1openidalicepayitem1001*10*1tokenCB2ts1APPKEY");
		assertThat(callback("CB2", "1001*10*1", "10", sig).getRet(), is(1));
		assertThat(callback("CB2", "1001*10*1", "10", sig).getRet(), is(1));
	}

	@Test
	public void callback_v3_charges_token_target() throws Exception {
		saveToken("CB3", 1002);
		long gold = stub.getGold(1002);
		// The v3 signature is HMAC-SHA1 over the URL-encoded method, path and sorted parameters,
		// keyed with the app key plus "&", then Base64-encoded.
		String src = "GETtencent/callback&amt=30&appid=A&billno=B3&openid=bob&payamt_coins=0&payitem=1001*10*3"
				+ "&providetype=5&token=CB3&ts=1&version=v3&zoneid=1";
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec("APPKEY&".getBytes(), "HmacSHA1"));
		String sig = Base64.getEncoder().encodeToString(mac.doFinal(URLEncoder.encode(src, "utf-8").getBytes()));
		assertThat(callbackController.callback_v3("bob", "A", "1", "1001*10*3", "30", "CB3", "B3", "v3", "1", "5", "0", null, sig)
				.getRet(), is(0));

		assertThat(stub.getGold(1002) - gold, is(30L));
		assertThat(logService.listByOrder("OP", "HTTP", "CB3").get(0).getMoney(), is(30));
	}

	@Test
	public void callback_order_the_game_server_already_credited_is_recorded() throws Exception {
		saveToken("CB4", 1002);
		// Credits order CB4 on the game server directly through command 10001, so the callback
		// meets an order the server already holds. It answers ret 0, adds no gold and leaves
		// exactly one log.
		socketManager.request(http, 10001, RequestHelper.toCharge("HTTP", 1002, 10, 0, "CB4", null));
		long gold = stub.getGold(1002);
		String sig = CryptUtil.md5("amt10appidAbillnoB1openidalicepayitem1001*10*1tokenCB4ts1APPKEY");
		assertThat(callback("CB4", "1001*10*1", "10", sig).getRet(), is(0));

		assertThat(stub.getGold(1002), is(gold));
		assertThat(logService.listByOrder("OP", "HTTP", "CB4").size(), is(1));
	}

	@Test
	public void consume_callback_forwards() {
		// Openid alice is forwarded and answered 0 while zed gets -8801; the next three tests
		// check the same pair.
		assertThat(consumeCallbackController.callback("OP", "alice", "HTTP", "TK", 10, "{}").getCode(), is(0));
		assertThat(consumeCallbackController.callback("OP", "zed", "HTTP", "TK", 10, "{}").getCode(), is(-8801));
	}

	@Test
	public void activity_feed_callback_forwards() {
		assertThat(activityFeedCallbackController.callback("OP", "alice", "1", "TK", "A1", "B1").getCode(), is(0));
		assertThat(activityFeedCallbackController.callback("OP", "zed", "1", "TK", "A1", "B1").getCode(), is(-8801));
	}

	@Test
	public void check_completion_forwards() {
		assertThat(taskMarketCallbackController.check_completion("OP", "alice", "1").getCode(), is(0));
		assertThat(taskMarketCallbackController.check_completion("OP", "zed", "1").getCode(), is(-8801));
	}

	@Test
	public void provide_award_forwards() {
		assertThat(taskMarketCallbackController.provide_award("OP", "alice", "1", "C1", "2").getCode(), is(0));
		assertThat(taskMarketCallbackController.provide_award("OP", "zed", "1", "C1", "2").getCode(), is(-8801));
	}

	@Test
	public void query_player() {
		assertThat(((UserInfo) idipController.queryPlayer("OP", "alice", "SOCKET").getContent()).getUserId(), is(1001L));
		assertThat(idipController.queryPlayer("OP", "zed", "SOCKET").getCode(), is(-8801));
	}

	@Test
	public void query_online() {
		assertThat(idipController.queryOnline("OP", "SOCKET").getContent(), is((Object) 2));
	}

	@Test
	public void send_rewards() {
		assertThat(idipController.sendRewards("OP", "SOCKET", "bob", 1, 2, 3, 4).getCode(), is(0));
		assertThat(idipController.sendRewards("OP", "SOCKET", "zed", 1, 2, 3, 4).getCode(), is(-8801));
	}

	@Test
	public void blank_parameter_answers_its_error() {
		// Blank or whitespace-only parameters are refused: the callbacks answer 4 and the IDIP
		// calls -8. An empty payitem gives 4 even under a valid signature.
		saveToken("CB5", 1001);
		String sig = CryptUtil.md5("amt10appidAbillnoB1openidalicepayitemtokenCB5ts1APPKEY");
		assertThat(callback("CB5", "", "10", sig).getRet(), is(4));
		assertThat(consumeCallbackController.callback("OP", " ", "HTTP", "TK", 0, "{}").getCode(), is(4));
		assertThat(activityFeedCallbackController.callback("OP", "alice", "1", "", "A1", "B1").getCode(), is(4));
		assertThat(taskMarketCallbackController.check_completion("", "alice", "1").getCode(), is(4));
		assertThat(taskMarketCallbackController.provide_award("OP", "alice", "1", " ", "2").getCode(), is(4));
		assertThat(idipController.queryPlayer("OP", "", "SOCKET").getCode(), is(-8));
		assertThat(idipController.queryOnline("OP", " ").getCode(), is(-8));
		assertThat(idipController.sendRewards("OP", "SOCKET", "", 1, 2, 3, 4).getCode(), is(-8));
	}

	/**
	 * Sign is the MD5 of target, token and KEY run together; for example, target 1001 and token T1
	 * sign "1001T1" followed by KEY.
	 */
	private Result<String> saveToken(String token, long target) {
		return tokenController.save("OP", "HTTP", target, token, CryptUtil.md5(target + token + KEY));
	}

	/**
	 * Fixes openid alice, appid A, the value "1" and bill B1, which the signed texts above repeat;
	 * the last two arguments are null.
	 */
	private CallbackRet callback(String token, String payitem, String amt, String sig) {
		return callbackController.callback("alice", "A", "1", payitem, amt, token, "B1", sig, null, null);
	}
}
