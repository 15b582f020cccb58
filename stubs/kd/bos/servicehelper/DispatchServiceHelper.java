package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stand-in for the host platform's dispatch of a call to another module's service.
 * The service named serviceName of app appId in cloud cloudId is the class
 * kd.&lt;cloudId&gt;.&lt;appId&gt;.mservice.&lt;serviceName&gt; (e.g. kd.taxc.bdtaxr.mservice.OrgService);
 * a new instance of it is made and its public method of that name taking as many arguments is called.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        String className = "kd." + cloudId + "." + appId + ".mservice." + serviceName;
        try {
            Class<?> serviceClass = Class.forName(className);
            for (Method method : serviceClass.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(serviceClass.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new IllegalArgumentException("no method " + methodName + " with " + args.length + " arguments in service " + className);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("service " + className + " cannot be called", e);
        }
    }
}
