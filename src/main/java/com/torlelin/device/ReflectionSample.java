/*
 * Lets an Android handler be driven by UiAutomator selector text and by the names of its own
 * non-public methods. findElementsByUiAutomator splits the selector into name and argument pairs,
 * dumps the screen, and collects depth-first every node with bounds that meets every condition. An
 * instance call then keeps a single match. When nothing matches and scrolling is asked for, it
 * flicks the first scrollable node and dumps again. runAndroid finds a method by name and argument
 * count up the class chain, converts the text arguments, and runs the call on another thread so
 * that a timeout can end the wait.
 */
package com.torlelin.device;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpOptionsFactory;

import java.awt.Rectangle;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An Android handler: its own (non-public) methods can be run by name, and its UI found by UiAutomator selectors.
 */
public abstract class ReflectionSample extends Device {

    /** One call of a selector: {@code .name("text")}, {@code .name(true)} or {@code .name(3)}. */
    private static final Pattern CALL = Pattern.compile("\\.(\\w+)\\(\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^)]*?))\\s*\\)");
    /**
     * Caps the flicks in one search so a list that keeps changing still ends the loop.
     */
    private static final int MAX_SCROLLS = 10;

    protected ReflectionSample(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    public double getOsVersion() {
        return getDeviceInfo().getOsVersion();
    }

    /**
     * The nodes of the screen the UiAutomator selector (e.g. {@code new UiSelector().text("OK").clickable(true)})
     * matches, each as "class, text, resource-id, content-desc, bounds". With scroll, when none matches, the first
     * scrollable node is scrolled forward until one does or the screen stops changing.
     */
    public String[] findElementsByUiAutomator(String selector, boolean scroll) {
        List<String[]> calls = new ArrayList<>();
        for (Matcher m = CALL.matcher(selector); m.find(); ) {
            // Each call becomes {name, argument}; only calls preceded by a dot count, so a leading
            // new UiSelector() is skipped. A quoted argument loses its backslash escapes, so
            // .text("a\"b") gives a"b. An unquoted one is trimmed, so .clickable( true ) gives
            // true.
            calls.add(new String[]{m.group(1), m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3).trim()});
        }
        DumpNode root = dump(DumpOptionsFactory.defaults());
        List<String> found = match(root, calls);
        for (int i = 0; scroll && found.isEmpty() && i < MAX_SCROLLS; i++) {
            // Takes the first scrollable node in depth-first order; with none, the search stops
            // with what it has.
            DumpNode list = first(root, "scrollable", "true");
            if (list == null) {
                break;
            }
            Rectangle r = list.getBounds();
            // Flicks from three quarters of the list's height up to one quarter; for example,
            // bounds (0, 200, 1080, 1600) flick from (540, 1400) to (540, 600).
            flick(r.x + r.width / 2, r.y + r.height * 3 / 4, r.x + r.width / 2, r.y + r.height / 4, 30);
            DumpNode next = dump(DumpOptionsFactory.defaults());
            // A dump matching the previous one means the list did not move, so further flicks
            // would not help.
            if (next.matches(root, true)) {
                break;
            }
            root = next;
            found = match(root, calls);
        }
        return found.toArray(new String[0]);
    }

    private static List<String> match(DumpNode root, List<String[]> calls) {
        List<DumpNode> nodes = new ArrayList<>();
        collect(root, calls, nodes);
        int instance = -1;
        for (String[] call : calls) {
            // The last instance call wins, and its argument indexes the depth-first matches from
            // zero.
            instance = call[0].equals("instance") ? Integer.parseInt(call[1]) : instance;
        }
        if (instance >= 0) {
            // For example, instance(1) with three matches keeps only the second, while instance(5)
            // keeps none.
            nodes = instance < nodes.size() ? nodes.subList(instance, instance + 1) : new ArrayList<>();
        }
        List<String> rv = new ArrayList<>();
        for (DumpNode n : nodes) {
            // A missing attribute prints as "null" in its place.
            rv.add(n.getPropertyValue("class") + ", " + n.getPropertyValue("text") + ", " + n.getPropertyValue("resource-id")
                    + ", " + n.getPropertyValue("content-desc") + ", " + n.getPropertyValue("bounds"));
        }
        return rv;
    }

