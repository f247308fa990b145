/*
 * Base for Hibernate-backed actions. initialize stores the annotation, the interface method and
 * the interface type for subclasses. Spring autowires a SessionFactory, from which a
 * HibernateTemplate is built. Subclasses run their work through that template in execute.
 */
package org.velnelix.eao.spring.hibernate;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.velnelix.eao.Action;
import org.velnelix.eao.utils.ReflectUtils;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate3.HibernateTemplate;

public abstract class HibernateActionSupport<A extends Annotation> implements Action<A>{

	protected A annotation;
	protected Method method;
	protected Class<?> clz;
	private HibernateTemplate hibernateTemplate;

	@Override
	public void initialize(Annotation annotation, Method method,Class<?> clz) {
		// Unchecked cast, so the annotation passed in must be of the type the subclass binds to A.
		this.annotation = (A)annotation;
		this.method = method;
		this.clz = clz;
	}

	@Override
	public Class<A> getAnnotationClass() {
		// Asks ReflectUtils for the type the concrete subclass binds to A, such as Lock for
		// LockAction.
		return (Class<A>) ReflectUtils.getActualGenericType(getClass(), HibernateActionSupport.class,"A");
	}
	
	@Autowired
	public void setSessionFactory(SessionFactory sessionFactory) {
		// The template stays null until autowiring runs, so getHibernateTemplate depends on the
		// action being created as a Spring bean.
		hibernateTemplate = new HibernateTemplate(sessionFactory);
	}
	
	public final HibernateTemplate getHibernateTemplate(){
		return this.hibernateTemplate;
	}
	
}
