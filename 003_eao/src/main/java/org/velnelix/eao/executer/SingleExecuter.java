/*
 * Executer for a method with exactly one action. It ignores the Method and hands the arguments
 * straight to that action.
 */
package org.velnelix.eao.executer;

import java.lang.reflect.Method;

import org.velnelix.eao.Action;

public class SingleExecuter implements Executer {

	private Action<?> action;
	public SingleExecuter(Action<?> action) {
		this.action = action;
	}
	
	@Override
	public Object execute(Method method, Object[] parameters) {
		return action.execute(parameters);
	}

}
