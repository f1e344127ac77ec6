/*
 * A class that declares no fields, constructors or methods.
 */
package com.torlelin.cloudagent.device.ws;

public class ScreenDataDTO {
}
