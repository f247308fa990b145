/*
 * Runs paged HQL or named queries for methods returning Page. initialize checks the return type,
 * reads the annotation into queryInfo and sorts the method parameters into page, size, named and
 * positional groups. Each call builds fresh find and count queries and binds the same arguments to
 * both. Only the find query gets the offset and limit. The count runs first, and the find is
 * skipped when the offset lies past the total.
 */
package org.velnelix.eao.spring.hibernate;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.velnelix.eao.annotations.Named;
import org.velnelix.eao.annotations.Paging;
import org.velnelix.eao.annotations.Query;
import org.velnelix.eao.exception.ActionInitializeException;
import org.velnelix.eao.exception.ReturnTypeException;
import org.velnelix.eao.support.Page;
import org.velnelix.eao.utils.ActionUtils;
import org.velnelix.eao.utils.Parameter;
import org.velnelix.eao.utils.ReflectUtils;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.util.ObjectUtils;

public class PagingAction extends HibernateActionSupport<Paging>{

	/**
	 * For named queries the default count query name is the find name plus this suffix, for
	 * example "User.findAll" gives "User.findAll[count]".
	 */
	private static final String DEFAULT_NAMEDQUERY_SUFFIX = "[count]";
	/**
	 * Each bracket is a character class, so this matches "from " in any letter case.
	 */
	private static final String HQL_REGEX = "[f|F][r|R][o|O][m|M] ";

	/**
	 * Argument indexes of the page-number and page-size parameters; they stay null when the method
	 * has none, and then the annotation defaults apply.
	 */
	private Integer pageIdx;
	private Integer sizeIdx;
	private Class<?> elementType;
	
	/**
	 * Settings fixed at initialize and shared by every call on this action.
	 */
	private class PagingQueryInfo{
		private int defaultPage;
		private int defaultSize;
		
		private boolean named;
		private String findQuery;
		private String countQuery;
	}
	
	/**
	 * State for a single call, built fresh in each execute so that calls share no query objects.
	 */
	private class PagingQuery{
		private org.hibernate.Query find;
		private org.hibernate.Query count;
		private int page;
		private int size;
	}
	
	/**
	 * Its order is the positional binding order: the i-th entry binds HQL parameter i.
	 */
	private List<Parameter> indexParams = new ArrayList<Parameter>(0);
	private List<Parameter> namedParams = new ArrayList<Parameter>(0);
	private PagingQueryInfo queryInfo = new PagingQueryInfo();
	
	@Override
	public void initialize(Annotation annotation, Method method, Class<?> clz) {
		super.initialize(annotation, method, clz);
		// Checked first so that a wrongly typed method fails at startup.
		if(!Page.class.isAssignableFrom(method.getReturnType())){
			throw new ReturnTypeException("返回类型必须是 Page 类型");
		}
		// The X of a Page<X> return type types arrayResult.
		elementType = ActionUtils.getPageElementType(method, clz);
		
		this.initializePagingQueryInfo();
		this.initializeParameters();
		
		// The page must come from a parameter or from a non-zero default; a default of 0 counts as
		// none.
		if(pageIdx == null && queryInfo.defaultPage == 0){
			throw new ActionInitializeException("缺少页码参数设置");
		}
		if(sizeIdx == null && queryInfo.defaultSize == 0){
			throw new ActionInitializeException("缺少分页容量参数设置");
		}
	}
	
	private void initializePagingQueryInfo() {
		//Fit Page
		queryInfo.defaultPage = this.annotation.page();
		queryInfo.defaultSize = this.annotation.size();
		
		//Fit Find Query
		Query query = this.annotation.query();
		// A non-blank named query takes precedence over the query text.
		if(StringUtils.isBlank(query.named())){
			queryInfo.findQuery = query.query();
		}else{
			queryInfo.findQuery = query.named();
			queryInfo.named = true;
		}
		
		//Fit Count Query
		Query count = this.annotation.count();
		// The count follows the kind of the find query: a named find needs a named count, and an
		// HQL find needs an HQL count.
		if(queryInfo.named){
			if(StringUtils.isBlank(count.named())){
				queryInfo.countQuery = new StringBuilder(queryInfo.findQuery)
					.append(DEFAULT_NAMEDQUERY_SUFFIX)
					.toString();
			}else{
				queryInfo.countQuery = count.named();
			}
		}else{
			if(StringUtils.isBlank(count.query())){
				queryInfo.countQuery = getDefaultCountHQL(queryInfo.findQuery);
			}else{
				queryInfo.countQuery = count.query();
			}
		}
	}
	
