package com.torlelin.device;

public class ReflectionSample {
}
