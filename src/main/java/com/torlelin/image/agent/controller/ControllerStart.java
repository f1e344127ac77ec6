package com.torlelin.image.agent.controller;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.cloudserver.CloudServerAPICaller;
import com.torlelin.image.agent.cloudserver.CloudServerRegistry;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The Controller's start: a Controller for one client, behind a ControllerInterface proxy routed through
 * ControllerMediator. Runs the commands typed one per line on standard input, "methodName arg1 arg2 ...", an
 * argument with spaces in double quotes, and prints each response.
 * The cloud server the Controller works with is read from the system properties cloud.server.host (unset: none),
 * cloud.server.port, cloud.server.secure (https), and cloud.server.user with cloud.server.password, or
 * cloud.server.accessKey.
 */
public class ControllerStart {
    private static final Pattern ARG = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    public static void main(String[] args) throws Exception {
        serve(create(args.length > 0 ? args[0] : "client"));
    }

    /** Runs the lines of standard input on the controller and prints each response, then ends the program. */
    public static void serve(ControllerInterface controller) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                Object response = run(controller, line);
                System.out.println(response instanceof Map ? ((Map<?, ?>) response).entrySet().stream()
                        .map(e -> e.getKey() + "=" + (e.getValue() instanceof Object[] ? Arrays.toString((Object[]) e.getValue()) : e.getValue()))
                        .collect(Collectors.joining(", ", "{", "}")) : response);
            } catch (Throwable e) {
                System.out.println("error: " + e);
            }
        }
        System.exit(0);
    }

    public static ControllerInterface create(String clientId) {
        return create(new Controller(clientId));
    }

    public static ControllerInterface create(Controller controller) {
        String host = System.getProperty("cloud.server.host");
        String accessKey = System.getProperty("cloud.server.accessKey");
        CloudServerRegistry.getInstance().setServer(host == null ? null : new CloudServerAPICaller(host,
                System.getProperty("cloud.server.port"), System.getProperty("cloud.server.user"),
                accessKey != null ? accessKey : System.getProperty("cloud.server.password"),
                Boolean.getBoolean("cloud.server.secure"), null, accessKey != null));
        return (ControllerInterface) Proxy.newProxyInstance(ControllerInterface.class.getClassLoader(),
                new Class<?>[]{ControllerInterface.class}, new ControllerMediator(controller));
    }

    /**
     * Runs one command line on the controller: the ControllerInterface method of that name and argument count,
     * each argument converted to its parameter type.
     */
    public static Object run(ControllerInterface controller, String line) throws Throwable {
        List<String> words = new ArrayList<>();
        Matcher m = ARG.matcher(line);
        while (m.find()) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        String name = words.remove(0);
        IllegalArgumentException bad = new IllegalArgumentException("No command " + name + " with " + words.size() + " arguments");
        for (Method method : ControllerInterface.class.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != words.size()) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            try {
                for (int i = 0; i < types.length; i++) {
                    values[i] = convert(words.get(i), types[i]);
                }
            } catch (IllegalArgumentException e) {
                // Another method of that name and count may take these arguments.
                bad = e;
                continue;
            }
            // Each command starts with a fresh command state, as a client's call does.
            controller.initCommandParams();
            controller.preExecutionChecking(name);
            try {
                return method.invoke(controller, values);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            } finally {
                controller.postExecutionChecking(name);
            }
        }
        throw bad;
    }

    private static Object convert(String value, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(value);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value);
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(value);
        } else if (type == float.class || type == Float.class) {
            return Float.valueOf(value);
        } else if (type == String.class) {
            return value;
        }
        throw new IllegalArgumentException("Can't convert \"" + value + "\" to " + type.getSimpleName());
    }
}
