/*
 * Turns the annotations on one interface method into initialized Action instances. Each action
 * class is keyed by the annotation type it serves. For each annotation on the method with a
 * matching key, the action is created through the Spring bean factory and then initialized. The
 * list follows the order of the method's annotations. setBeanFactory must run before buildActions.
 */
package org.velnelix.eao.spring;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.velnelix.eao.Action;
import org.velnelix.eao.ActionBuilder;
import org.velnelix.eao.exception.CannotBuildActionException;
import org.velnelix.eao.utils.ActionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

public class SpringActionBuilder implements ActionBuilder,BeanFactoryAware {
	
	static final Logger logger = LoggerFactory.getLogger(SpringEaoFactory.class);
	
	private ConfigurableListableBeanFactory beanFactory;

	@Override
	public List<Action<?>> buildActions(Class<?> clz, Method method,
			Set<Class<Action<?>>> actions) {
		List<Action<?>> instances = new ArrayList<Action<?>>();
		try{
			// Keying by annotation type lets each annotation on the method be resolved with a
			// single map lookup.
			Map<Class<? extends Annotation>, Class<Action<?>>> actionMap = ActionUtils.toMap(actions);
			for (Annotation annotation : method.getAnnotations()) {
				Class<? extends Annotation> annotationType = annotation.annotationType();
				// Annotations with no registered action are skipped, so a method without any gives
				// an empty list.
				if(actionMap.containsKey(annotationType)){
					Class<Action<?>> actionClz = actionMap.get(annotationType);
					instances.add(initializeAction(actionClz, annotation, method, clz));
				}
			}
			return instances;
		}catch (Exception e) {
			String message = new StringBuilder("无法创建存取动作(Action)")
					.append("[class:").append(clz.toString())
					.append(" method:").append(method.toString())
					.append(" actions:").append(actions.toString())
					.append("]").toString();
			logger.error(message,e);
			throw new CannotBuildActionException(message,e);
		}
	}

	private Action<?> initializeAction(Class<Action<?>> action,
			Annotation anno, Method method,Class<?> clz) {
		// createBean lets Spring inject dependencies and aware callbacks before initialize runs,
		// and TargetAction needs its bean factory at that point.
		Action<? extends Annotation> result = beanFactory.createBean(action);
		result.initialize(anno, method,clz);
		return result;
	}

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		// A bean factory that is not a ConfigurableListableBeanFactory fails this cast with a
		// ClassCastException.
		this.beanFactory = (ConfigurableListableBeanFactory) beanFactory;
	}
}
