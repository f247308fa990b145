/*
 * Picks an executer for a method's actions. An empty list is logged and rejected with
 * CannotBuildExecuterException, one action gets a SingleExecuter, and more actions get a
 * ChainExecuter.
 */
package org.velnelix.eao.executer;

import java.lang.reflect.Method;
import java.util.List;

import org.velnelix.eao.Action;
import org.velnelix.eao.exception.CannotBuildExecuterException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecuterBuilder {
	static final Logger logger = LoggerFactory.getLogger(ExecuterBuilder.class);
	
	public Executer builder(Class<?> clz, Method method, List<Action<?>> actions) {
		if (actions.size() == 0) {
			String message = new StringBuilder("没有可供执行的存取动作(Action)[class:")
								.append(clz).append(" method:").append(method).append("]")
								.toString();
			logger.error(message);
			throw new CannotBuildExecuterException(message);
		}
		// A lone action skips the chain, so its result comes back as is, with no conversion into
		// an argument array.
		if (actions.size() == 1) {
			return new SingleExecuter(actions.get(0));
		}
		return ChainExecuter.valueOf(actions);
	}
}
