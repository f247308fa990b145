/*
 * Base class for the JPA actions. initialize stores the annotation, method and implementing class
 * for subclasses, and Spring injects an EntityManagerFactory from which the JpaTemplate used by
 * execute is built.
 */
package org.velnelix.eao.spring.jpa;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import javax.persistence.EntityManagerFactory;

import org.velnelix.eao.Action;
import org.velnelix.eao.utils.ReflectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.jpa.JpaTemplate;

public abstract class JpaActionSupport<A extends Annotation> implements Action<A> {

	protected A annotation;

	protected Method method;

	protected Class<?> clz;

	private JpaTemplate jpaTemplate;

	public void initialize(Annotation annotation, Method method, Class<?> clz) {
		this.annotation = (A) annotation;
		this.method = method;
		this.clz = clz;
	}

	public Class<A> getAnnotationClass() {
		// Resolves the type bound to A for the runtime subclass, e.g. Merge for MergeAction.
		return (Class<A>) ReflectUtils.getActualGenericType(this.getClass(),
			JpaActionSupport.class, "A");
	}

	@Autowired
	public void setEntityManagerFactory(EntityManagerFactory entityManagerFactory) {
		this.jpaTemplate = new JpaTemplate(entityManagerFactory);
	}

	/**
	 * This returns null until Spring has called setEntityManagerFactory.
	 */
	public final JpaTemplate getJpaTemplate() {
		return this.jpaTemplate;
	}

}
