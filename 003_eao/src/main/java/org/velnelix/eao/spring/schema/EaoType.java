/*
 * Each constant holds the action classes registered as a DefaultActionSet when a config element of
 * that type has no usable default-actions child. Both constants share TargetAction but take their
 * other actions from their own package.
 */
package org.velnelix.eao.spring.schema;

import java.util.HashSet;
import java.util.Set;

import org.velnelix.eao.Action;
import org.velnelix.eao.spring.TargetAction;
import org.velnelix.eao.spring.hibernate.MergeAction;
import org.velnelix.eao.spring.hibernate.PagingAction;
import org.velnelix.eao.spring.hibernate.PersistAction;
import org.velnelix.eao.spring.hibernate.QueryAction;
import org.velnelix.eao.spring.hibernate.RemoveAction;
import org.velnelix.eao.spring.hibernate.RetrieveAction;

public enum EaoType {
  Hibernate(new Class[] {PersistAction.class, RemoveAction.class, MergeAction.class, RetrieveAction.class, QueryAction.class, PagingAction.class, TargetAction.class}),

  JPA(new Class[] {
    org.velnelix.eao.spring.jpa.PersistAction.class,
    org.velnelix.eao.spring.jpa.RemoveAction.class,
    org.velnelix.eao.spring.jpa.MergeAction.class,
    org.velnelix.eao.spring.jpa.RetrieveAction.class,
    org.velnelix.eao.spring.jpa.QueryAction.class,
    org.velnelix.eao.spring.jpa.PagingAction.class,
    TargetAction.class
  });

  /**
   * Instance field initializers run before a constructor body, so defaultActions already exists
   * when the loop adds to it.
   */
  private EaoType(Class<Action<?>>[] actions) {
    for (Class<Action<?>> action : actions) {
      this.defaultActions.add(action);
    }
  }

  private Set<Class<Action<?> >> defaultActions = new HashSet<Class<Action<?>>>();

  /**
   * Returns the constant's own set, which ConfigDefinitionParser passes as the DefaultActionSet
   * classes property.
   */
  public Set<Class<Action<?> >> getDefaultActions() {
    return defaultActions;
  }
}
