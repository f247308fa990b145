/*
 * Holds one allowed-address rule and tests addresses against it. The rule text becomes a regular
 * expression on first use, and that expression is cached in a field that is not persisted.
 * setContent drops the cache so the next check recompiles.
 */
package com.gallaza.charge.entity;

import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.GenericGenerator;

/**
 * 允许访问的IP，内容中的 * 匹配任意数字
 */
@Entity
@Table(name = "charge_allow_ip")
public class AllowIp {

	@Id
	@GenericGenerator(name = "system-uuid", strategy = "uuid")
	@GeneratedValue(generator = "system-uuid")
	@Column(columnDefinition = "char(32)")
	private String id;

	@Column(nullable = false, length = 50)
	private String content;

	@Transient
	private transient Pattern pattern;

	public static AllowIp valueOf(String content) {
		AllowIp result = new AllowIp();
		result.content = content;
		return result;
	}

	public boolean isAllow(String ip) {
		if (pattern == null) {
			pattern = Pattern.compile(content.replace(".", "[.]").replace("*", "[0-9]*"));
		}
		return pattern.matcher(ip).matches();
	}

	public String getId() {
		return id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
		this.pattern = null;
	}
}
