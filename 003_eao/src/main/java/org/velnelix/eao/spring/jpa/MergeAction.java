/*
 * Merges each distinct argument entity within one JpaTemplate callback and returns null.
 */
package org.velnelix.eao.spring.jpa;

import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

import org.velnelix.eao.annotations.Merge;
import org.velnelix.eao.utils.ActionUtils;
import org.springframework.orm.jpa.JpaCallback;

public class MergeAction extends JpaActionSupport<Merge> {

	public Object execute(final Object[] parameters) {
		return this.getJpaTemplate().execute(new JpaCallback() {
			@SuppressWarnings("unchecked")
			public Object doInJpa(EntityManager em) throws PersistenceException {
				Set entities = ActionUtils.getAllObjects(parameters);
				for (Object entity : entities) {
					// The managed instance that merge returns is discarded.
					em.merge(entity);
				}
				return null;
			}
		});
	}

}
