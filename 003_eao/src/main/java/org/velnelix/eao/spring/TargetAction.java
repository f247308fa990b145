/*
 * Forwards calls to a bean from the Spring bean factory. initialize looks up the bean named by the
 * Target annotation value and finds an accessible method on its class with the called method's
 * name and compatible parameter types. execute invokes that method with the original arguments,
 * and any failure comes back wrapped in ExecuteException.
 */
package org.velnelix.eao.spring;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.apache.commons.lang.reflect.MethodUtils;
import org.velnelix.eao.Action;
import org.velnelix.eao.annotations.Target;
import org.velnelix.eao.exception.ExecuteException;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

/**
 * 将调用转交给指定 Bean 上同名方法的 Action
 */
public class TargetAction implements Action<Target> ,BeanFactoryAware{
	
	private Object target;
	protected Target annotation;
	protected Method method;
	protected Class<?> clz;
	
	private BeanFactory beanFactory;

	@Override
	public void initialize(Annotation annotation, Method method,Class<?> clz) {
		this.annotation = (Target)annotation;
		this.clz = clz;
		// beanFactory must already be set here, and creating the action through createBean
		// guarantees that happens before initialize.
		this.target = this.beanFactory.getBean(this.annotation.value());
		// The bean's own class is searched, not the EAO interface, so the field now refers to the
		// target's method rather than the interface method.
		this.method = MethodUtils.getMatchingAccessibleMethod(target.getClass(), method.getName(), method.getParameterTypes());
	}

	@Override
	public Class<Target> getAnnotationClass() {
		return Target.class;
	}

	@Override
	public Object execute(Object[] parameters) {
		try{
			// Reflective failures are wrapped, including InvocationTargetException, so an
			// exception thrown by the target shows up as the cause.
			return this.method.invoke(target, parameters);
		}catch(Exception e){
			throw new ExecuteException(e);
		}
	}

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;		
	}
}
