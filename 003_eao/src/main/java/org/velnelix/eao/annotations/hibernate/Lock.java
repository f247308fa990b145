/*
 * Runtime method annotation whose required value is a lock mode name. The string constants spell
 * the same six names as the LockEnum constants, so LockEnum.valueOf can resolve a value.
 */
package org.velnelix.eao.annotations.hibernate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value={ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Lock {
	public static final String NONE = "NONE";
	public static final String READ = "READ";
	public static final String UPGRADE = "UPGRADE";
	public static final String UPGRADE_NOWAIT = "UPGRADE_NOWAIT";
	public static final String WRITE = "WRITE";
	public static final String FORCE = "FORCE";
	
	String value();
}
