/*
 * Captures one method parameter: its zero-based position, its declared type and its annotations,
 * the annotations indexed by annotation type so that presence checks and lookups are single map
 * operations.
 */
package org.velnelix.eao.utils;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Map;

public class Parameter {

	private int index;
	private Class<?> type;
	private Map<Class<? extends Annotation>, Annotation> annotations = new HashMap<Class<? extends Annotation>, Annotation>();

	public Parameter(int index, Class<?> type, Annotation[] annotations) {
		this.index = index;
		this.type = type;
		for (Annotation annotation : annotations) {
			this.annotations.put(annotation.annotationType(), annotation);
		}
	}

	public int getIndex() {
		return index;
	}

	public Class<?> getType() {
		return type;
	}

	/**
	 * Returns null when the parameter carries no annotation of that type.
	 */
	public <T> T getAnnotation(Class<T> clz) {
		return (T) annotations.get(clz);
	}
	
	public boolean hasAnnotation(Class<? extends Annotation> clz) {
		return annotations.containsKey(clz);
	}

}
