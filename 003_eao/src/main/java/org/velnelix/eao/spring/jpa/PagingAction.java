/*
 * Runs a paged JPA query and wraps the rows in a Page. initialize checks for a Page return type,
 * copies the find and count queries and the default page and size from the Paging annotation into
 * queryInfo, and sorts the method parameters into page, size, named and positional groups. It
 * fails unless page and size each have either a parameter or a nonzero default. Each execute call
 * builds a fresh pair of queries and binds every argument to both. Only the find query is limited
 * to the page, and the count runs first so the find can be skipped when the page lies past the
 * last row.
 */
package org.velnelix.eao.spring.jpa;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.TemporalType;

import org.apache.commons.lang.StringUtils;
import org.velnelix.eao.annotations.Named;
import org.velnelix.eao.annotations.Paging;
import org.velnelix.eao.annotations.Query;
import org.velnelix.eao.annotations.jpa.Temporal;
import org.velnelix.eao.exception.ActionInitializeException;
import org.velnelix.eao.exception.ReturnTypeException;
import org.velnelix.eao.support.Page;
import org.velnelix.eao.utils.ActionUtils;
import org.velnelix.eao.utils.Parameter;
import org.velnelix.eao.utils.ReflectUtils;
import org.springframework.orm.jpa.JpaCallback;

public class PagingAction extends JpaActionSupport<Paging> {

	/**
	 * Appended to a named find query's name to form its count query, e.g. User.all becomes
	 * User.all[count].
	 */
	private static final String DEFAULT_NAMEDQUERY_SUFFIX = "[count]";

	/**
	 * Matches the word from followed by one space, in any letter case; a from followed by a tab or
	 * line break is not found.
	 */
	private static final String HQL_REGEX = "[f|F][r|R][o|O][m|M] ";

	/**
	 * Filled once during initialize and only read afterwards, so it is shared by all calls.
	 */
	private class PagingQueryInfo {
		private int defaultPage;
		private int defaultSize;
		private boolean named;
		private String findQuery;
		private String countQuery;
	}

	/**
	 * Built fresh for every execute call; it holds that call's two queries and its resolved page
	 * and size.
	 */
	private class PagingQuery {
		private javax.persistence.Query find;
		private javax.persistence.Query count;
		private int page;
		private int size;
	}

	private Integer pageIdx;
	private Integer sizeIdx;
	private Class<?> elementType;

	private List<Parameter> indexParams = new ArrayList<Parameter>(0);
	private List<Parameter> namedParams = new ArrayList<Parameter>(0);

	private PagingQueryInfo queryInfo = new PagingQueryInfo();

	@Override
	public void initialize(Annotation annotation, Method method, Class<?> clz) {
		super.initialize(annotation, method, clz);
		if (!Page.class.isAssignableFrom(method.getReturnType())) {
			throw new ReturnTypeException("返回类型必须是 Page 类型");
		}
		// The X of a Page<X> return type types arrayResult.
		this.elementType = ActionUtils.getPageElementType(method, clz);
		// These calls must run before the checks below, which read the defaults and indexes they
		// set; a default of 0 counts as absent.
		this.initializePagingQueryInfo();
		this.initializeParameters();
		if (this.pageIdx == null && queryInfo.defaultPage == 0) {
			throw new ActionInitializeException("缺少页码参数设置");
		}
		if (this.sizeIdx == null && queryInfo.defaultSize == 0) {
			throw new ActionInitializeException("缺少分页容量参数设置");
		}
	}

	private void initializePagingQueryInfo() {
		this.queryInfo.defaultPage = this.annotation.page();
		this.queryInfo.defaultSize = this.annotation.size();
		Query query = this.annotation.query();
		if (StringUtils.isBlank(query.named())) {
			this.queryInfo.findQuery = query.query();
		} else {
			this.queryInfo.findQuery = query.named();
			this.queryInfo.named = true;
		}
		Query count = this.annotation.count();
		// The count query follows the find query's mode: a named find reads only count.named, and
		// an inline find reads only count.query.
		if (this.queryInfo.named) {
			if (StringUtils.isBlank(count.named())) {
				this.queryInfo.countQuery = queryInfo.findQuery + DEFAULT_NAMEDQUERY_SUFFIX;
			} else {
				this.queryInfo.countQuery = count.named();
			}
		} else {
			if (StringUtils.isBlank(count.query())) {
				this.queryInfo.countQuery = this.getDefaultCountHQL(queryInfo.findQuery);
			} else {
				this.queryInfo.countQuery = count.query();
			}
		}

	}

	/**
	 * Keeps only the text after the first "from ", so "select u from User u order by u.name"
	 * becomes "select count(*) from User u", and "select distinct u from ..." counts
	 * "count(distinct u)". A query without "from " throws at initialization.
	 */
	private String getDefaultCountHQL(String query) {
		String[] parts = query.split(HQL_REGEX, 2);
		return ActionUtils.getCountQuery(parts[0], parts[1]);
	}

