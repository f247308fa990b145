/*
 * Loads entities by primary key through HibernateTemplate. initialize works out once which entity
 * class to load from the method's return type, resolving type variables against the implementing
 * class. Any failure there becomes an ActionInitializeException. execute turns the arguments into
 * identifiers and returns the loaded entities as an array, Set, List or single value to match the
 * return type.
 */
package org.velnelix.eao.spring.hibernate;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.velnelix.eao.annotations.Retrieve;
import org.velnelix.eao.exception.ActionInitializeException;
import org.velnelix.eao.utils.ActionUtils;
import org.velnelix.eao.utils.ReflectUtils;

public class RetrieveAction extends HibernateActionSupport<Retrieve> {

	/**
	 * The class passed to load or get: User for List<User>, and User for a plain User[]. It stays
	 * null when the generic return type is none of the handled kinds.
	 */
	protected Class<?> entityType;

	protected Class<?> returnType;

	@Override
	public void initialize(Annotation annotation, Method method, Class<?> clz) {
		super.initialize(annotation, method, clz);
		this.returnType = method.getReturnType();
		try {
			this.initializeEntityType(method, clz);
		} catch (Exception e) {
			throw new ActionInitializeException("无法获取 Entity 类型", e);
		}
	}

	private void initializeEntityType(Method method, Class<?> clz) {
		// With no generic return type, an array's component type or the return type itself is
		// used.
		if (!ReflectUtils.hasGenericReturnType(method)) {
			Class<?> returnType = method.getReturnType();
			if (returnType.isArray()) {
				this.entityType = returnType.getComponentType();
			} else {
				this.entityType = returnType;
			}
			return;
		}
		Type type = method.getGenericReturnType();
		// A generic array such as T[] is handled only when its component is a type variable. That
		// variable is looked up by name on its declaring class and bound through clz.
		if (GenericArrayType.class.isAssignableFrom(type.getClass())) {
			GenericArrayType arrayType = (GenericArrayType) type;
			Type componentType = arrayType.getGenericComponentType();
			if (TypeVariable.class.isAssignableFrom(componentType.getClass())) {
				String name = ((TypeVariable) componentType).getName();
				this.entityType = ReflectUtils.getActualGenericType(clz,
					(Class) ((TypeVariable) componentType)
						.getGenericDeclaration(), name);
			} else {
				throw new RuntimeException("未支持的处理");
			}
		} else if (ParameterizedType.class.isAssignableFrom(type.getClass())) {
			ParameterizedType paraType = (ParameterizedType) type;
			// Only the first type argument is used, e.g. User for List<User>. A wildcard such as
			// List<?> fails the TypeVariable cast and surfaces as ActionInitializeException.
			Type actualType = paraType.getActualTypeArguments()[0];
			if (actualType instanceof Class) {
				this.entityType = (Class) actualType;
			} else {
				String name = ((TypeVariable) actualType).getName();
				this.entityType = ReflectUtils.getActualGenericType(clz,
					(Class) ((TypeVariable) actualType).getGenericDeclaration(),
					name);
			}
		} else if (TypeVariable.class.isAssignableFrom(type.getClass())) {
			TypeVariable actualType = (TypeVariable) type;
			String name = actualType.getName();
			this.entityType = ReflectUtils
				.getActualGenericType(clz, (Class) actualType
					.getGenericDeclaration(), name);
		}
	}

	@SuppressWarnings("unchecked")
	public Object execute(final Object[] parameters) {
		List<Object> identities = ActionUtils.getAllObjectsAllowDuplicate(parameters);
		if (this.returnType.isArray()) {
			Object[] result = (Object[]) Array.newInstance(this.entityType, identities.size());
			for (int i = 0; i < identities.size(); i++) {
				result[i] = this.retrieveEntity(identities.get(i));
			}
			return result;
		} else if (Set.class.isAssignableFrom(this.returnType)) {
			// Entities equal to each other collapse into one element, so the Set can be smaller
			// than the identifier list.
			Set result = new HashSet(parameters.length);
			for (Object para : identities) {
				result.add(this.retrieveEntity(para));
			}
			return result;
		} else if (List.class.isAssignableFrom(this.returnType)) {
			List result = new ArrayList(identities.size());
			for (Object para : identities) {
				result.add(this.retrieveEntity(para));
			}
			return result;
		} else {
			// A single-value return reads parameters[0] directly rather than the identifier list,
			// so an empty argument array throws ArrayIndexOutOfBoundsException.
			return retrieveEntity(parameters[0]);
		}
	}

	private Object retrieveEntity(Object identity) {
		if (!(identity instanceof Serializable)) {
			throw new IllegalArgumentException("实体主键必须是 Serializable 类型");
		}
		// With lazy set, load may return an uninitialized proxy without querying. Otherwise get
		// queries at once and returns null for an unknown key.
		if (this.annotation.lazy()) {
			return this.getHibernateTemplate().load(this.entityType,
				(Serializable) identity);
		} else {
			return this.getHibernateTemplate().get(this.entityType,
				(Serializable) identity);
		}
	}

}
