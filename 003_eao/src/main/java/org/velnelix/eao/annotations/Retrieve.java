/*
 * Runtime method annotation with a single option, lazy, which is off unless set. It needs no other
 * configuration.
 */
package org.velnelix.eao.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 该注解应该出现在方法上,用来标识它是一个根据指定标识获取对象的方法
 * 目标对象类型和标识字段通过方法返回值和方法参数名称自动获取
 * 方法的参数名称应该是目标对象标识字段的名称
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.METHOD})
public @interface Retrieve {
	boolean lazy() default false;
}
