package org.velnelix.eao.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 该注解应该出现在方法上,将调用转交给名为value的Bean上的同名方法
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(value={ElementType.METHOD})
public @interface Target {
	// Name of the bean that receives the call.
	String value();
}
