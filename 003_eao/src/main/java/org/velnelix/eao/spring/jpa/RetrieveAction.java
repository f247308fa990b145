/*
 * Loads entities by identity. At initialization it works out the entity class from the method's
 * return type, resolving type variables against the concrete class. On each call it looks up every
 * identity in the arguments, through find or getReference. It packs the results into an array, Set
 * or List to match the return type, or returns one entity.
 */
package org.velnelix.eao.spring.jpa;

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

public class RetrieveAction extends JpaActionSupport<Retrieve> {

  /**
   * Class passed to find or getReference and used as the array component type. It is fixed at
   * initialization.
   */
  protected Class<?> entityType;
  protected Class<?> returnType;

  @Override
  public void initialize(Annotation annotation, Method method, Class<?> clz) {
    super.initialize(annotation, method, clz);

    returnType = method.getReturnType();

    try {
      // Any failure while resolving the type, including the RuntimeException for unsupported array
      // components, is rethrown as ActionInitializeException.
      initializeEntityType(method, clz);
    } catch (Exception e) {
      throw new ActionInitializeException("无法获取 Entity 类型", e);
    }
  }

  private void initializeEntityType(Method method, Class<?> clz) {
    // For a non-generic return, an array yields its component type (User[] gives User), and any
    // other type is taken as the entity class itself.
    if (!ReflectUtils.hasGenericReturnType(method)) {
      Class<?> returnType = method.getReturnType();
      if (returnType.isArray()) {
        entityType = returnType.getComponentType();
      } else {
        entityType = returnType;
      }
    } else {
      Type type = method.getGenericReturnType();
      if (GenericArrayType.class.isAssignableFrom(type.getClass())) { //返回类型为数组
        GenericArrayType arrayType = (GenericArrayType) type;
        Type componentType = arrayType.getGenericComponentType();

        if (TypeVariable.class.isAssignableFrom(componentType.getClass())) {
          String name = ((TypeVariable) componentType).getName();
          // For a T[] return, T is resolved against clz through the class or interface that
          // declares T.
          entityType = ReflectUtils.getActualGenericType(clz, (Class) ((TypeVariable) componentType).getGenericDeclaration(), name);
        } else {
          throw new RuntimeException("未支持的处理");
        }
      } else if (ParameterizedType.class.isAssignableFrom(type.getClass())) { //返回类型为列表, Set 等其它类型
        ParameterizedType paraType = (ParameterizedType) type;
        // Only the first type argument is used. For example, List<User> gives User, while List<T>
        // resolves T against clz.
        Type actualType = paraType.getActualTypeArguments()[0];
        if (actualType instanceof Class) { //返回类型为 Entity
          entityType = (Class) actualType;
        } else { //返回类型为一个泛型
          String name = ((TypeVariable) actualType).getName();
          entityType = ReflectUtils.getActualGenericType(clz, (Class) ((TypeVariable) actualType).getGenericDeclaration(), name);
        }
      } else if (TypeVariable.class.isAssignableFrom(type.getClass())) {//返回类型为单个泛型对象
        TypeVariable actualType = (TypeVariable) type;
        String name = actualType.getName();

        entityType = ReflectUtils.getActualGenericType(clz, (Class) actualType.getGenericDeclaration(), name);
      }
    }
  }

  @Override
  public Object execute(Object[] parameters) {
    // Duplicates are kept, so an array or List gets one slot per identity, in argument order.
    List<Object> identities = ActionUtils.getAllObjectsAllowDuplicate(parameters);
    if (returnType.isArray()) {
      // Array.newInstance creates an array whose runtime type is entityType[], for example User[],
      // so it matches the declared return type rather than being an Object[].
      Object[] result = (Object[]) Array.newInstance(entityType, identities.size());
      for (int i = 0; i < identities.size(); i++) {
        result[i] = retrieveEntity(identities.get(i));
      }
      return result;
    } else if (Set.class.isAssignableFrom(returnType)) {
      Set result = new HashSet(parameters.length);
      for (Object para : identities) {
        result.add(retrieveEntity(para));
      }
      return result;
    } else if (List.class.isAssignableFrom(returnType)) {
      List result = new ArrayList(identities.size());
      for (Object para : identities) {
        result.add(retrieveEntity(para));
      }
      return result;
    } else {
      // Any other return type yields a single entity, looked up from the first raw argument.
      return retrieveEntity(parameters[0]);
    }
  }

  private Object retrieveEntity(Object identity) {
    if (identity instanceof Serializable) {
      // lazy selects getReference, which may return an unloaded proxy. Otherwise find loads the
      // entity and yields null when no row exists.
      if (annotation.lazy()) {
        return getJpaTemplate().getReference(entityType, (Serializable) identity);
      } else {
        return getJpaTemplate().find(entityType, (Serializable) identity);
      }
    } else {
      throw new IllegalArgumentException("实体主键必须是 Serializable 类型");
    }
  }
}