    private static void collect(DumpNode node, List<String[]> calls, List<DumpNode> into) {
        // A node without a bounds attribute never matches.
        boolean all = node.getPropertyValue("bounds") != null;
        for (String[] call : calls) {
            // instance is no condition on a node; match applies it afterwards.
            all &= call[0].equals("instance") || matches(node, call[0], call[1]);
        }
        if (all) {
            into.add(node);
        }
        for (DumpNode c : node.getChildren()) {
            collect(c, calls, into);
        }
    }

    /** One UiSelector condition on the node's dump attributes; an unknown condition matches nothing. */
    private static boolean matches(DumpNode node, String call, String arg) {
        // Drops the condition suffix to find the attribute; for example, textContains reads text
        // and descriptionMatches reads content-desc.
        String attribute = call.replaceAll("(Contains|StartsWith|Matches)$", "");
        String value = node.getPropertyValue(attribute.equals("description") ? "content-desc" : attribute.equals("resourceId")
                ? "resource-id" : attribute.equals("className") ? "class" : attribute.equals("packageName") ? "package"
                : attribute.equals("longClickable") ? "long-clickable" : attribute);
        // A missing attribute fails the match; that is how a condition with no such attribute
        // matches nothing.
        if (value == null) {
            return false;
        }
        if (call.endsWith("Contains")) {
            return value.contains(arg);
        }
        if (call.endsWith("StartsWith")) {
            return value.startsWith(arg);
        }
        // Matches needs the whole value to fit the regex; a call with no suffix needs equal text.
        return call.endsWith("Matches") ? value.matches(arg) : value.equals(arg);
    }

    private static DumpNode first(DumpNode node, String property, String value) {
        if (value.equals(node.getPropertyValue(property))) {
            return node;
        }
        for (DumpNode c : node.getChildren()) {
            DumpNode n = first(c, property, value);
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    /**
     * Runs this handler's non-public method of that name (the ones DumpReflectionUtils lists) with the
     * space-separated params, converted to the method's parameter types (a String... method takes them all);
     * answers its result as text.
     */
    public String runAndroid(String methodName, String params, Integer timeout) throws Exception {
        // Params are split on whitespace, so a single argument can't contain spaces.
        String[] args = params == null || params.trim().isEmpty() ? new String[0] : params.trim().split("\\s+");
        // Searches from the runtime class up to, but not including, Object, so a subclass method
        // is found before an inherited one with the same shape.
        for (Class<?> c = getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // A String... method takes all arguments as one array, however many there are.
                boolean allArgs = m.isVarArgs() && m.getParameterTypes()[0] == String[].class;
                // Public methods are never chosen; a method without varargs needs exactly as many
                // parameters as there are arguments.
                if (m.getName().equals(methodName) && (m.getModifiers() & Modifier.PUBLIC) == 0
                        && (allArgs ? m.getParameterCount() == 1 : !m.isVarArgs() && m.getParameterCount() == args.length)) {
                    Object[] values = allArgs ? new Object[]{args} : new Object[args.length];
                    for (int i = 0; i < args.length && !allArgs; i++) {
                        values[i] = convert(args[i], m.getParameterTypes()[i]);
                    }
                    // Needed because only non-public methods reach this point.
                    m.setAccessible(true);
                    // Runs on the common pool; when a timeout ends the wait, get throws a
                    // TimeoutException and the call itself is not stopped.
                    CompletableFuture<Object> call = CompletableFuture.supplyAsync(() -> {
                        try {
                            return m.invoke(this, values);
                        } catch (ReflectiveOperationException e) {
                            // Unwraps the InvocationTargetException so the method's own exception
                            // is what gets wrapped.
                            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                        }
                    });
                    try {
                        // Objects.toString turns a null or void result into "null".
                        return Objects.toString(timeout == null ? call.get() : call.get(timeout, TimeUnit.MILLISECONDS));
                    } catch (ExecutionException e) {
                        // The ExecutionException cause here is the IllegalStateException thrown in
                        // the task, which holds the method's own exception as its cause.
                        throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                    }
                }
            }
        }
        throw new NoSuchMethodException("No method " + methodName + " with " + args.length + " parameters");
    }

    /**
     * Numbers and booleans are parsed, and any other type gets the text itself; a non-numeric
     * value for a number type throws NumberFormatException.
     */
    private static Object convert(String value, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value);
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(value);
        }
        if (type == double.class || type == Double.class) {
            return Double.valueOf(value);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value);
        }
        return value;
    }
}
