package com.torlelin.device;

import com.torlelin.image.UiHandler;

public abstract class Device implements UiHandler {
}
