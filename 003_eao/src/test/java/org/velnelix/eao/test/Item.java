/*
 * JPA entity used by the tests. Its id stays null until the entity is persisted, and created is
 * set only through the constructor and read only by queries.
 */
package org.velnelix.eao.test;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class Item {
	@Id
	@GeneratedValue
	private Long id;
	private String name;
	@Temporal(TemporalType.TIMESTAMP)
	private Date created;

	/**
	 * No-argument constructor that JPA uses when loading rows.
	 */
	public Item() {
	}

	public Item(String name, Date created) {
		this.name = name;
		this.created = created;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
