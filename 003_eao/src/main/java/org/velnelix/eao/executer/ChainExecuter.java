/*
 * Runs several actions as a pipeline in list order. Each action's result becomes the next action's
 * argument array, and the last action's result is returned.
 */
package org.velnelix.eao.executer;

import java.lang.reflect.Method;
import java.util.List;

import org.velnelix.eao.Action;

public class ChainExecuter implements Executer {
	public static Executer valueOf(List<Action<?>> actions) {
		ChainExecuter result = null;
		// Builds from the end so each new node can link to the one already made. For [a, b, c] the
		// head runs a first. An empty list yields null.
		for (int i = actions.size() - 1; i >= 0; i--) {
			result = new ChainExecuter(actions.get(i),result);
		}
		return result;
	}
	
	private Action<?> action;
	private ChainExecuter next;
	
	public ChainExecuter(Action<?> action, ChainExecuter next) {
		this.action = action;
		this.next = next;
	}

	@Override
	public Object execute(Method method, Object[] parameters) {
		if (next != null) 
			return next.execute(method, executeAction(method, parameters));
		
		return action.execute(parameters);
	}
	
	/**
	 * Turns a result into arguments: null becomes an empty array and an array is passed through as
	 * Object[]. Any other value is wrapped in a one-element array.
	 */
	private Object[] executeAction (Method method, Object[] parameters) {
		Object result = action.execute(parameters);
		if (result == null)
			return new Object[0];
		
		return result.getClass().isArray() ? (Object[])result : new Object[]{result};
	}
}
