/*
 * Proxy invocation handler that sends each call to the executer mapped to the invoked method. A
 * method with no executer is invoked reflectively on the handler itself.
 */
package org.velnelix.eao;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Map;

import org.velnelix.eao.executer.Executer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EaoHandler implements InvocationHandler {
	static final Logger logger = LoggerFactory.getLogger(EaoHandler.class);
	
	private Map<Method, Executer> executers;

	@Override
	public Object invoke(Object proxy, Method method, Object[] parameters) throws Throwable {
		// setExecuters must run before the first call, since a null map fails here. Object methods
		// such as toString reach this branch.
		if (!executers.containsKey(method))
			return method.invoke(this, parameters);
		
		Executer executer = executers.get(method);
		return executer.execute(method, parameters);
	}
	
	public void setExecuters(Map<Method, Executer> executers) {
		this.executers = executers;
	}
}
