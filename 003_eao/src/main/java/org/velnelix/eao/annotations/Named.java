/*
 * Runtime parameter annotation with a single required string member and no default, so every use
 * must give the name.
 */
package org.velnelix.eao.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 该注解应该出现在参数上,标识该参数的名称为value的值
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.PARAMETER})
public @interface Named {
	String value();
}
