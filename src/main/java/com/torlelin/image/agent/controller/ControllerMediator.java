/*
 * Routes calls made on a dynamic proxy either to a registered command handler or to the matching
 * method on a wrapped Controller. invoke answers toString, hashCode and equals itself. Every other
 * call goes to handleCommandExecution, which calls checkStop and then resolves the controller
 * method through CommandsRegistry by name, argument count and parameter types. The call goes to a
 * newly built handler when the registry has one for that name and the controller's device is not
 * remote; otherwise the controller method is invoked reflectively. InvocationTargetException is
 * unwrapped so callers receive the exception the target actually threw.
 */
package com.torlelin.image.agent.controller;

import com.torlelin.device.Device;
import com.torlelin.device.manager.DeviceManager;
import com.torlelin.image.agent.CommandContext;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.controller.wrapper.CommandHandler;
import com.torlelin.image.agent.controller.wrapper.CommandsRegistry;
import com.torlelin.logging.LogFactory;
import com.torlelin.utils.DontObfuscate;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.apache.log4j.Logger;

@DontObfuscate
public class ControllerMediator implements InvocationHandler {
    private static Logger log = LogFactory.getLogger(ControllerMediator.class);

    private Controller controller;

    /**
     * Null is rejected here so that equals, hashCode and toString can use the controller without
     * checks.
     */
    ControllerMediator(Controller controller) {
        if (controller == null) throw new IllegalArgumentException("controller can not be null");
        this.controller = controller;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ControllerMediator that = (ControllerMediator) o;

        // Equality and hashing delegate to the wrapped controller, so two mediators over the same
        // controller compare equal.
        return controller.equals(that.controller);
    }

    @Override
    public int hashCode() {
        return controller.hashCode();
    }

    @Override
    public String toString() {
        return "ControllerMediator{" +
                "controller=" + controller +
                '}';
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            // Object methods are matched by name and arity only, with a null args array meaning a
            // no-argument call. They are answered locally because the registry only knows
            // Controller's declared methods.
            if (method.getName().equals("toString") && args == null) {
                return this.toString();
            }

            if (method.getName().equals("hashCode") && args == null) {
                return hashCode();
            }

            if (method.getName().equals("equals") && args != null && args.length == 1) {
                return this.equals(args[0]);
            }

            return handleCommandExecution(method, args);
        } catch (InvocationTargetException e) {
            // Rethrows the exception thrown inside the reflectively invoked controller method
            // instead of the reflection wrapper.
            throw e.getTargetException();
        } catch (RuntimeException e) {
            // Runtime exceptions and errors are logged and then rethrown unchanged.
            log.error("RuntimeException during invoke of " + method.getName(), e);
            throw e;
        } catch (Error e) {
            log.error("Error during invoke of " + method.getName(), e);
            throw e;
        } finally {
            log.trace("after method " + method.getName());
        }
    }

    private Object handleCommandExecution(Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
        // Called first for every non-Object method, before any lookup or dispatch happens.
        controller.checkStop();

        // A no-argument proxy call passes null args, which is counted as 0. The parameter types
        // only matter when several overloads share that count.
        Method controllerMethod = CommandsRegistry.getInstance().findControllerMethodFor(
                method.getName(),
                args == null ? 0 : args.length,
                method.getParameterTypes()
        );

        // The resolved method has the same name as the proxy method because lookup is by that
        // name, so both names refer to the same command.
        if (canDispatch(controllerMethod.getName())) {
            return dispatch(method.getName(), args);
        }

        // Method.invoke accepts the null args array that no-argument proxy calls supply.
        return controllerMethod.invoke(controller, args);
    }

    private Map<String, ?> dispatch(String methodName, Object[] args) {
        CommandHandler handler;
        try {
            // A fresh handler and a fresh CommandContext are built for every call. Creation
            // failures become IllegalStateException, while exceptions from execute propagate as
            // they are.
            handler = CommandsRegistry.getInstance().getHandler(methodName, controller, new CommandContext());
        } catch (Exception e) {
            log.error("Could not create handler for command " + methodName, e);
            throw new IllegalStateException("Could not create handler for command " + methodName, e);
        }
        return handler.execute(args);
    }

    private boolean canDispatch(String name) {
        // Commands for a known remote device never use handlers. With no device name, or an
        // unknown device, the decision rests on the registry alone.
        String deviceName = controller.getDeviceName();
        if (deviceName != null) {
            Device device = DeviceManager.getInstance().getDevice(deviceName);
            if (device != null && device.getDeviceInfo().isRemote()) return false;
        }
        return CommandsRegistry.getInstance().haveHandlerFor(name);
    }
}
