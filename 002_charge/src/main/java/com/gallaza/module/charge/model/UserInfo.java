/*
 * Holds a game account's user id and name and its player id and name. They are set once in the
 * constructor and read through getters only. The field names appear as the userId, userName,
 * playerId and playerName keys of JSON replies.
 */
package com.gallaza.module.charge.model;

import java.io.Serializable;

/**
 * The game server's user and player a charge went to.
 */
public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private long userId;

	private String userName;

	private long playerId;

	private String playerName;

	public UserInfo(long userId, String userName, long playerId, String playerName) {
		this.userId = userId;
		this.userName = userName;
		this.playerId = playerId;
		this.playerName = playerName;
	}

	public long getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public long getPlayerId() {
		return playerId;
	}

	public String getPlayerName() {
		return playerName;
	}
}
