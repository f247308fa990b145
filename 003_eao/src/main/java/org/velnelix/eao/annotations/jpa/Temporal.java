/*
 * Runtime parameter annotation whose required value names a temporal kind. The three constants
 * supply the names DATE, TIME and TIMESTAMP.
 */
package org.velnelix.eao.annotations.jpa;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.PARAMETER})
public @interface Temporal {
	public static final String DATE = "DATE";
	public static final String TIME = "TIME";
	public static final String TIMESTAMP = "TIMESTAMP";
	String value();
}
