package com.torlelin.image.agent.commands.app;

import com.torlelin.device.Device;
import com.torlelin.device.manager.DeviceManager;
import com.torlelin.image.agent.CommandContext;
import com.torlelin.image.agent.commands.AgentCommand;
import com.torlelin.image.agent.commands.CommandBuilder;

import java.util.Map;
import java.util.function.Consumer;

/**
 * Launches an application on the command's device with the client's launch capabilities as the
 * device's launch options (for example "relaunch"), then tells the caller which package runs.
 */
public class LaunchCommand extends AgentCommand {
    private final String appName;
    private final Map<String, Object> settings;
    private final Consumer<String> onLaunched;

    public LaunchCommand(CommandContext st, String appName, Map<String, Object> settings, int responseMode,
                         Consumer<String> onLaunched) {
        super(st, responseMode);
        this.appName = appName;
        this.settings = settings;
        this.onLaunched = onLaunched;
    }

    @Override
    public void execute() {
        Device device = DeviceManager.getInstance().getDevice(getSerialNumber());
        CommandBuilder options = CommandBuilder.create();
        if (settings != null) {
            settings.forEach(options::put);
        }
        device.launch(appName, options);
        onLaunched.accept(appName.split("/")[0]);
        getSt().setStatus(true);
    }
}
