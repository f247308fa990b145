/*
 * Runtime annotation for types, carrying an optional id that is empty by default.
 */
package org.velnelix.eao.spring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Eao {
	public String id() default "";
}
