/*
 * Wraps a ReadOnlyFS in a JDK dynamic proxy that logs each call at info level and then forwards it
 * unchanged to the base. Only the ReadOnlyFS interface is proxied, so the result cannot be cast to
 * the base's concrete class.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.utils.DKULogger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MonitoredReadFS {

    public static ReadOnlyFS build(final ReadOnlyFS base, final DKULogger logger) {
        return (ReadOnlyFS) Proxy.newProxyInstance(
            ReadOnlyFS.class.getClassLoader(),
            new Class<?>[] { ReadOnlyFS.class },
            new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    List<String> stringifiedArgs = new ArrayList<>();
                    // args is null for methods without parameters
                    if (args != null) {
                        for (Object arg : args) {
                            // RelFile and String arguments are logged through toString. Any other
                            // argument is logged only by its simple class name in brackets, and
                            // null as [null], which keeps file contents out of the log.
                            String str = arg instanceof RelFile || arg instanceof String ? arg.toString() : "[" + (arg == null ? "null" : arg.getClass().getSimpleName()) + "]";
                            stringifiedArgs.add(str);
                        }
                    }
                    logger.info("" + method.getName() + "(" + StringUtils.join(stringifiedArgs, ", ") + ")");
                    try {
                        return method.invoke(base, args);
                    } catch (InvocationTargetException e) {
                        // Unwraps the reflection wrapper so that callers see the base's own
                        // exception, for example an IOException, rather than an
                        // InvocationTargetException.
                        throw e.getCause();
                    }
                }
            }
        );
    }
}
