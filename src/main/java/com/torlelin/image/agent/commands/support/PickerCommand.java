/*
 * build wraps the selection in an AgentCommand whose response mode is the element command's
 * response flags. When it runs, it takes the element the context found last and asks the handler
 * to set the picker property to the column, as text, and the value. It then reports the status,
 * and an error message, from the handler's result.
 */
package com.torlelin.image.agent.commands.support;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.ElementAction;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.CommandContext;
import com.torlelin.image.agent.commands.AgentCommand;
import com.torlelin.image.agent.commands.ElementCommand;

/**
 * Selects a value in one column of a native picker, the element found last in the command's
 * context: the device sets the picker's property "picker" to the column and the value.
 */
public class PickerCommand {

    public static final String PICKER_PROPERTY = "picker";

    private final CommandContext st;
    private final ElementCommand command;
    private final String value;
    private final int column;

    public PickerCommand(CommandContext st, ElementCommand command, String value, int column) {
        this.st = st;
        this.command = command;
        this.value = value;
        this.column = column;
    }

    public AgentCommand build() {
        return new AgentCommand(st, command.getResponseFlags()) {
            @Override
            public void execute() {
                DumpNode picker = getSt().getSearchElement();
                // When no element was found, the command fails with a message instead of throwing.
                if (picker == null) {
                    getSt().setStatus(false);
                    getSt().setErrorMessage("Picker element " + command.getElementName() + " was not found");
                    return;
                }
                OperationResult result = command.getUiHandler().performAction(picker, ElementAction.SET_PROPERTY,
                        PICKER_PROPERTY, String.valueOf(column), value);
                // The status follows the handler's result, and on error the message carries the
                // handler's result text.
                getSt().setStatus(!result.isError());
                if (result.isError()) {
                    getSt().setErrorMessage("Failed to set picker " + command.getElementName() + " to " + value + ": " + result.getResult());
                }
            }
        };
    }
}
