package com.torlelin.image.agent.commands.sim;

import com.torlelin.image.agent.CommandContext;
import com.torlelin.image.agent.commands.AgentCommand;

/**
 * The labels of the device's SIM cards, read again from the device when refresh is asked.
 */
public class GetSimCardsCommand extends AgentCommand {

    private final boolean refresh;

    public GetSimCardsCommand(CommandContext st, boolean refresh, int responseMode) {
        super(st, responseMode);
        this.refresh = refresh;
    }

    @Override
    public void execute() {
        getSt().setItems(SimCards.list(getSerialNumber(), refresh));
        getSt().setStatus(true);
    }
}
