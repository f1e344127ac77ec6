/*
 * Runs one send-text step: it logs the step, resolves the element's name and type, and waits for
 * the element within the operations timeout. It then taps the element and types the text. Success
 * and failure both go through the controller's response builders. Any throwable becomes an
 * exception response, so execute never throws.
 */
package com.torlelin.image.agent;

import com.torlelin.device.dump.CodeLocation;
import com.torlelin.image.ElementPosition;
import com.torlelin.image.ElementType;
import com.torlelin.image.UiHandler;
import com.torlelin.image.agent.controller.ReportingLogic;

import java.awt.Point;
import java.util.Map;

/**
 * Types text into an element: the element is found, tapped at its click point to take the focus,
 * and the text is typed on the device.
 */
public class SendTextCommand {

    /**
     * Identifies this command as the code location handed to the element search.
     */
    private static final CodeLocation LOCATION = new CodeLocation() {
        @Override
        public String toString() {
            return "SendTextCommand";
        }
    };

    private final Controller controller;
    private final String zone;
    private final String element;
    private final int index;
    private final String text;

    public SendTextCommand(Controller controller, String zone, String element, int index, String text) {
        this.controller = controller;
        this.zone = zone;
        this.element = element;
        this.index = index;
        this.text = text;
    }

    public Map<String, ?> execute() {
        CommandContext st = controller.getSt();
        try {
            controller.checkStop();
            controller.getReportingLogic().logStep(st, "Send text '" + text + "' to element '" + element + "' in zone " + zone + ", index " + index);
            String name = controller.modifyElementNameIfNeeded(element);
            ElementType type = controller.checkZoneAndElement(zone, name);
            // When winActiveWait answers false no search is made, and the command fails just as if
            // the element were not found.
            ElementPosition found = controller.winActiveWait(st)
                    ? controller.waitForElementInt(zone, name, index, controller.opsTimeout, controller.getWindow(), type, 0,
                    controller.getTextColor(), null, LOCATION)
                    : null;
            if (found == null) {
                st.setStatus(false);
                controller.buildElementNotIdentifiedErrorMessage(name, zone);
                return controller.buildResponse(5);
            }
            // The found element is stored before the tap, so it is on the context even when the
            // tap or typing throws.
            st.setFoundElement(found);
            UiHandler handler = controller.getUiHandler();
            Point point = found.getClickPoint();
            // The tap must come before sendText, so the typed text goes to this element.
            handler.clickAt(controller.getAppTitle(), controller.currentWindowId, point.x, point.y, 1, false,
                    controller.getExecutionConfiguration().getDefaultClickDownTime());
            handler.sendText(Controller.encryptConvert(text), controller.getAppTitle(), controller.currentWindowId, true,
                    controller.getExecutionConfiguration().getSendTextDelay(), controller.getExecutionConfiguration().getSendTextInterval());
            st.setStatus(true);
            return controller.buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
        } catch (Throwable t) {
            return controller.buildExceptionResponse(t, "Failed to send text to element '" + element + "'", 5);
        }
    }
}
