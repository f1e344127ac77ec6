/*
 * Shared size budget across registered PrioReporter queues, with sizes measured by each subclass
 * through calcSize. increaseSize subtracts an entry's size from the remaining budget, and once the
 * budget goes negative it evicts entries until it is zero or above. decreaseSize adds sizes back
 * as entries leave.
 */
package com.torlelin.data;

import java.util.HashSet;
import java.util.Set;

public abstract class QuotaMgr {

    private int maxCapacity;
    private int leftSize;
    private Set<PrioReporter<?>> reporters;

    public QuotaMgr(int maxSize) {
        maxCapacity = maxSize;
        leftSize = maxSize;

        reporters = new HashSet<PrioReporter<?>>();

    }

    public void registerPrioReporter(PrioReporter<?> r) {
        synchronized (reporters) {
            reporters.add(r);
        }
    }

    public void unregisterPrioReporter(PrioReporter<?> r) {
        synchronized (reporters) {
            reporters.remove(r);
        }
    }

    public <K,V> void decreaseSize(K key, V value) {
        int size = calcSize(key, value);
        synchronized (this) {
            leftSize += size;
        }
    }

    public <K,V> void increaseSize(K key, V value) {
        int size = calcSize(key, value);
        assert size <= maxCapacity;
        PrioEntry<?> lowestPrio;
        PrioReporter<?> lowestReporter;

        synchronized (this) {
            leftSize -= size;
            if (leftSize >= 0)
                return;
        }

        // evict lowest-priority entries across all reporters until the quota fits
        synchronized (reporters) {

            // Each round peeks every reporter and polls the one whose head has the smallest stamp,
            // and that poll calls decreaseSize. For example, left 3 plus an entry of size 5 gives
            // -2; evicting a size-4 entry gives 2 and the loop stops.
            while (getLeftSize() < 0) {
                // Starts at Integer.MAX_VALUE so that any real stamp, being strictly less,
                // replaces it.
                lowestPrio = new PrioEntry<Integer>(Integer.MAX_VALUE, null);
                lowestReporter = null;
                assert !reporters.isEmpty();
                for (PrioReporter<?> r : reporters) {
                    PrioEntry<?> entry = r.peek();
                    if (entry.isLess(lowestPrio)) {
                        lowestPrio = entry;
                        lowestReporter = r;
                    }
                }
                lowestReporter.poll(lowestPrio);
            }
        }
    }

    private synchronized int getLeftSize() {
        return leftSize;
    }

    protected abstract <K,V> int calcSize(K key, V value);
}
