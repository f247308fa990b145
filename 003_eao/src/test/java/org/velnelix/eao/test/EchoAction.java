/*
 * Action for @Query that keeps the annotation and, whatever the parameters, returns its query
 * string, so a method using it yields text like "from Item".
 */
package org.velnelix.eao.test;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.velnelix.eao.Action;
import org.velnelix.eao.annotations.Query;

/** 替代 QueryAction: 返回查询语句本身 */
public class EchoAction implements Action<Query> {
	private Query query;

	public Class<Query> getAnnotationClass() {
		return Query.class;
	}

	public void initialize(Annotation annotation, Method method, Class<?> interfaceClass) {
		query = (Query) annotation;
	}

	public Object execute(Object[] parameters) {
		return query.query();
	}
}
