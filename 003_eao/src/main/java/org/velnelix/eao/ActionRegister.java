/*
 * Registry holding at most one action per annotation type, keyed by each action's own
 * getAnnotationClass(). Lookups take an annotation instance found on a method and match on its
 * annotationType().
 */
package org.velnelix.eao;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ActionRegister {
	private Map<Class<? extends Annotation>, Action<?>> actions
				= new HashMap<Class<? extends Annotation>, Action<?>>();
	
	/**
	 * Adds to the existing entries rather than replacing the map. A later action with the same
	 * annotation class overwrites an earlier one.
	 */
	public void setActions(Collection<Action<?>> actions) {
		for (Action<?> action : actions)
			this.actions.put(action.getAnnotationClass(), action);
	}
	
	public Collection<Action<?>> getActions() {
		return actions.values();
	}
	
	public void register(Action<?> action) {
		this.actions.put(action.getAnnotationClass(), action);
	}
	
	public boolean containsAction (Annotation annotation) {
		return actions.containsKey(annotation.annotationType());
	}
	
	public Action<?> getAction (Annotation annotation) {
		return actions.get(annotation.annotationType());
	}
}
