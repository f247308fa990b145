/*
 * Gathers objects from the call's arguments and calls session.update on each one inside a single
 * Hibernate callback.
 */
package org.velnelix.eao.spring.hibernate;

import java.sql.SQLException;
import java.util.Set;

import org.velnelix.eao.annotations.Merge;
import org.velnelix.eao.utils.ActionUtils;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.HibernateCallback;

public class MergeAction extends HibernateActionSupport<Merge> {

	@Override
	public Object execute(final Object[] parameters) {
		return getHibernateTemplate().execute(new HibernateCallback(){
			@Override
			public Object doInHibernate(Session session) throws HibernateException ,SQLException {	
					Set<Object> entities = ActionUtils.getAllObjects(parameters);
					for (Object entity : entities) {
						session.update(entity);
					}
					// The caller always receives null.
					return null;
			}
		});
	}

}
