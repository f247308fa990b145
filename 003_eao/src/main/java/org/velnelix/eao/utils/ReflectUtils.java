/*
 * Reflection helpers: one wraps each parameter of a method as a Parameter, one tells whether a
 * return type is generic, and one maps the type parameter names of a generic interface or
 * superclass to the type arguments a concrete class supplies for them.
 */
package org.velnelix.eao.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ReflectUtils {

	private ReflectUtils() {
		throw new IllegalAccessError("该类不允许实例化");
	}

	public static Parameter[] getParameter(Method method) {
		Class<?>[] types = method.getParameterTypes();
		Parameter[] result = new Parameter[types.length];
		if (result.length == 0) {
			return result;
		}
		Annotation[][] parameterAnnotations = method.getParameterAnnotations();
		// Types and annotations are paired by position, so result[i] describes the i-th declared
		// parameter.
		for (int i = 0; i < types.length; i++) {
			result[i] = new Parameter(i, types[i], parameterAnnotations[i]);
		}
		return result;
	}

	public static boolean hasGenericReturnType(Method method) {
		// Any Type other than a plain Class counts as generic: List<String> or T gives true,
		// String gives false.
		Type type = method.getGenericReturnType();
		if (type instanceof Class) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * @param actual 泛型具体类
	 * @param declared 泛型声明的类型
	 * @param type 泛型名称
	 * @return 类声明
	 */
	public static Class<?> getActualGenericType(Class<?> actual, Class<?> declared, String type) {
		Map<String, Type> map = getActualTypeParametersMap(actual, declared);
		// The value is cast to Class, so this holds only where the argument is a concrete class
		// rather than a type variable or parameterized type.
		return (Class<?>) map.get(type);
	}

	/** 将泛型声明的类型参数名映射到具体类中的实际类型
	 * @param actual 泛型具体类
	 * @param generic 泛型声明的类型
	 * @return 类型参数名到实际类型的映射
	 */
	private static Map<String, Type> getActualTypeParametersMap(Class<?> actual, Class<?> generic) {
		List<String> names = new ArrayList<String>();
		for (TypeVariable t : generic.getTypeParameters()) {
			names.add(t.getName());
		}
		List<Type> values = new ArrayList<Type>();
		// Only interfaces the class names itself are searched, and the first whose raw type is
		// generic supplies the arguments.
		for (Type t : actual.getGenericInterfaces()) {
			if (!(t instanceof Class) && ((ParameterizedType) t).getRawType().equals(generic)) {
				for (Type argument : ((ParameterizedType) t).getActualTypeArguments()) {
					values.add(argument);
				}
				break;
			}
		}
		// Falls back to the direct superclass when no declared interface matched.
		if (values.size() == 0) {
			ParameterizedType type = (ParameterizedType) actual.getGenericSuperclass();
			if (type.getRawType().equals(generic)) {
				for (Type argument : type.getActualTypeArguments()) {
					values.add(argument);
				}
			}
		}
		Map<String, Type> result = new HashMap<String, Type>();
		// Names and arguments match by position: Foo<E, K> implemented as Foo<User, Long> maps E
		// to User and K to Long.
		for (int i = 0; i < names.size(); i++) {
			result.put(names.get(i), values.get(i));
		}
		return result;
	}

}
