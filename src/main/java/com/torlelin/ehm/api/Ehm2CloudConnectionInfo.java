/*
 * An empty serializable class with no members of its own.
 */
package com.torlelin.ehm.api;

import java.io.Serializable;

public class Ehm2CloudConnectionInfo implements Serializable {
}
