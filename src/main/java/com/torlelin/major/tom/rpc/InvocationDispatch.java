/*
 * Routes a remote call to a handler object registered under an interface name and runs the named
 * method on it by reflection. registerObject stores handlers in a concurrent map and invoke looks
 * them up, so a handler must be registered before calls for its name arrive. When arguments are
 * present they are read as one serialized Object[], and their runtime classes pick the method: an
 * exact public match first, then any public method of that name whose parameters accept them.
 * Without arguments, the public no-argument method of that name is called.
 */
package com.torlelin.major.tom.rpc;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class InvocationDispatch {

    /**
     * Keyed by interface name; registering the same name again replaces the earlier handler.
     */
    private Map<String, Object> registeredObjects = new ConcurrentHashMap<>();
    private static Logger log = Logger.getLogger(InvocationDispatch.class);
    /**
     * The arguments are the services' parameters: JDK values and collections, the project's own
     * classes, and arrays of them. Any other class is refused before it is built.
     */
    private static final ObjectInputFilter ARGUMENTS_FILTER = ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;com.torlelin.**;!*");



    public Object invoke(String targetInterface, String methodName, ByteBuffer serializedArguments) throws Exception {
        log.trace("Calling " + targetInterface + ", method:" + methodName);

        Object handler = registeredObjects.get(targetInterface);
        if (handler == null){
            throw new IllegalArgumentException("No handler registered for interface " + targetInterface);
        }

        // A null buffer means a no-argument call, while an argument array, even an empty one, goes
        // through the overload lookup below.
        if (serializedArguments != null) {
            Object[] args;
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(serializedArguments.array()))) {
                in.setObjectInputFilter(ARGUMENTS_FILTER);
                // The stream must hold an Object[]; any other object fails this cast with
                // ClassCastException.
                args = (Object[]) in.readObject();
            }
            return invoke(handler, methodName, args);
        }else{
            return invoke(handler, methodName);
        }
    }

    private Object invoke(Object o, String method) throws Exception {
        // getMethod finds only public methods, including inherited ones.
        Method m = o.getClass().getMethod(method);
        return m.invoke(o);
    }

    /**
     * Reports whether m can take arguments of the given runtime classes: same name, same count,
     * and each class assignable to its parameter. A primitive parameter never matches a boxed
     * class here, since int.class is not assignable from Integer.class.
     */
    private boolean checkMethod(Method m, String methodName, Class[] expectedArgTypes){
        if (!methodName.equals(m.getName())){
            return false;
        }
        Class<?>[] parameterTypes = m.getParameterTypes();
        if (parameterTypes.length != expectedArgTypes.length){
            return false;
        }

        for (int i = 0; i < parameterTypes.length; i++) {
            Class<?> parameterType = parameterTypes[i];
            Class<?> expectedType = expectedArgTypes[i];
            // A null argument (no class) fits any parameter that takes an object.
            if (expectedType == null ? parameterType.isPrimitive() : !parameterType.isAssignableFrom(expectedType)){
                return false;
            }
        }
        return true;
    }
    private Object invoke(Object o, String methodName, Object[] args) throws Exception {
        List<? extends Class<?>> clases = Arrays.stream(args).map(a -> a == null ? null : a.getClass()).collect(Collectors.toList());
        Class<?> aClass = o.getClass();
        Class[] classesArr = clases.toArray(new Class[clases.size()]);
        Method m;
        try {
            // The exact lookup needs each runtime class to equal the declared type, so an
            // ArrayList argument misses a method declared with List and falls through to the
            // search.
            m = aClass.getMethod(methodName, classesArr);
        } catch (NoSuchMethodException e) {
           // findAny takes whichever fitting overload the stream yields first, not the most
           // specific one; if none fits, the original NoSuchMethodException is rethrown.
           m = Arrays.stream(aClass.getMethods()).filter(m1 -> checkMethod(m1,methodName, classesArr)).findAny().orElseThrow(() -> e);
        }
        // An exception thrown by the handler itself arrives wrapped in InvocationTargetException.
        return m.invoke(o, args);
    }

    public void registerObject(String interfaceFqcl, Object handler){
        log.info("Registering " + interfaceFqcl);
        registeredObjects.put(interfaceFqcl,handler);
    }
}
