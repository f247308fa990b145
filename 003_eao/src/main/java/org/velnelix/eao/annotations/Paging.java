/*
 * Runtime method annotation grouping a required query and a count query that defaults to an empty
 * @Query. Its page and size values default to zero. It also declares two nested parameter markers.
 */
package org.velnelix.eao.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 该注解应该出现在方法上,用来标识它是一个分页查询操作
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.METHOD})
public @interface Paging {
	Query query();
	Query count() default @Query;
	int page() default 0;
	int size() default 0;
	
	@Retention(RetentionPolicy.RUNTIME)
	@Target(value={ElementType.PARAMETER})
	public @interface Number {}
	
	@Retention(RetentionPolicy.RUNTIME)
	@Target(value={ElementType.PARAMETER})
	public @interface Size {}
}
