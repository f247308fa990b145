/*
 * Runs the work bound to one interface method on that call's arguments.
 */
package org.velnelix.eao.executer;

import java.lang.reflect.Method;

public interface Executer {
	Object execute(Method method, Object[] parameters);
}
