/*
 * Pairs a token id with the Server and target user it may charge. valueOf leaves timeout null;
 * only setTimeout fills it.
 */
package com.gallaza.charge.model;

import com.gallaza.charge.entity.Server;

import java.util.Date;

/**
 * 支付令牌：在超时前可为目标用户充值
 */
public class Token {

	private String id;

	private Server server;

	private long target;

	private Date timeout;

	public static Token valueOf(String id, Server server, long target) {
		Token result = new Token();
		result.id = id;
		result.server = server;
		result.target = target;
		return result;
	}

	public String getId() {
		return id;
	}

	public Server getServer() {
		return server;
	}

	public long getTarget() {
		return target;
	}

	public Date getTimeout() {
		return timeout;
	}

	public void setTimeout(Date timeout) {
		this.timeout = timeout;
	}
}
