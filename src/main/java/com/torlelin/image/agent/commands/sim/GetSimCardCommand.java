/*
 * Puts the label of the SIM in use into the context as text. A slot with no label throws before
 * the status is set.
 */
package com.torlelin.image.agent.commands.sim;

import com.torlelin.image.agent.CommandContext;
import com.torlelin.image.agent.commands.AgentCommand;

/**
 * The label of the SIM card the device uses.
 */
public class GetSimCardCommand extends AgentCommand {

    public GetSimCardCommand(CommandContext st, int responseMode) {
        super(st, responseMode);
    }

    @Override
    public void execute() {
        getSt().setText(SimCards.current(getSerialNumber()));
        getSt().setStatus(true);
    }
}
