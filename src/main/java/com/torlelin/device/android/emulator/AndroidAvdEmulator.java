/*
 * Has no fields or methods; instances can be serialized.
 */
package com.torlelin.device.android.emulator;

import java.io.Serializable;

public class AndroidAvdEmulator implements Serializable {
}
