/*
 * Gathers objects from the call's arguments and calls session.save on each one inside a single
 * Hibernate callback.
 */
package org.velnelix.eao.spring.hibernate;

import java.sql.SQLException;
import java.util.Set;

import org.velnelix.eao.annotations.Persist;
import org.velnelix.eao.utils.ActionUtils;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.HibernateCallback;

public class PersistAction extends HibernateActionSupport<Persist> {


	@Override
	public Object execute(final Object[] parameters) {
		return getHibernateTemplate().execute(new HibernateCallback(){
			@Override
			public Object doInHibernate(Session session) throws HibernateException ,SQLException {	
				Set<Object> entities = ActionUtils.getAllObjects(parameters);
				for (Object entity : entities) {
					session.save(entity);
				}
				// The caller always receives null, so identifiers returned by save are not passed
				// back.
				return null;
			}
		});
	}

}
