package com.torlelin.image.agent.controller;

import com.torlelin.device.Device;
import com.torlelin.device.manager.DeviceManager;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.DeviceBinding;

/**
 * Example runs and tests of the start behind the licence check: the Controller is bound to the device and put on it
 * by the lines setApplicationTitle runs once the check has passed, then the start runs the commands typed on
 * standard input.
 * Arguments: client id, device name.
 */
public class ExampleStart {

    public static void main(String[] args) throws Exception {
        ControllerStart.serve(create(args[0], args[1]));
    }

    public static ControllerInterface create(String clientId, String deviceName) {
        Controller controller = new Controller(clientId);
        Device device = DeviceManager.getInstance().getDevice(deviceName);
        DeviceBinding.getInstance().bind(controller, device);
        device.getLock().unlock();
        controller.setDeviceName(device.getFullName());
        controller.getReportingLogic().setDeviceName(device.getFullName());
        controller.getZoneController().setFinder(device);
        controller.setViewport(device.getWindowBounds(device.getFullName()));
        controller.setDeviceInfo(device.getDeviceInfo());
        return ControllerStart.create(controller);
    }
}
