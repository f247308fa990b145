/*
 * Calls each QueryController look-up on server OP/HTTP and checks the value found, then the code
 * returned for a name or id that does not exist. Those codes differ by look-up: -1 for username
 * and user id, -3 for user info by username, -5 by player name and -4 by player id. Every look-up
 * answers -2 when the server is NONE.
 */
package com.gallaza.charge.mvc;

import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;

import com.gallaza.module.charge.Result;
import com.gallaza.module.charge.model.UserInfo;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The look-ups of QueryController on the stand-in game server (alice 1001, bob 1002).
 */
public class QueryJobsTest extends ControllerTestSupport {

	@Autowired
	private QueryController queryController;

	@Test
	public void by_username() {
		assertThat(queryController.verifyUsername("OP", "HTTP", "alice").getContent(), is("1001"));
		assertThat(queryController.verifyUsername("OP", "HTTP", "zed").getCode(), is(-1));
	}

	@Test
	public void username_in_path() {
		// The old form takes the username first and the operator and server after it.
		assertThat(queryController.oldVerifyUsername("bob", "OP", "HTTP").getContent(), is("1002"));
		assertThat(queryController.oldVerifyUsername("zed", "OP", "HTTP").getCode(), is(-1));
	}

	@Test
	public void userinfo_by_username() {
		assertThat(user(queryController.getUserInfoByUser("alice", "OP", "HTTP")).getUserId(), is(1001L));
		assertThat(queryController.getUserInfoByUser("zed", "OP", "HTTP").getCode(), is(-3));
	}

	@Test
	public void userinfo_by_playername() {
		assertThat(user(queryController.getUserInfoByPlayer("bob", "OP", "HTTP")).getPlayerId(), is(1002L));
		assertThat(queryController.getUserInfoByPlayer("zed", "OP", "HTTP").getCode(), is(-5));
	}

	@Test
	public void userinfo_by_userid() {
		assertThat(user(queryController.getUserInfoByUser(1001L, "OP", "HTTP")).getUserName(), is("alice"));
		// Id 9 matches no user, so the code is -1.
		assertThat(queryController.getUserInfoByUser(9L, "OP", "HTTP").getCode(), is(-1));
	}

	@Test
	public void userinfo_by_playerid() {
		assertThat(user(queryController.getUserInfoByPlayer(1002L, "OP", "HTTP")).getPlayerName(), is("bob"));
		assertThat(queryController.getUserInfoByPlayer(9L, "OP", "HTTP").getCode(), is(-4));
	}

	@Test
	public void unknown_server() {
		assertThat(queryController.verifyUsername("OP", "NONE", "alice").getCode(), is(-2));
		assertThat(queryController.oldVerifyUsername("alice", "OP", "NONE").getCode(), is(-2));
		assertThat(queryController.getUserInfoByUser("alice", "OP", "NONE").getCode(), is(-2));
		assertThat(queryController.getUserInfoByPlayer("alice", "OP", "NONE").getCode(), is(-2));
		assertThat(queryController.getUserInfoByUser(1001L, "OP", "NONE").getCode(), is(-2));
		assertThat(queryController.getUserInfoByPlayer(1001L, "OP", "NONE").getCode(), is(-2));
	}

	/**
	 * Asserts code 0 before the cast, so a failed look-up shows its code instead of failing later
	 * on the content.
	 */
	private static UserInfo user(Result<?> result) {
		assertThat(result.getCode(), is(0));
		return (UserInfo) result.getContent();
	}
}
