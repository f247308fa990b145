/*
 * Contract for an annotation-driven step: it reports the annotation type it handles, is
 * initialized once from an interface method, then executes on argument arrays.
 */
package org.velnelix.eao;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public interface Action<A extends Annotation> {
	
	Class<A> getAnnotationClass();
	
	void initialize(Annotation annotation, Method method, Class<?> interfaceClass);
	
	Object execute(Object[] parameters);
}
