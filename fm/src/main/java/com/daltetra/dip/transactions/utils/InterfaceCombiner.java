package com.daltetra.dip.transactions.utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableObject;

/**
 * Builder to create an instance for multiple object, hiding it in the same interface.
 *
 * Given several interfaces I1, I2 mapped to objects o1, o2, builds an instance
 * implementing all methods of I1 using the implementation of O1, and I2 using O2.
 *
 */
public class InterfaceCombiner {

    /**
     * Pairs an added object with the hook that wraps every call dispatched to it.
     */
    private static class Implementation {
        private Object implementation;
        private Hook hook;
    }

    private List<Implementation> implementations = new ArrayList<>();

    public <T> InterfaceCombiner  add(T obj){
        return add(obj, null);
    }

    public static class Hook {
        public void hook(HookedCall invokeMe) throws Throwable {
            invokeMe.doCall();
        }

        public interface HookedCall {
            Method getMethod();
            void doCall() throws Throwable;
        }
    }

    // An optional hook can be added to a method : it will be called instead of applying the method
    // immediately.
    public <T> InterfaceCombiner  add(T obj, Hook hook){
        Implementation impl = new Implementation();
        impl.implementation = obj;
        // The default hook simply performs the call.
        impl.hook = hook == null ? new Hook():hook;
        implementations.add(impl);
        return this;
    }

    /**
     * Despite its name this returns the error, so callers write "throw
     * throwMissingImplementationException(...)".
     */
    private static LinkageError throwMissingImplementationException(Method method) throws LinkageError {
        List<String> types = new ArrayList<>();
        for (Class<?> c: method.getParameterTypes()){
            types.add(c.getSimpleName());
        }
        return new LinkageError("No implementation provided for method "
                + method.getName()
                + "("+StringUtils.join(types, ", ")+")"
                + " of interface "
                + method.getDeclaringClass().getName()
        );
    }

    /**
     * Tries to build a proxy to ionterface iface. All methods need to be implentend
     * by one of the objects given in add()
     */
    @SuppressWarnings("unchecked")
    public <I> I as(Class<I> iface){
        if (!iface.isInterface()){
            throw new LinkageError(iface.getName() + " is not an interface");
        }
        // Snapshot taken so that add() calls after as() do not change an already built proxy.
        ArrayList<Implementation> copy = new ArrayList<>(implementations);
        // getMethods() includes inherited interface methods. Each must be declared by a type that
        // some added object is an instance of, so a missing implementation fails here rather than
        // on first call.
        for (Method m: iface.getMethods()){
            boolean found = false;
            for (Implementation o: copy) {
                if (m.getDeclaringClass().isInstance(o.implementation)){
                    found = true;
                }
            }
            if (!found){
                throw throwMissingImplementationException(m);
            }
        }
        // equals, hashCode and toString also reach this handler. Their declaring class is Object,
        // so they go to the first added object.
        return (I) Proxy.newProxyInstance(iface.getClassLoader(), new Class[]{iface}, new InvocationHandler() {

            @Override
            public Object invoke(Object proxy, Method method, Object[] args)
                    throws Throwable {
                // When several objects match, the first one added wins.
                for (Implementation o: copy) {
                    if (method.getDeclaringClass().isInstance(o.implementation)){
                        // The result is carried out of the hook callback. If a hook skips
                        // doCall(), null is returned, and the proxy then throws
                        // NullPointerException for primitive return types.
                        final MutableObject returnValue = new MutableObject();
                        o.hook.hook(new Hook.HookedCall() {
                            @Override
                            public Method getMethod() {
                                return method;
                            }

                            @Override
                            public void doCall() throws Throwable {
                                try {
                                    returnValue.setValue(method.invoke(o.implementation, args));
                                } catch (InvocationTargetException e) {
                                    // Unwraps reflection's wrapper so callers see the exception
                                    // the implementation threw.
                                    throw e.getCause();
                                }
                            }
                        });
                        return returnValue.getValue();
                    }
                }

                // Reached only when no added object matches, for example Object methods with
                // nothing added.
                throw throwMissingImplementationException(method);
            }
        });
    }

}
