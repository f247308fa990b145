/*
 * Contract that turns one interface method into its ordered list of actions, chosen from the given
 * action classes.
 */
package org.velnelix.eao;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

public interface ActionBuilder {
	List<Action<?>> buildActions(Class<?> clz, Method method, Set<Class<Action<?>>> actionClass);
}
