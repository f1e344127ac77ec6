/*
 * A checked exception type with no members beyond inherited ones.
 */
package com.torlelin.ehm.api;

public class EhmException extends Exception {
}
