/*
 * An empty serializable class that declares no fields or methods.
 */
package com.torlelin.cloudagent.api;

import java.io.Serializable;

public class CloudServerSim implements Serializable {
}
