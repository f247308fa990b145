/*
 * FactoryBean that exposes a configured set of Action classes as one singleton Set bean.
 * SpringEaoFactory looks such a bean up by name and casts it to a Set.
 */
package org.velnelix.eao.spring;

import java.util.Set;

import org.velnelix.eao.Action;
import org.springframework.beans.factory.FactoryBean;

public class DefaultActionSet implements FactoryBean {

	public static final String ATTRIBUTE_CLASSES = "classes";
	private Set<Class<Action<?>>> classes;

	public Object getObject() throws Exception {
		return classes;
	}

	public Class getObjectType() {
		return Set.class;
	}

	public boolean isSingleton() {
		return true;
	}

	public void setClasses(Set<Class<Action<?>>> classes){
		this.classes = classes;
	}
}
