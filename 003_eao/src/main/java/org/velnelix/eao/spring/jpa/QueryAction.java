/*
 * Runs a JPA query that a Query annotation describes on an interface method. At initialization it
 * records the method's return type. It also sorts the method's parameters into a first-result
 * slot, a max-results slot, named bindings and positional bindings. On each call, execute builds
 * the query inside a JpaTemplate callback and binds the call's arguments using those recorded
 * slots. It then shapes the result as a List, an Iterator or a single object, chosen by the return
 * type.
 */
package org.velnelix.eao.spring.jpa;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceException;
import javax.persistence.TemporalType;

import org.apache.commons.lang.StringUtils;
import org.velnelix.eao.annotations.Named;
import org.velnelix.eao.annotations.Query;
import org.velnelix.eao.annotations.jpa.Temporal;
import org.velnelix.eao.exception.ActionInitializeException;
import org.velnelix.eao.utils.Parameter;
import org.velnelix.eao.utils.ReflectUtils;
import org.springframework.orm.jpa.JpaCallback;

public class QueryAction extends JpaActionSupport<Query> {
  /**
   * Captured once at initialization. executeQuery reads it on every call to choose List, Iterator
   * or single-result handling.
   */
  private Class<?> returnType;
  /**
   * Argument positions of the paging parameters. Null means the method has no such parameter, and
   * fittingQuery then leaves that setting alone.
   */
  private Integer firstResultIdx;
  private Integer maxResultsIdx;

  /**
   * Parameters bound by position, in declaration order. A parameter's place in this list, not its
   * place in the method signature, gives its JPA position.
   */
  private List<Parameter> indexParams = new ArrayList<Parameter>(0);
  private List<Parameter> namedParams = new ArrayList<Parameter>(0);

  @Override
  public void initialize(Annotation annotation, Method method, Class<?> clz) {
    // initializeParameters reads the inherited method field, so the superclass is initialized
    // first.
    super.initialize(annotation, method, clz);

    this.returnType = method.getReturnType();

    initializeParameters();
  }

  /**
   * Sorts each parameter by its first matching annotation, in the order FirstResult, MaxResults,
   * Named, then positional, so a parameter carrying two of these counts only for the earlier one.
   * If two parameters carry FirstResult, the later index overwrites the earlier.
   */
  private void initializeParameters() {
    Parameter[] parameters = ReflectUtils.getParameter(method);
    for (Parameter p : parameters) {
      if (p.hasAnnotation(Temporal.class)) {
        // A Temporal annotation is checked here, before any call, and fails initialization unless
        // the parameter type is a Date or Calendar subtype.
        if (!Date.class.isAssignableFrom(p.getType()) && !Calendar.class.isAssignableFrom(p.getType())) {
          throw new ActionInitializeException("参数类型与注释声明要求不符");
        }
      }

      if (p.hasAnnotation(Query.FirstResult.class)) {
        firstResultIdx = p.getIndex();
      } else if (p.hasAnnotation(Query.MaxResults.class)) {
        maxResultsIdx = p.getIndex();
      } else if (p.hasAnnotation(Named.class)) {
        namedParams.add(p);
      } else {
        indexParams.add(p);
      }
    }
  }

  @Override
  public Object execute(final Object[] parameters) {
    // The query is created, bound and run inside one callback, so all three steps use the
    // EntityManager the template supplies.
    return getJpaTemplate().execute(new JpaCallback() {
      @Override
      public Object doInJpa(EntityManager em) throws PersistenceException {
        javax.persistence.Query query = getQuery(em, method);

        fittingQuery(query, parameters);

        return executeQuery(query, method);
      }
    });
  }

  protected Object executeQuery(javax.persistence.Query query, Method method) {
    if (List.class.isAssignableFrom(this.returnType)) { //返回类型为 List
      return query.getResultList();
    } else if (Iterator.class.isAssignableFrom(this.returnType)) { //返回类型为 Iterator
      return query.getResultList().iterator();
    } else { //返回类型为 对象
      // getSingleResult throws NoResultException when nothing matches, and that case becomes null.
      // Other exceptions, such as more than one row matching, propagate to the caller.
      try {
        return query.getSingleResult();
      } catch (NoResultException ex) {
        return null;
      }
    }
  }

  @SuppressWarnings("unchecked")
  protected void fittingQuery(javax.persistence.Query query, Object[] parameters) {
    // 设置首个获取位置.
    if (firstResultIdx != null) {
      // The argument is cast to Integer and unboxed, so the parameter is expected to be an int or
      // Integer.
      query.setFirstResult((Integer) parameters[firstResultIdx]);
    }

    // 设置最大结果数.
    if (maxResultsIdx != null) {
      query.setMaxResults((Integer) parameters[maxResultsIdx]);
    }

    // 设置Index参数列表
    for (int i = 0; i < indexParams.size(); i++) {
      // JPA positional parameters start at 1, hence i + 1. For example, with (String a,
      // @FirstResult int f, String b), a binds to ?1 and b, argument index 2, binds to ?2.
      Parameter p = indexParams.get(i);

      if (p.hasAnnotation(Temporal.class)) {
        Temporal anno = p.getAnnotation(Temporal.class);
        // The annotation value must name a TemporalType constant such as DATE or TIMESTAMP;
        // valueOf throws IllegalArgumentException otherwise.
        TemporalType type = TemporalType.valueOf(anno.value());

        // Initialization allowed only Date or Calendar types here, so any argument that is not a
        // Date is cast to Calendar. A null argument also takes that branch.
        if (parameters[p.getIndex()] instanceof Date) {
          query.setParameter(i + 1, (Date) parameters[p.getIndex()], type);
        } else {
          query.setParameter(i + 1, (Calendar) parameters[p.getIndex()], type);
        }
      } else {
        query.setParameter(i + 1, parameters[p.getIndex()]);
      }
    }

    // 设置Named参数列表.
    for (Parameter p : namedParams) {
      // Named parameters bind by the annotation's value, so their order in the signature does not
      // matter.
      Named named = p.getAnnotation(Named.class);

      if (p.hasAnnotation(Temporal.class)) {
        Temporal anno = p.getAnnotation(Temporal.class);
        TemporalType type = TemporalType.valueOf(anno.value());

        if (parameters[p.getIndex()] instanceof Date) {
          query.setParameter(named.value(), (Date) parameters[p.getIndex()], type);
        } else {
          query.setParameter(named.value(), (Calendar) parameters[p.getIndex()], type);
        }
      } else {
        query.setParameter(named.value(), parameters[p.getIndex()]);
      }
    }
  }

  protected javax.persistence.Query getQuery(EntityManager em, Method method) {
    // A non-blank named attribute wins: the named query is created and the query string is
    // ignored.
    if (StringUtils.isNotBlank(annotation.named())) {
      return em.createNamedQuery(annotation.named());
    } else {
      return em.createQuery(annotation.query());
    }
  }
}
