/*
 * Persists each distinct argument entity with EntityManager.persist inside one JpaTemplate
 * callback and returns null.
 */
package org.velnelix.eao.spring.jpa;

import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

import org.velnelix.eao.annotations.Persist;
import org.velnelix.eao.utils.ActionUtils;
import org.springframework.orm.jpa.JpaCallback;

public class PersistAction extends JpaActionSupport<Persist> {

	@SuppressWarnings("unchecked")
	public Object execute(final Object[] parameters) {
		return this.getJpaTemplate().execute(new JpaCallback() {
			public Object doInJpa(EntityManager em) throws PersistenceException {
				// They are gathered into a Set, so equal arguments are persisted only once.
				Set entities = ActionUtils.getAllObjects(parameters);
				for (Object entity : entities) {
					em.persist(entity);
				}
				return null;
			}
		});
	}

}