	/**
	 * With "select u from User u where ... order by ..." the result is "select count(*) from User u
	 * where ..."; "select distinct u from ..." counts "count(distinct u)".
	 * If "from " is not found, parts[1] does not exist and an exception is thrown.
	 */
	private String getDefaultCountHQL(String query) {
		// 只在第一个 from 处拆分，保留子查询中的 from
		String[] parts = query.split(HQL_REGEX, 2);
		return ActionUtils.getCountQuery(parts[0], parts[1]);
	}

	private void initializeParameters() {
		Parameter[] parameters = ReflectUtils.getParameter(method);	
		// Each parameter joins exactly one group, checked in the order Number, Size, Named. For
		// find(@Named("ids") List ids, String name, @Paging.Number Integer p), namedParams holds
		// ids, indexParams holds name and pageIdx becomes 2.
		for (Parameter param : parameters) {
			if(param.hasAnnotation(Paging.Number.class)){
				// If several parameters carry this annotation, the last one wins.
				pageIdx = param.getIndex();
			}else if(param.hasAnnotation(Paging.Size.class)){
				sizeIdx = param.getIndex();
			}else if(param.hasAnnotation(Named.class)){
				namedParams.add(param);
			}else{
				indexParams.add(param);
			}
		}
	}

	@Override
	public Object execute(final Object[] parameters) {
		return getHibernateTemplate().execute(new HibernateCallback(){
			@Override
			public Object doInHibernate(Session session)throws HibernateException ,SQLException {	
				PagingQuery query = createPagingQuery(session, parameters);
				fittingQuery(query,parameters);
				return executeQuery(query,method);
			}});
	}
	
	private PagingQuery createPagingQuery(Session session, Object[] parameters) {
		PagingQuery result = new PagingQuery();
		if(queryInfo.named){
			result.find = session.getNamedQuery(queryInfo.findQuery);
			result.count = session.getNamedQuery(queryInfo.countQuery);
		}else{
			result.find = session.createQuery(queryInfo.findQuery);
			result.count = session.createQuery(queryInfo.countQuery);
		}
		if(pageIdx != null){
			// A null argument falls back to the default; any other value must be an Integer, or
			// the cast fails.
			result.page = parameters[pageIdx] == null ? queryInfo.defaultPage : (Integer)parameters[pageIdx];
		}else{
			result.page = queryInfo.defaultPage;
		}
		if(sizeIdx != null){
			result.size = parameters[sizeIdx] == null ? queryInfo.defaultSize : (Integer)parameters[sizeIdx];
		}else{
			result.size = queryInfo.defaultSize;
		}
		return result;
	}

	/**
	 * 绑定HQL语句中的参数
	 * @param query
	 * @param parameters
	 */
	protected void fittingQuery(PagingQuery query, Object[] parameters) {
		for (int i = 0; i < indexParams.size(); i++) {
			Parameter p = indexParams.get(i);
			// Both queries get identical bindings, so the count reflects the same filter as the
			// page.
			query.find.setParameter(i,parameters[p.getIndex()]);
			query.count.setParameter(i,parameters[p.getIndex()]);
		}
		
		for (Parameter p : namedParams) {
			Named named = p.getAnnotation(Named.class);
			setParameter(query,parameters[p.getIndex()],named.value());		
		}
		
		// The count query gets no offset or limit because it must cover every row.
		query.find.setFirstResult(Page.getStartOfPage(query.page, query.size));
		query.find.setMaxResults(query.size);
	}

	private void setParameter(PagingQuery query, Object para, String named) {
		// A null value is bound as is.
		Class<?> clz = para == null ? Object.class : para.getClass();
		// ObjectUtils.toObjectArray also boxes primitive arrays, so both kinds can bind as IN
		// lists.
		if(clz.isArray()){
			query.find.setParameterList(named, ObjectUtils.toObjectArray(para));
			query.count.setParameterList(named, ObjectUtils.toObjectArray(para));
			return;
		}
		if(Collection.class.isAssignableFrom(clz)){
			query.find.setParameterList(named, (Collection<?>) para);
			query.count.setParameterList(named, (Collection<?>) para);
			return;
		}
		query.find.setParameter(named, para);
		query.count.setParameter(named, para);
	}

	/**
	 * 配置并执行HQL查询操作以获取分页数据对象
	 * @param query
	 * @param method
	 * @return
	 */
	protected Page<?> executeQuery(PagingQuery query,Method method) {
		// The count query must yield a Long, as an HQL count(*) does; any other type fails this
		// cast.
		long total = (Long) query.count.uniqueResult();
		int first = Page.getStartOfPage(query.page, query.size);
		// If total is 25 and first is 30, the find query is never run and the page gets an empty
		// list.
		if(total < first){
			return new Page<Object>(elementType, first, total, query.size, new ArrayList<Object>());
		}
		return new Page<Object>(elementType, first, total, query.size, query.find.list());
	}
}
