/*
 * Maps each lock name to the Hibernate LockMode of the same name, so a name taken from @Lock can
 * become a mode.
 */
package org.velnelix.eao.annotations.hibernate;

import org.hibernate.LockMode;

public enum LockEnum {
	NONE(LockMode.NONE),
	READ(LockMode.READ),
	UPGRADE(LockMode.UPGRADE),
	UPGRADE_NOWAIT(LockMode.UPGRADE_NOWAIT),
	WRITE(LockMode.WRITE),
	FORCE(LockMode.FORCE);
	
	private LockMode mode;
	private LockEnum(LockMode mode) {
		this.mode = mode;
	}
	
	public LockMode getMode() {
		return mode;
	}
}
