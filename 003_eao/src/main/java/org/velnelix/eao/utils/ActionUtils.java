package org.velnelix.eao.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.core.GenericTypeResolver;
import org.velnelix.eao.Action;

public final class ActionUtils {

	/**
	 * A select clause "select distinct x", capturing x.
	 */
	private static final String DISTINCT_REGEX = "(?is)\\s*select\\s+distinct\\s+(.+?)\\s*";

	/**
	 * A trailing order by clause that is not inside parentheses.
	 */
	private static final String ORDER_BY_REGEX = "(?i)\\s+order\\s+by\\s+[^()]*(\\([^()]*\\)[^()]*)*$";

	private ActionUtils() {
		throw new IllegalAccessError("该类不允许实例化");
	}

	/**
	 * Flattens nested collections and Object arrays into leaf objects, dropping nulls and
	 * duplicates by equals. Primitive arrays fail the Object[] cast.
	 */
	public static Set<Object> getAllObjects(Object source) {
		Set<Object> objs = new HashSet<Object>();
		if (source == null) {
			return objs;
		}
		if (source instanceof Collection) {
			for (Object obj : (Collection<Object>) source) {
				objs.addAll(getAllObjects(obj));
			}
			return objs;
		}
		if (source.getClass().isArray()) {
			for (Object obj : (Object[]) source) {
				objs.addAll(getAllObjects(obj));
			}
			return objs;
		}
		objs.add(source);
		return objs;
	}
	
	/**
	 * Same flattening as getAllObjects but keeps duplicates and the encounter order of ordered
	 * sources.
	 */
	public static List<Object> getAllObjectsAllowDuplicate(Object source) {
		List<Object> objs = new ArrayList<Object>();
		if (source == null) {
			return objs;
		}
		if (source instanceof Collection) {
			for (Object obj : (Collection<Object>) source) {
				objs.addAll(getAllObjectsAllowDuplicate(obj));
			}
			return objs;
		}
		if (source.getClass().isArray()) {
			for (Object obj : (Object[]) source) {
				objs.addAll(getAllObjectsAllowDuplicate(obj));
			}
			return objs;
		}
		objs.add(source);
		return objs;
	}

	/**
	 * Caches each action class's annotation type so each action is instantiated only once per
	 * class.
	 */
	private static Map<Class<Action<?>>, Class<? extends Annotation>> annotationClassCache = new ConcurrentHashMap<>();

	/**
	 * Keys by annotation type; two actions reporting the same annotation leave only the last one
	 * iterated.
	 */
	public static Map<Class<? extends Annotation>, Class<Action<?>>> toMap(Set<Class<Action<?>>> actions) throws InstantiationException, IllegalAccessException {
		Map<Class<? extends Annotation>, Class<Action<?>>> result = new HashMap<Class<? extends Annotation>, Class<Action<?>>>();
		if (actions == null) {
			return result;
		}
		for (Class<Action<?>> clz : actions) {
			result.put(getAnnotationClass((Class<Action<? extends Annotation>>) (Class) clz), clz);
		}
		return result;
	}

	public static Class<? extends Annotation> getAnnotationClass(Class<Action<? extends Annotation>> clz) throws InstantiationException, IllegalAccessException {
		// Check-then-put is not atomic, so concurrent first calls may each instantiate the action;
		// the cached value is whichever put lands last.
		if (!annotationClassCache.containsKey(clz)) {
			annotationClassCache.put(clz, clz.newInstance().getAnnotationClass());
		}
		return annotationClassCache.get(clz);
	}

	/**
	 * The count query of a paging query split at its first "from ": "select count(distinct x)" for
	 * "select distinct x", else "select count(*)", from the rest without a trailing order by.
	 */
	public static String getCountQuery(String select, String from) {
		String count = select.matches(DISTINCT_REGEX) ? select.replaceFirst(DISTINCT_REGEX, "count(distinct $1)") : "count(*)";
		return "select " + count + " from " + from.replaceFirst(ORDER_BY_REGEX, "");
	}

	/**
	 * The X of a paging method's Page<X> return type, resolved against the EAO interface; Object
	 * when the return type names none.
	 */
	public static Class<?> getPageElementType(Method method, Class<?> clz) {
		Type type = method.getGenericReturnType();
		return type instanceof ParameterizedType ? GenericTypeResolver.resolveType(
			((ParameterizedType) type).getActualTypeArguments()[0], GenericTypeResolver.getTypeVariableMap(clz)) : Object.class;
	}

}
