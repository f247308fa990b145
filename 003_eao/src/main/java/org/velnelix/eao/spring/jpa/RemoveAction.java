/*
 * Deletes entities inside a JpaTemplate callback: each object that ActionUtils.getAllObjects
 * collects from the arguments into a set is passed to EntityManager.remove, and the call returns
 * null.
 */
package org.velnelix.eao.spring.jpa;

import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

import org.velnelix.eao.annotations.Remove;
import org.velnelix.eao.utils.ActionUtils;
import org.springframework.orm.jpa.JpaCallback;

public class RemoveAction extends JpaActionSupport<Remove> {
  @SuppressWarnings("unchecked")
  @Override
  public Object execute(final Object[] parameters) {
    return getJpaTemplate().execute(new JpaCallback() {
      public Object doInJpa(EntityManager em) throws PersistenceException {
        Set<Object> entities = ActionUtils.getAllObjects(parameters);
        for (Object entity : entities) {
          em.remove(entity);
        }
        return null;
      }
    });
  }
}
