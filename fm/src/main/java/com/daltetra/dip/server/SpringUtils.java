/*
 * Gives static access to the Spring application context, so code outside the container can fetch
 * beans, autowire objects it creates itself, and add or remove singleton beans at runtime. The
 * constructor stores the instance in a static field, and Spring then injects the context through
 * setApplicationContext. Every instance method needs that context, and the static getBean and
 * onDSSStarted also need the instance. kill clears the static field so that a new instance can be
 * constructed.
 */
package com.daltetra.dip.server;

import com.daltetra.dip.DSSStartedEvent;
import com.daltetra.dip.utils.DKULogger;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

@Service
public class SpringUtils implements ApplicationContextAware {

	private static SpringUtils instance;

	public static SpringUtils getInstance() {
		return instance;
	}

	public static void kill() {
		instance = null;
	}

	public SpringUtils() {
		// This check runs only when assertions are enabled. Otherwise a second construction
		// silently replaces the stored instance.
		assert (instance == null);
		instance = this;
	}

	private ApplicationContext appContext;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.appContext = applicationContext;
	}

	public void autowire(Object object) {
		this.appContext.getAutowireCapableBeanFactory().autowireBean(object);
	}

	public AutowireCapableBeanFactory getACBF() {
		return appContext.getAutowireCapableBeanFactory();
	}

	public static <T> T getBean(Class<T> clazz) {
		// This goes through the static instance rather than any particular object, and it throws
		// NoSuchBeanDefinitionException when no bean of the type exists.
		return clazz.cast(getInstance().getACBF().getBean(clazz));
	}

	public boolean hasBean(Class<?> clazz) {
		try {
			// If several beans match the type, this also returns false, because Spring's
			// NoUniqueBeanDefinitionException extends NoSuchBeanDefinitionException.
			getBean(clazz);
			return true;
		} catch (NoSuchBeanDefinitionException e) {
			return false;
		}
	}

	public boolean hasBeanNames(Class<?> clazz) {
		try {
			DefaultListableBeanFactory reg = (DefaultListableBeanFactory) appContext.getAutowireCapableBeanFactory();
			// Checks bean names by type without creating any bean. Any exception, including a
			// failed cast to DefaultListableBeanFactory, gives false.
			return reg.getBeanNamesForType(clazz).length > 0;
		} catch(Exception e){
			return false;
		}
	}

	public ConfigurableBeanFactory getConfigurableBeanFactory() {
		return (ConfigurableBeanFactory) appContext.getAutowireCapableBeanFactory();
	}

	public void registerSingletonBean(String ifaceName, Object singleton) {
		ConfigurableBeanFactory reg = (ConfigurableBeanFactory) appContext.getAutowireCapableBeanFactory();
		reg.registerSingleton(ifaceName, singleton);
	}

	public void unregisterSingletonBean(String ifaceName) {
		DefaultListableBeanFactory reg = (DefaultListableBeanFactory) appContext.getAutowireCapableBeanFactory();
		reg.destroySingleton(ifaceName);
	}

	public void registerAndAutowire(Class<?> iface) {
		try {
			// Class.newInstance needs an accessible no-argument constructor. Any failure here, or
			// later during autowiring or registration, is wrapped in a RuntimeException.
			Object singleton = iface.newInstance();
			autowire(singleton);
			// The bean is registered under the class's canonical name, which
			// unregisterSingletonBean(Class) uses to remove it again.
			registerSingletonBean(iface.getCanonicalName(), singleton);
		} catch (Exception e) {
			throw new RuntimeException("Failed to instantiate", e);
		}
	}

	public void registerAndAutowire(Class<?> iface, Object singleton) {
		autowire(singleton);
		registerSingletonBean(iface.getCanonicalName(), singleton);
	}

	public void registerSingletonBean(Class<?> iface, Object singleton) {
		registerSingletonBean(iface.getCanonicalName(), singleton);
	}

	/**
	 * The lock makes the check and the registration atomic only among callers of this method.
	 * Because the check goes by type, a bean of a subtype registered under another name also
	 * counts as present.
	 */
	public synchronized void registerSingletonBeanIfNotPresent(Class<?> iface, Object singleton) {
		if(!hasBeanNames(iface)){
			registerSingletonBean(iface.getCanonicalName(), singleton);
		}
	}

	public void unregisterSingletonBean(Class<?> iface) {
		unregisterSingletonBean(iface.getCanonicalName());
	}

	public static void onDSSStarted() {
		// Publish the DSS started event
		logger.info("Publishing event " + DSSStartedEvent.class.getSimpleName());
		// Throws NullPointerException if no instance exists or its context has not been set yet.
		instance.appContext.publishEvent(new DSSStartedEvent(instance));
	}

	static DKULogger logger = DKULogger.getLogger("dku.springutils");
}
