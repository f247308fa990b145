/*
 * Runs a Hibernate query described by a Query annotation on an interface method. initialize
 * records the method's return type and sorts its parameters once into paging, named and positional
 * groups. Each execute call then works inside one HibernateTemplate callback: it builds the query,
 * binds the call's arguments by those groups, and picks how to fetch from the return type. The
 * sorted lists and indexes are shared by every call and only read after initialization.
 */
package org.velnelix.eao.spring.hibernate;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.velnelix.eao.annotations.Named;
import org.velnelix.eao.annotations.Query;
import org.velnelix.eao.utils.Parameter;
import org.velnelix.eao.utils.ReflectUtils;
import org.hibernate.HibernateException;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.util.ObjectUtils;

public class QueryAction extends HibernateActionSupport<Query> {

	/**
	 * Decides in executeQuery whether the result is a list, an iterator, a scrollable cursor or
	 * one unique value.
	 */
	private Class<?> returnType;

	/**
	 * Argument positions of the first-result and max-results parameters; each stays null when the
	 * method declares no such parameter.
	 */
	private Integer firstResultIdx;
	private Integer maxResultsIdx;

	private List<Parameter> indexParams = new ArrayList<Parameter>(0);

	private List<Parameter> namedParams = new ArrayList<Parameter>(0);

	@Override
	public void initialize(Annotation annotation, Method method, Class<?> clz) {
		super.initialize(annotation, method, clz);
		this.returnType = method.getReturnType();
		this.initializeParameters();
	}

	private void initializeParameters() {
		// Annotations are tested in this order, so a parameter carrying several of them lands only
		// in the first matching group. A second FirstResult or MaxResults parameter overwrites the
		// stored index.
		for (Parameter p : ReflectUtils.getParameter(method)) {
			if (p.hasAnnotation(Query.FirstResult.class)) {
				this.firstResultIdx = p.getIndex();
			} else if (p.hasAnnotation(Query.MaxResults.class)) {
				this.maxResultsIdx = p.getIndex();
			} else if (p.hasAnnotation(Named.class)) {
				namedParams.add(p);
			} else {
				indexParams.add(p);
			}
		}
	}

	public Object execute(final Object[] parameters) {
		return this.getHibernateTemplate().execute(new HibernateCallback() {
			public Object doInHibernate(Session session)
				throws HibernateException, SQLException {
				org.hibernate.Query query = getQuery(session, method);
				fittingQuery(query, parameters);
				return executeQuery(query, method);
			}
		});
	}

	protected Object executeQuery(org.hibernate.Query query, Method method) {
		// The first matching check wins. Any return type that is not a List, Iterator or
		// ScrollableResults gets uniqueResult, which yields null when no row matches and throws
		// when more than one does.
		if (List.class.isAssignableFrom(this.returnType)) {
			return query.list();
		} else if (Iterator.class.isAssignableFrom(this.returnType)) {
			return query.iterate();
		} else if (ScrollableResults.class.isAssignableFrom(this.returnType)) {
			return query.scroll();
		} else {
			return query.uniqueResult();
		}
	}

	protected void fittingQuery(org.hibernate.Query query, Object[] parameters) {
		if (this.firstResultIdx != null) {
			// The argument is unboxed to int, so a null first-result or max-results argument
			// throws NullPointerException.
			query.setFirstResult((Integer) parameters[this.firstResultIdx]);
		}
		if (this.maxResultsIdx != null) {
			query.setMaxResults((Integer) parameters[this.maxResultsIdx]);
		}
		for (int i = 0; i < indexParams.size(); i++) {
			Parameter p = indexParams.get(i);
			// Hibernate positions are zero-based and count only the unannotated parameters, so for
			// (String a, @FirstResult Integer f, String b), a binds to 0 and b to 1.
			query.setParameter(i, parameters[p.getIndex()]);
		}
		for (Parameter p : namedParams) {
			Named named = p.getAnnotation(Named.class);
			this.setParameter(query, named.value(), parameters[p.getIndex()]);
		}
	}

	/**
	 * Arrays (primitive ones boxed) and collections are bound as a parameter list, which suits an
	 * "in (:name)" clause; a null value throws before binding because getClass is called on it.
	 */
	private void setParameter(org.hibernate.Query query, String name, Object para) {
		Class<?> clz = para.getClass();
		if (clz.isArray()) {
			query.setParameterList(name, ObjectUtils.toObjectArray(para));
		} else if (Collection.class.isAssignableFrom(para.getClass())) {
			query.setParameterList(name, (Collection) para);
		} else {
			query.setParameter(name, para);
		}
	}

	protected org.hibernate.Query getQuery(Session session, Method method) {
		org.hibernate.Query query = null;
		// A non-blank named value wins over the inline query text, and the cacheable and
		// cacheRegion settings are applied only to the inline query.
		if (StringUtils.isNotBlank(this.annotation.named())) {
			query = session.getNamedQuery(this.annotation.named());
		} else {
			query = session.createQuery(this.annotation.query());
			if (this.annotation.cacheable()) {
				query.setCacheable(true);
				if (StringUtils.isNotBlank(this.annotation.cacheRegion())) {
					query.setCacheRegion(this.annotation.cacheRegion());
				}
			}
		}
		return query;
	}

}
