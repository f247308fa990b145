/*
 * Describes one game server reachable at an address and port, with the key used to talk to it,
 * persisted under a generated char(32) id. The operator and server pair is unique in the table and
 * is also all that equals and hashCode compare. Two instances with different ids or addresses but
 * the same pair are therefore equal. Unlike the log entities it has setters, so an instance with
 * its id set can carry updated fields.
 */
package com.gallaza.charge.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.GenericGenerator;

/**
 * 游戏服务器实体类: 运营商与服务器标识确定一台服务器
 */
@Entity
@Table(name = "charge_server", uniqueConstraints = @UniqueConstraint(columnNames = { "operator", "server" }))
public class Server {

	@Id
	@GenericGenerator(name = "system-uuid", strategy = "uuid")
	@GeneratedValue(generator = "system-uuid")
	@Column(columnDefinition = "char(32)")
	private String id;

	/**
	 * 运营商标识
	 */
	@Column(nullable = false, length = 50)
	private String operator;

	/**
	 * 服务器标识
	 */
	@Column(nullable = false, length = 50)
	private String server;

	private String ip;

	private int port;

	/**
	 * 与游戏服务器通信的加密密钥
	 */
	private String encryptionKey;

	public static Server valueOf(String operator, String server, String ip, int port, String encryptionKey) {
		Server result = new Server();
		result.operator = operator;
		result.server = server;
		result.ip = ip;
		result.port = port;
		result.encryptionKey = encryptionKey;
		return result;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getEncryptionKey() {
		return encryptionKey;
	}

	public void setEncryptionKey(String encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

	@Override
	public int hashCode() {
		// String.valueOf lets null fields take part: a null hashes and compares as the text null
		// instead of throwing.
		return 31 * String.valueOf(operator).hashCode() + String.valueOf(server).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Server)) {
			return false;
		}
		Server other = (Server) obj;
		// Uses the same two fields as hashCode, so equal objects always hash alike; ip, port, key
		// and id are ignored.
		return String.valueOf(operator).equals(String.valueOf(other.operator)) && String.valueOf(server).equals(String.valueOf(other.server));
	}

	@Override
	public String toString() {
		return operator + "-" + server + "[" + ip + ":" + port + "]";
	}
}