	private void initializeParameters() {
		for (Parameter p : ReflectUtils.getParameter(this.method)) {
			if (p.hasAnnotation(Paging.Number.class)) {
				this.pageIdx = p.getIndex();
			} else if (p.hasAnnotation(Paging.Size.class)) {
				this.sizeIdx = p.getIndex();
			} else if (p.hasAnnotation(Named.class)) {
				this.namedParams.add(p);
			} else {
				this.indexParams.add(p);
			}
		}
	}

	public Object execute(final Object[] parameters) {
		return this.getJpaTemplate().execute(new JpaCallback() {
			public Object doInJpa(EntityManager em) throws PersistenceException {
				PagingQuery query = createPagingQuery(em, parameters);
				fittingQuery(query, parameters);
				return executeQuery(query, method);
			}
		});
	}

	private PagingQuery createPagingQuery(EntityManager em, Object[] parameters) {
		PagingQuery result = new PagingQuery();
		if (this.queryInfo.named) {
			result.find = em.createNamedQuery(queryInfo.findQuery);
			result.count = em.createNamedQuery(queryInfo.countQuery);
		} else {
			result.find = em.createQuery(queryInfo.findQuery);
			result.count = em.createQuery(queryInfo.countQuery);
		}
		if (this.pageIdx != null) {
			// A null page or size argument falls back to the annotation default, e.g. a null size
			// with size() of 20 gives 20.
			result.page = parameters[this.pageIdx] == null ? queryInfo.defaultPage
				: (Integer) parameters[this.pageIdx];
		} else {
			result.page = queryInfo.defaultPage;
		}
		if (this.sizeIdx != null) {
			result.size = parameters[this.sizeIdx] == null ? queryInfo.defaultSize
				: (Integer) parameters[this.sizeIdx];
		} else {
			result.size = queryInfo.defaultSize;
		}
		return result;
	}

	protected void fittingQuery(PagingQuery query, Object[] parameters) {
		// 设置查询参数
		for (int i = 0; i < indexParams.size(); i++) {
			// JPA positions are one-based and count only the unannotated parameters, hence i + 1.
			// Each value is bound to both queries, so the count query must accept the same
			// parameters.
			Parameter p = indexParams.get(i);
			if (p.hasAnnotation(Temporal.class)) {
				Temporal anno = p.getAnnotation(Temporal.class);
				// TemporalType.valueOf throws IllegalArgumentException when the annotation value
				// names no TemporalType constant.
				TemporalType type = TemporalType.valueOf(anno.value());
				if (parameters[p.getIndex()] instanceof Date) {
					query.find.setParameter(i + 1,
						(Date) parameters[p.getIndex()], type);
					query.count.setParameter(i + 1,
						(Date) parameters[p.getIndex()], type);
				} else {
					// A Temporal argument that is not a java.util.Date is cast to Calendar, so any
					// other type throws ClassCastException.
					query.find.setParameter(i + 1,
						(Calendar) parameters[p.getIndex()], type);
					query.count.setParameter(i + 1,
						(Calendar) parameters[p.getIndex()], type);
				}
			} else {
				query.find.setParameter(i + 1, parameters[p.getIndex()]);
				query.count.setParameter(i + 1, parameters[p.getIndex()]);
			}
		}
		for (Parameter p : namedParams) {
			Named named = p.getAnnotation(Named.class);
			if (p.hasAnnotation(Temporal.class)) {
				Temporal anno = p.getAnnotation(Temporal.class);
				TemporalType type = TemporalType.valueOf(anno.value());
				if (parameters[p.getIndex()] instanceof Date) {
					query.find.setParameter(named.value(),
						(Date) parameters[p.getIndex()], type);
					query.count.setParameter(named.value(),
						(Date) parameters[p.getIndex()], type);
				} else {
					query.find.setParameter(named.value(),
						(Calendar) parameters[p.getIndex()], type);
					query.count.setParameter(named.value(),
						(Calendar) parameters[p.getIndex()], type);
				}
			} else {
				query.find.setParameter(named.value(), parameters[p.getIndex()]);
				query.count.setParameter(named.value(), parameters[p.getIndex()]);
			}
		}

		// 设置分页参数
		query.find.setFirstResult(Page.getStartOfPage(query.page, query.size));
		// Only the find query is limited; the count query covers every matching row.
		query.find.setMaxResults(query.size);
	}

	protected Page<?> executeQuery(PagingQuery query, Method method) {
		// A JPQL count yields a Long, hence the cast.
		long total = (Long) query.count.getSingleResult();
		int first = Page.getStartOfPage(query.page, query.size);
		// When the page starts past the total, e.g. first 20 with 15 rows, the find query is not
		// run and the page holds an empty list. When first equals total, the find still runs and
		// returns no rows.
		if (total < first) {
			return new Page(this.elementType, first, total, query.size, new ArrayList());
		} else {
			return new Page(this.elementType, first, total, query.size, query.find
				.getResultList());
		}
	}

}
