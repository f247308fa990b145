/*
 * FactoryBean that builds one EAO proxy during afterPropertiesSet and returns it from getObject
 * afterwards. It needs the interface type. If no builder is set it fetches the bean named
 * default_eaoBuilder. It reads the default action set from the bean named by defaultActionsName,
 * or default_actions if that is unset. Explicitly set actions replace default ones that serve the
 * same annotation type, and the merged set goes to the builder.
 */
package org.velnelix.eao.spring;

import java.lang.annotation.Annotation;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.velnelix.eao.Action;
import org.velnelix.eao.EaoBuilder;
import org.velnelix.eao.utils.ActionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

public class SpringEaoFactory implements FactoryBean ,BeanFactoryAware,InitializingBean{
	
	static final Logger logger = LoggerFactory.getLogger(SpringEaoFactory.class);
	public static final String ATTRIBUTE_ACTIONS = "actions";
	public static final String ATTRIBUTE_CLAZZ = "clazz";
	public static final String ATTRIBUTE_DEFAULT_ACTIONS_NAME= "defaultActionsName";
	public static final String DEFAULT_EAO_BUILDER_NAME = "default_eaoBuilder";
	public static final String DEFAULT_ACTIONS_NAME = "default_actions";
	
	/**
	 * Interface the proxy implements; required.
	 */
	private Class<?> clazz;
	private EaoBuilder builder;
	/**
	 * Set by configuration as overrides; after afterPropertiesSet it holds the merged set instead.
	 */
	private Set<Class<Action<?>>> actions;
	private String defaultActionsName;

	private BeanFactory beanFactory;
	/**
	 * The built proxy; null until afterPropertiesSet completes.
	 */
	private Object eao;
	
	@Override
	public Object getObject() throws Exception {
		return eao;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void afterPropertiesSet() throws Exception {
		// Without an interface type nothing can be proxied, so startup fails here.
		if(clazz == null){
			String message = "必须要指定 EAO 接口类型(clazz)";
			logger.error(message);
			throw new IllegalArgumentException(message);
		}
		if(builder == null){
			logger.debug("没指定 EaoBuilder 以默认 EaoBuilder 替代");
			// The fallback bean must implement EaoBuilder, or this cast throws ClassCastException.
			builder = (EaoBuilder) beanFactory.getBean(DEFAULT_EAO_BUILDER_NAME);
		}
		if(defaultActionsName == null){
			logger.debug("没指定存取动作集合，以默认存取动作集合替代");
			defaultActionsName = DEFAULT_ACTIONS_NAME;
		}
		// The named bean must be a Set of Action classes, for example the product of
		// DefaultActionSet.
		Set<Class<Action<?>>> defaults = (Set<Class<Action<?>>>)beanFactory.getBean(defaultActionsName);
		actions = getFinalActionSet(defaults, actions);
		
		logger.debug("开始创建 EAO 类实例...");
		eao = getBuilder().builder(clazz, actions);
	}

	/**
	 * Example: defaults map Persist to PersistAction and Merge to MergeAction, and overwrites map
	 * Merge to another class X. The result is {PersistAction, X}, because a later put for the same
	 * annotation key replaces the default.
	 */
	private Set<Class<Action<?>>> getFinalActionSet(
			Set<Class<Action<?>>> defaults, Set<Class<Action<?>>> overwrites) throws InstantiationException, IllegalAccessException {
		Map<Class<? extends Annotation>, Class<Action<?>>> actions = ActionUtils.toMap(defaults);
		Map<Class<? extends Annotation>, Class<Action<?>>> others = ActionUtils.toMap(overwrites);
		for (Map.Entry<Class<? extends Annotation>, Class<Action<?>>> entry : others.entrySet()) {
			actions.put(entry.getKey(), entry.getValue());
		}
		// A HashSet keeps no particular order, so the builder sees the actions in arbitrary order.
		return new HashSet<Class<Action<?>>>(actions.values());
	}
	
	@Override
	public void setBeanFactory(BeanFactory factory) throws BeansException {
		this.beanFactory = factory;
	}

	@Override
	public Class<?> getObjectType() {
		// Returns null until setClazz has been called.
		return clazz;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}
	
	public Class<?> getClazz() {
		return clazz;
	}

	public void setClazz(Class<?> clazz) {
		this.clazz = clazz;
	}

	public void setBuilder(EaoBuilder builder) {
		this.builder = builder;
	}

	public EaoBuilder getBuilder() {
		return builder;
	}
	
	public Set<Class<Action<?>>> getActions() {
		return actions;
	}

	public void setActions(Set<Class<Action<?>>> actions) {
		this.actions = actions;
	}

	public void setDefaultActionsName(String defaultActionsName) {
		this.defaultActionsName = defaultActionsName;
	}
}
