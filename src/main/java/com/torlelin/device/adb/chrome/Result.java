/*
 * Holds an evaluation's thrown flag and its nested Return value, with plain getters and setters.
 */
package com.torlelin.device.adb.chrome;

public class Result {
    boolean wasThrown;
    /**
     * Null until set, so code reading result.value must allow for null.
     */
    Return result = null;

    public boolean isWasThrown() {
        return wasThrown;
    }

    public void setWasThrown(boolean wasThrown) {
        this.wasThrown = wasThrown;
    }

    public Return getResult() {
        return result;
    }

    public void setResult(Return result) {
        this.result = result;
    }

}
