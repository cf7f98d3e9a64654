// Stand-in for the host platform's service dispatcher: calls a business service of another
// application in this process.
package kd.bos.servicehelper;

import java.lang.reflect.Method;

public class DispatchServiceHelper {

    /** Reaches kd.<cloud>.<app>.service.<Service> (the service name with a capital) and calls the method. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String className = "kd." + cloudId + "." + appId + ".service."
                + Character.toUpperCase(serviceName.charAt(0)) + serviceName.substring(1);
        try {
            Class<?> service = Class.forName(className);
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service.getDeclaredConstructor().newInstance(), params);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("service call failed: " + className + "." + methodName, e);
        }
        throw new IllegalStateException("no service method " + className + "." + methodName);
    }
}
