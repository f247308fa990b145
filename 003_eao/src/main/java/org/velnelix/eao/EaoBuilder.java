/*
 * Contract that builds an object for an interface type from the given action classes.
 */
package org.velnelix.eao;

import java.util.Set;

public interface EaoBuilder {
	Object builder(Class<?> clz, Set<Class<Action<?>>> actionClass);
}
