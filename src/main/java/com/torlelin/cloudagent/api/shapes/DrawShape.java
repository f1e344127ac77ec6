/*
 * An empty serializable class that declares no fields or methods.
 */
package com.torlelin.cloudagent.api.shapes;

import java.io.Serializable;

public class DrawShape implements Serializable {
}
