/*
 * Deletes the entities passed as arguments: inside one HibernateTemplate callback it gathers them
 * through ActionUtils.getAllObjects, calls session.delete on each, and returns null.
 */
package org.velnelix.eao.spring.hibernate;

import java.sql.SQLException;
import java.util.Set;

import org.velnelix.eao.annotations.Remove;
import org.velnelix.eao.utils.ActionUtils;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.HibernateCallback;

public class RemoveAction extends HibernateActionSupport<Remove> {

	@SuppressWarnings("unchecked")
	public Object execute(final Object[] parameters) {
		return this.getHibernateTemplate().execute(new HibernateCallback() {
			public Object doInHibernate(Session session)
				throws HibernateException, SQLException {
				// They are collected into a Set, so arguments equal to each other are deleted only
				// once.
				Set entities = ActionUtils.getAllObjects(parameters);
				for (Object entity : entities) {
					session.delete(entity);
				}
				return null;
			}
		});
	}

}
