/*
 * Runtime method annotation carrying either a query string or a named query, plus caching options
 * and two nested parameter markers. Every member has a default: the strings are empty and
 * cacheable is false.
 */
package org.velnelix.eao.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 该注解应该出现在方法上,将指定的查询语句进行查询
 * hql中使用${<name>}标识动态参数
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.METHOD})
public @interface Query {
	/**
	 * 指定查询语句
	 */
	String query() default "";
	
	/**
	 * 指定命名查询语句
	 * 与query()属性同时只能使用其中一个
	 * 优先使用query()
	 */
	String named() default "";
	
	/**
	 * 该查询是否允许缓存
	 */
	boolean cacheable() default false;
	
	/**
	 * 当 cacheable = true 时,设置此查询所属的缓存区域的名称
	 */
	String cacheRegion() default "";
	
	// Member-less marker for method parameters, with runtime retention. MaxResults below is
	// declared the same way.
	@Retention(RetentionPolicy.RUNTIME)
	@Target(value={ElementType.PARAMETER})
	public @interface FirstResult {
		
	}
	
	@Retention(RetentionPolicy.RUNTIME)
	@Target(value={ElementType.PARAMETER})
	public @interface MaxResults {
		
	}
}
