/*
 * Switches the device to the SIM card with this label through SimCards. Status becomes true only
 * if select returns, because an unknown label throws first.
 */
package com.torlelin.image.agent.commands.sim;

import com.torlelin.image.agent.CommandContext;
import com.torlelin.image.agent.commands.AgentCommand;

/**
 * Makes the device use the SIM card of this label.
 */
public class SetSimCardCommand extends AgentCommand {

    private final String simLabel;

    public SetSimCardCommand(CommandContext st, String simLabel, int responseMode) {
        super(st, responseMode);
        this.simLabel = simLabel;
    }

    @Override
    public void execute() {
        SimCards.select(getSerialNumber(), simLabel);
        getSt().setStatus(true);
    }
}
