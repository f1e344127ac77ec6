/*
 * Process-wide counter that hands out increasing priority numbers, so entries in all queues share
 * one ordering. The lazily created instance is guarded by the class lock, and advance returns the
 * current value before incrementing it.
 */
package com.torlelin.data;

class GlobalPrioSupplier {
    private static GlobalPrioSupplier instance_ = null;

    private int current = 0;

    public static GlobalPrioSupplier getInstance(){
        synchronized (GlobalPrioSupplier.class) {
            if (null == instance_) {
                instance_ = new GlobalPrioSupplier();
            }
        }

        return instance_;
    }

    synchronized public int advance(){
        return current++;
    }

}
