package com.torlelin.device.dump;

/**
 * A place in the code that asks for a dump or an element search; passed along so logs can tell
 * which command made the request.
 */
public interface CodeLocation {
}
