/*
 * Locks entities in a Hibernate session. initialize turns the annotation value into a LockEnum and
 * keeps its LockMode. execute gathers objects from the call's arguments, locks each one in the
 * same session callback, and returns the arguments.
 */
package org.velnelix.eao.spring.hibernate;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Set;

import org.velnelix.eao.annotations.hibernate.Lock;
import org.velnelix.eao.annotations.hibernate.LockEnum;
import org.velnelix.eao.utils.ActionUtils;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.HibernateCallback;

public class LockAction extends HibernateActionSupport<Lock> {

	private LockMode mode;

	@Override
	public void initialize(Annotation annotation, Method method,Class<?> clz) {
		super.initialize(annotation, method, clz);
		// valueOf throws IllegalArgumentException when the value names no LockEnum constant, so a
		// bad value fails at startup rather than per call.
		LockEnum type = LockEnum.valueOf(this.annotation.value());
		mode = type.getMode();
	}

	@Override
	public Object execute(final Object[] parameters) {
		return getHibernateTemplate().execute(new HibernateCallback(){
			@Override
			public Object doInHibernate(Session session) throws HibernateException, SQLException {
				Set<Object> entities = ActionUtils.getAllObjects(parameters);
				for (Object entity : entities) {
					session.lock(entity, mode);
				}
				// lock(user) returns user itself, while lock(a, b) returns the array [a, b].
				if(parameters.length == 1){
					return parameters[0];
				}
				return parameters;
			}
		});
	}
}
