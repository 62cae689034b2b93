package kd.bos.web.qing.impl;

import java.lang.reflect.Method;

/**
 * Calls a remote service of an app: the class kd.bos.mservice.<appId>.<serviceName>.
 */
public class QingMServiceDispatcher {

	/**
	 * Calls the public method methodName taking params.length parameters on a new instance of the
	 * service and returns its result. Failures leave as unchecked exceptions.
	 */
	public static Object dispatch(String appId, String serviceName, String methodName, Object[] params) {
		String className = "kd.bos.mservice." + appId + "." + serviceName;
		try {
			Class<?> serviceClass = Class.forName(className);
			for(Method method : serviceClass.getMethods()){
				if(method.getName().equals(methodName) && method.getParameterTypes().length == params.length){
					return method.invoke(serviceClass.getDeclaredConstructor().newInstance(), params);
				}
			}
			throw new NoSuchMethodException(className + "." + methodName);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("dispatch to " + className + "." + methodName + " failed", e);
		}
	}
}
