/*
 * Creates a dynamic proxy for the given interfaces, cast unchecked to the caller's expected type.
 */
package proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public final class ProxyFactory {

    @SuppressWarnings("unchecked")
    public static <T> T newProxy(ClassLoader loader, InvocationHandler handler, Class<?>... classes) {
        return (T) Proxy.newProxyInstance(loader, classes, handler);
    }
}
