/*
 * Keeps two process-wide lookup tables that are built lazily on first use. One maps command names
 * to handler constructors, found by scanning the controller package for classes that carry Command
 * and implement CommandHandler. The other maps each name among Controller's declared methods to
 * its overloads. The first call to findControllerMethodFor, getHandler or haveHandlerFor runs
 * initRegistry, which also subscribes this instance to EventDispatcher so that onDeviceWasSet
 * receives device-set events. ControllerMediator uses the method table to resolve proxy calls and
 * the handler table to decide on, and build, a handler for each call.
 */
package com.torlelin.image.agent.controller.wrapper;

import com.torlelin.device.DeviceInfo;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.CommandContext;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.events.DeviceSetEvent;
import com.torlelin.image.agent.controller.ControllerCallbacks;
import com.torlelin.logging.LogFactory;
import com.torlelin.major.tom.GroundControl;
import com.torlelin.major.tom.interfaces.DeviceService;
import com.torlelin.utils.DontObfuscate;
import com.torlelin.utils.EventDispatcher;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.google.common.reflect.ClassPath;
import com.google.common.reflect.ClassPath.ClassInfo;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

@DontObfuscate
public class CommandsRegistry {
    private static final Logger log = LogFactory.getLogger(CommandsRegistry.class);
    /**
     * Singleton
     */
    private static CommandsRegistry instance = new CommandsRegistry();
    /**
     * Read without a lock by the cache accessors. It is written as true only after both tables are
     * filled, so a reader that sees true also sees the filled maps.
     */
    private static volatile boolean init = false;
    /**
     * Each command name maps to exactly one handler, and duplicates stop the scan with an
     * exception.
     */
    private final static Map<String/*This is the command name*/, HandlerInfo> methodNameToInfo = new ConcurrentHashMap<>();
    /**
     * Keyed by method name; the value holds every overload Controller declares under that name.
     */
    private static final Map<String, List<Method>> controllerMethods = new ConcurrentHashMap<>();

    public static CommandsRegistry getInstance() {
        return instance;
    }

    /**
     * The lock plus the re-check of init let concurrent first callers initialize once. init stays
     * false if scanning throws.
     */
    private synchronized void initRegistry() {
        if (!init) {
            log.info("CommandsRegistry init");
            EventDispatcher.register(this);
            this.scanHandlers();
            cacheControllerMethods();
            init = true;
        }
    }

    @Subscribe
    public void onDeviceWasSet(DeviceSetEvent event) {
        DeviceInfo deviceInfo = event.getDeviceInfo();
        if (!deviceInfo.isRemote()) {
            GroundControl.getControlForDeviceSn(deviceInfo.getSerialNumber())
                    .createService(DeviceService.class)
                    .init(deviceInfo.getSerialNumber(), deviceInfo.getName(), deviceInfo.getDeviceType());
        }
    }

    private void cacheControllerMethods() {
        Method[] methods = Controller.class.getDeclaredMethods();
        log.info("Init controller wrapper with " + methods.length + " methods");
        // The first overload is stored as a singleton list, and each later one replaces it with a
        // new list holding old plus new. For example, two click overloads end up as a two-element
        // list.
        Arrays.stream(methods).forEach(m ->
                controllerMethods.merge(m.getName(), Collections.singletonList(m), (oldVal, newVal) -> {
                    List<Method> result = Lists.newArrayList(oldVal);
                    result.addAll(newVal);
                    return result;
                })
        );
        // This counts distinct method names, not methods.
        log.info("Found controller methods # :" + controllerMethods.size());
    }

    /**
     * Narrows by name, then by parameter count, then by exact equality of the parameter-type
     * arrays, with no subtype matching. If only one overload has the right count, it is returned
     * without checking types.
     */
    public Method findControllerMethodFor(String methodName, int numberOfArgs, Class<?>[] argTypes) {
        List<Method> methods = methodsCache().get(methodName);
        if (methods == null) throw new IllegalStateException("Can not find method " + methodName + " with " + numberOfArgs + " arguments");
        List<Method> result = methods.stream().filter(m -> m.getParameterCount() == numberOfArgs).collect(Collectors.toList());
        if (result.size() < 1) throw new IllegalStateException("Can not find method " + methodName + " with " + numberOfArgs + " arguments");
        if (result.size() == 1) return result.get(0);
        //ok, we have to filter one more time, start with checking if any method accepts the given argument types

        return result.stream().filter(m -> Arrays.equals(m.getParameterTypes(),  argTypes)).findFirst().orElseThrow(
            () -> new IllegalStateException("Can not find method " + methodName + " with arguments of types: " + Arrays.toString(argTypes))
        );
    }

    private void scanHandlers() {
        try {
            // Recursive, so subpackages are included, but only top-level classes are considered.
            // The parallel stream runs onNewHandlerClass concurrently, which the concurrent maps
            // tolerate.
            ClassPath.from(Thread.currentThread().getContextClassLoader())
                    .getTopLevelClassesRecursive("com.torlelin.image.agent.controller")
                    .parallelStream()
                    .map(ClassInfo::load)
                    .filter(clazz -> clazz.isAnnotationPresent(Command.class))
                    .filter(CommandHandler.class::isAssignableFrom)
                    .forEach(this::onNewHandlerClass);
        } catch (IOException e) {
            // A failure to read the classpath is reported as INTERNAL_ERROR.
            throw new InternalException(e, "Could not initiate controller state", InternalException.INTERNAL_ERROR);
        }
    }

    private void onNewHandlerClass(Class<?> clazz) {
        Constructor constructor;
        HandlerInfo handlerInfo;
        try {
            // getConstructor finds public constructors only. A handler therefore needs a public
            // (ControllerCallbacks, CommandContext) constructor, which is the one getHandler
            // calls.
            constructor = clazz.getConstructor(ControllerCallbacks.class, CommandContext.class);
            handlerInfo = new HandlerInfo(constructor, clazz);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Handler without proper constructor detected: " + clazz.getName());
        }

        Command command = clazz.getAnnotation(Command.class);
        for (String commandName: command.commandNames()) {
            // put returns the previous mapping, so any non-null result means two handler classes
            // claim the same command name.
            HandlerInfo info = methodNameToInfo.put(commandName, handlerInfo);
            if (info != null) {
                //Oops we have a collision ...
                throw new RuntimeException("Duplicate registration for command name detected. Command name: " + commandName
                        + ", classes: " + clazz.getName() + ", " + info.getHandlerClass().getName());
            }
        }
        log.info("Found handler for " + Arrays.toString(command.commandNames()));
    }

    private Map<String, HandlerInfo> handlersCache() {
        if (!init) {
            initRegistry();
        }
        return methodNameToInfo;
    }

    private void waitForInit() {
    }

    private Map<String, List<Method>> methodsCache() {
        if (!init) {
            initRegistry();
        }
        return controllerMethods;
    }

    /**
     * Gain a handler for given command
     */
    public CommandHandler getHandler(String commandName, ControllerCallbacks controller, CommandContext commandContext)
            throws IllegalAccessException, InstantiationException, InvocationTargetException {
        // Unknown names raise IllegalArgumentException, and ControllerMediator checks
        // haveHandlerFor first. Exceptions thrown by the handler's constructor arrive wrapped in
        // InvocationTargetException.
        HandlerInfo commandInfo = handlersCache().get(commandName);
        if (commandInfo == null) throw new IllegalArgumentException("Could not find handler for command " + commandName);
        return (CommandHandler) commandInfo.getConstructor().newInstance(controller, commandContext);
    }

    public boolean haveHandlerFor(String commandName) {
        return handlersCache().containsKey(commandName);
    }
}
