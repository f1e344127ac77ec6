package com.torlelin.device;

public class DeviceState {
}
