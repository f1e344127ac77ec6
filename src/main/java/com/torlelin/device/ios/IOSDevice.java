/*
 * Declares an empty device class with no fields or methods.
 */
package com.torlelin.device.ios;

public class IOSDevice {
}
