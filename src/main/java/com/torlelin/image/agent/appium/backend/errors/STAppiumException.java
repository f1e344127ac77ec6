/*
 * Builds the runtime exceptions the Appium backend raises, each carrying an ErrorCode and a
 * mutable map whose "message" entry holds the text. Callers get instances only through the static
 * factories, since both constructors are private. The factories compose a message from the command
 * name, platform, context, selector or causes, and pick the code. getMessage reads the text back
 * from that map, and appendMessage extends it in place after creation. The extra map travels with
 * the exception for callers, and the javascript factory carries over the cause's map.
 */
package com.torlelin.image.agent.appium.backend.errors;

import com.torlelin.image.agent.appium.backend.context.AppiumBackendContext;
import com.torlelin.image.agent.appium.backend.model.ElementQuery;
import com.torlelin.image.agent.appium.backend.commands.Command;
import com.torlelin.image.agent.appium.backend.commands.DriverCommand;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class STAppiumException extends RuntimeException {

    public final ErrorCode err;
    /**
     * Holds the text under the key "message"; the constructor stores a HashMap here, so
     * appendMessage can replace the entry later.
     */
    public final Map<String, Serializable> value;
    /**
     * Free-form details for callers; factories that take no extra argument start it as an empty
     * HashMap.
     */
    public final Map<String, Object> extra;

    private STAppiumException(ErrorCode errorCode, String message) {
        this(errorCode, message, new HashMap<>());
    }

    /**
     * Calls super() with no message and keeps the text in value instead, which is why getMessage
     * is overridden to read it from there.
     */
    private STAppiumException(ErrorCode errorCode, String message, Map<String, Object> extra) {
        super();
        this.err = errorCode;
        HashMap<String, Serializable> map = new HashMap<>();
        map.put("message", message);
        this.value = map;
        this.extra = extra;
    }

    @Override
    public String getMessage() {
        if (value != null && value.containsKey("message")) {
            return value.get("message").toString();
        }
        return super.getMessage();
    }

    /**
     * Joins the new text to the stored one with a single space, e.g. stored "Timed out." plus
     * "Retrying" gives "Timed out. Retrying"; with no stored message the new text stands alone.
     */
    public void appendMessage(String message) {
        if (value != null && value instanceof Map) {
            Object valMessage = value.get("message");
            String strMessage = valMessage == null ? null : valMessage.toString();
            strMessage = strMessage == null ? message : strMessage + " " + message;
            value.put("message", strMessage);
        }
    }

    public static STAppiumException newBadParametersException(DriverCommand command, String missingParam) {
        String msg = "Failed to execute command: " + command.driverCommandName + ". Missing parameter: " + missingParam;
        return new STAppiumException(ErrorCode.BAD_PARAMETERS, msg);
    }

    public static STAppiumException newBadParametersException(String msg) {
        return new STAppiumException(ErrorCode.BAD_PARAMETERS, msg);
    }

    /**
     * Folds the cause's message into the text; the cause object itself is not attached as the
     * Throwable cause.
     */
    public static STAppiumException newUnknownErrorException(String msg, Exception err) {
        return newUnknownErrorException(msg + " error=" + err.getMessage());
    }

    public static STAppiumException newUnknownErrorException(Command command, Exception err) {
        return newUnknownErrorException("During execution of: " + command.getDriverCommand().driverCommandName + " occurred error=" + err.getMessage());
    }

    public static STAppiumException newUnknownErrorException(Command command, String err) {
        return newUnknownErrorException("During execution of: " + command.getDriverCommand().driverCommandName + ", " + err);
    }

    public static STAppiumException newUnknownErrorException(String msg) {
        return newUnknownErrorException(msg, new HashMap<>());
    }

    /**
     * Every unknown-error overload ends here, so all of them get the fixed "An unknown server-side
     * error occurred." prefix and the UNHANDLED_ERROR code.
     */
    public static STAppiumException newUnknownErrorException(String msg, Map<String, Object> extra) {
        msg = "An unknown server-side error occurred. " + msg;
        return new STAppiumException(ErrorCode.UNHANDLED_ERROR, msg, extra);
    }

    public static STAppiumException newUnknownErrorException(List<Exception> errorCauses) {
        // Joins the causes' messages with ", ", e.g. causes "a" and "b" give "following errors
        // occurred: a, b", before the unknown-error prefix is added.
        String msg = "following errors occurred: " + errorCauses.stream().map(Exception::getMessage).collect(Collectors.joining(", "));
        return newUnknownErrorException(msg);
    }

    public static STAppiumException newUnknownCommandException() {
        String message = "The requested resource could not be found, or a request was received using an HTTP method that is not supported by the mapped resource";
        return new STAppiumException(ErrorCode.UNKNOWN_COMMAND, message);
    }

    public static STAppiumException newNotImplementedException(Command command) {
        String message = String.format("Method '%s' is not implemented", command.getDriverCommand().driverCommandName);
        return new STAppiumException(ErrorCode.NOT_IMPLEMENTED, message);
    }

    public static STAppiumException newNotImplementedOnPlaformException(Command command) {
        String cmdName = command.getDriverCommand().driverCommandName;
        // Objects.toString substitutes "unknown" when the command reports no platform.
        String platformName = Objects.toString(command.getPlatform(), "unknown");
        String message = String.format("Method '%s' on the %s platform is not implemented", cmdName, platformName);
        return new STAppiumException(ErrorCode.NOT_IMPLEMENTED, message);
    }

    public static STAppiumException newNotImplementedException(Command command, AppiumBackendContext context) {
        String cmdName = command.getDriverCommand().driverCommandName;
        String platformName = Objects.toString(command.getPlatform(), "unknown");
        String ctxName = context.getName();
        String message = String.format("Method '%s' on the %s platform is not implemented for context: %s", cmdName, platformName, ctxName);
        return new STAppiumException(ErrorCode.NOT_IMPLEMENTED, message);
    }

    public static STAppiumException newNotImplementedException(String msg) {
        return new STAppiumException(ErrorCode.NOT_IMPLEMENTED, msg);
    }

    /**
     * A lookup by query uses NO_SUCH_ELEMENT_404, while the id overload below and
     * newNoAttributeElementException use NO_SUCH_ELEMENT_500.
     */
    public static STAppiumException newNoSuchElementException(ElementQuery query) {
        String message = "An element could not be located on the page using the given search parameters (" + query + ")";
        return new STAppiumException(ErrorCode.NO_SUCH_ELEMENT_404, message);
    }

    public static STAppiumException newNoSuchElementException(String elementId) {
        String message = "An element could not be located on the page using the given search parameters (id='" + elementId + "')";
        return new STAppiumException(ErrorCode.NO_SUCH_ELEMENT_500, message);
    }

    public static STAppiumException newJavascriptException(String msg, Exception err) {
        // When the cause is itself an STAppiumException, its extra map object is passed on, so
        // both exceptions refer to the same map; otherwise a fresh empty map is used.
        Map<String, Object> extra = err instanceof STAppiumException ? ((STAppiumException) err).extra : new HashMap<>();
        return new STAppiumException(ErrorCode.JAVASCRIPT_ERROR, "javascript error. " + msg, extra);
    }

    public static STAppiumException newInvalidSelectorException(String method) {
        String message = String.format("Locator Strategy '%s' is not supported for this session", method);
        return new STAppiumException(ErrorCode.INVALID_SELECTOR_ERROR_500, message);
    }

    public static STAppiumException newNoAttributeElementException(String attribute) {
        return new STAppiumException(ErrorCode.NO_SUCH_ELEMENT_500, "An element doesn't have an attribute-name:'" + attribute + "'");
    }

    public static STAppiumException newInvalidSelectorException(String method, String selector) {
        String message = String.format("Argument was an invalid selector (e.g. XPath/CSS). %s = %s", method, selector);
        return new STAppiumException(ErrorCode.INVALID_SELECTOR_ERROR_500, message);
    }

    public static STAppiumException newNoSuchContextException(String ctx, Set<String> contexts) {
        // Set.toString gives the bracketed form, e.g. [NATIVE_APP, WEBVIEW_1].
        String ctxStr = contexts.toString();
        String message = String.format("No such context ('%s') found, only %s available", ctx, ctxStr);
        return new STAppiumException(ErrorCode.NO_SUCH_CONTEXT, message);
    }

    public static STAppiumException newUnableToCaptureScreenException(String msg) {
        return new STAppiumException(ErrorCode.UNABLE_TO_CAPTURE_SCREEN, "unable to capture screen. " + msg);
    }

    public static STAppiumException newNoSuchWindowException(String windowHandle, List<String> windowHandles) {
        String handles = windowHandles.toString();
        // Strips the brackets that List.toString adds, e.g. [w1, w2] becomes "w1, w2"; an empty
        // list gives an empty string.
        handles = handles.substring(1, handles.length() - 1);
        String message = String.format("Window-handle '%s' doesn't exists. Only the following window-handles are available: %s", windowHandle, handles);
        return new STAppiumException(ErrorCode.NO_SUCH_WINDOW, message);
    }

    public static STAppiumException newSessionNotCreateException(String msg) {
        return new STAppiumException(ErrorCode.SESSION_NOT_CREATED, msg);
    }

    public static String formatNoSuchSession(Optional<String> appId) {
        // Appends the app id in parentheses when present, e.g. "abc" gives "... not started
        // (abc)"; an empty Optional adds nothing.
        return "A session is either terminated or not started" + appId.map(s -> " (" + s + ")").orElse("");
    }

    public static STAppiumException newNoSuchSessionExceptionException() {
        return new STAppiumException(ErrorCode.NO_SUCH_SESSION, formatNoSuchSession(Optional.empty()));
    }
}
