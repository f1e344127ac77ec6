/*
 * Serializable message pairing a device ID with a connection status; both fields are final and set
 * only by the constructor.
 */
package com.torlelin.cloudagent.api;

import java.io.Serializable;

public class DeviceConnectionMessage implements Serializable 
{
	private final STATUS status;
	private final String deviceID;
	
	/**
	 * Changing this ID makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 7530958006003587995L;

	public String getDeviceID()
	{
		return this.deviceID;
	}

	public STATUS getStatus()
	{
		return this.status;
	}

	public DeviceConnectionMessage(String deviceID, STATUS status)
	{
		this.deviceID = deviceID;
		this.status = status;
	}

	public String toString() 
	{
		return "deviceID: '"+this.deviceID+"', status: '"+this.status+"'" ;
	}

	/**
	 * Serialized enums store constant names, so renaming a constant breaks reading older data.
	 */
	public static enum STATUS 
	{
		CONNECT,
		DISCONNECT,
		UNAUTHORIZED,
		ERROR;
	}
}
