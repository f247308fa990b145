/*
 * Builds an EAO instance as a JDK dynamic proxy over an interface. It pairs every public method
 * with an Executer made from that method's actions and routes calls through an EaoHandler. Spring
 * supplies the class loader and bean factory. afterPropertiesSet then creates the action builder,
 * and it must run before builder is called.
 */
package org.velnelix.eao.spring;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.velnelix.eao.Action;
import org.velnelix.eao.ActionBuilder;
import org.velnelix.eao.EaoBuilder;
import org.velnelix.eao.EaoHandler;
import org.velnelix.eao.executer.Executer;
import org.velnelix.eao.executer.ExecuterBuilder;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

public class SpringEaoBuilder implements EaoBuilder ,BeanClassLoaderAware ,BeanFactoryAware,InitializingBean{
	
	private ClassLoader classLoader;
	private ConfigurableListableBeanFactory beanFactory;
	private ActionBuilder actionBuilder;
	/**
	 * Created directly rather than by Spring, so it gets no injected dependencies.
	 */
	private ExecuterBuilder executerBuilder = new ExecuterBuilder();
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// actionBuilder stays null until this runs, so builder cannot be used earlier. createBean
		// gives the new builder the bean factory it needs for creating actions.
		this.actionBuilder = beanFactory.createBean(SpringActionBuilder.class);
	}

	/*
	 * 1. 创建存取对象需要的存取动作（Action）
	 * 2. 创建存取对象需要的执行器（Executer）
	 * 3. 创建对象代理分发存取请求到具体的执行器，达到Eao的功能
	 */
	@Override
	public Object builder(Class<?> clazz, Set<Class<Action<?>>> actionsClz) {
		Map<Method,Executer> map = new HashMap<Method,Executer>();
		// For an interface, getMethods returns its public methods and those of its
		// superinterfaces.
		for (Method method : clazz.getMethods()) {
			List<Action<?>> actions = actionBuilder.buildActions(clazz,method,actionsClz);
			Executer executer = executerBuilder.builder(clazz,method,actions);
			// Every method gets an entry, even one whose action list is empty.
			map.put(method, executer);	
		}
		EaoHandler handler = new EaoHandler();
		handler.setExecuters(map);
		// Proxy accepts only interfaces, so a class passed as clazz makes this throw
		// IllegalArgumentException.
		return Proxy.newProxyInstance(classLoader, new Class[]{clazz}, handler);
	}

	@Override
	public void setBeanClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;		
	}

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = (ConfigurableListableBeanFactory) beanFactory;
	}

}
