package com.torlelin.device;

public enum DeviceType {
    ANDROID, IOS_APP
}
