package com.torlelin.device;

public class DeviceInfo {
}
