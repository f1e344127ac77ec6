/*
 * Exercises HashedPriorityQueue and LRUMap. Queues can share one QuotaMgr budget, and when it is
 * exceeded the least recently used entry across all the sharing queues is evicted. Values that
 * implement Indexed can be fetched by the index the queue gives them. Further cases cover put on
 * an existing key, quota returned by removal through the iterator, and polling a peeked entry
 * after its priority has changed.
 */
package com.torlelin.data;

import static org.junit.Assert.*;

import java.util.Iterator;
import java.util.Map;

import com.torlelin.image.agent.InternalException;

import org.junit.Test;

public class HashedPriorityQueueTest {

    /** Each entry costs one unit of the shared budget. */
    static class CountQuota extends QuotaMgr {
        CountQuota(int max) {
            super(max);
        }

        @Override
        protected <K, V> int calcSize(K key, V value) {
            return 1;
        }
    }

    static class Item implements Indexed {
        /**
         * Starts at Indexer.IllegalIndex; the test reads the index after put, once the queue has
         * set it through setIndex.
         */
        int index = Indexer.IllegalIndex;

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }
    }

    @Test
    public void sharedBudgetEvictsTheLeastRecentlyUsedEntryOfAllQueues() {
        QuotaMgr quota = new CountQuota(3);
        HashedPriorityQueue<String, String> a = new HashedPriorityQueue<>(quota, null);
        HashedPriorityQueue<String, String> b = new HashedPriorityQueue<>(quota, null);
        a.put("a1", "A1");
        b.put("b1", "B1");
        a.put("a2", "A2");
        assertEquals("A1", a.get("a1")); // a1 is now the newest, b1 the oldest

        // With a budget of 3, a1, b1 and a2 fill it; after get a1 the order, oldest first, is b1,
        // a2, a1, so putting b2 evicts b1 from queue b.
        b.put("b2", "B2");
        assertNull(b.get("b1"));
        assertEquals("A2", a.get("a2", false)); // read without rising: a2 stays the oldest

        // Since a2 was read without rising, the order is a2, a1, b2, and putting a3 evicts a2.
        a.put("a3", "A3");
        assertNull(a.get("a2"));
        assertEquals("A1", a.get("a1"));
        assertEquals("B2", b.get("b2"));
    }

    @Test
    public void putOfAnExistingKeyKeepsTheOldValue() {
        HashedPriorityQueue<String, String> q = new HashedPriorityQueue<>(new CountQuota(5), null);
        assertNull(q.put("k", "old"));
        // put answers the value already stored and does not replace it.
        assertEquals("old", q.put("k", "new"));
        assertEquals("old", q.get("k"));
    }

    @Test
    public void indexedValuesAreFoundByIndexUntilEvicted() {
        // With a budget of 1, each put evicts the previous entry, and that entry's index then
        // finds nothing.
        HashedPriorityQueue<String, Item> q = new HashedPriorityQueue<>(new CountQuota(1), new Indexer<>());
        Item first = new Item(), second = new Item();
        q.put("first", first);
        assertSame(first, q.getByIndex(first.getIndex(), true));

        q.put("second", second);
        assertNull(q.getByIndex(first.getIndex(), true));
        assertSame(second, q.getByIndex(second.getIndex(), true));
    }

    @Test
    public void anEntryRemovedThroughTheIteratorGivesBackItsQuota() {
        HashedPriorityQueue<String, String> q = new HashedPriorityQueue<>(new CountQuota(2), null);
        q.put("a", "A");
        q.put("b", "B");
        Iterator<String> it = q.iterator();
        // No iteration order is assumed: whichever value comes first is removed, and the key of
        // the other is kept.
        String kept = it.next().equals("A") ? "b" : "a";
        it.remove();

        q.put("c", "C"); // fits in the budget the removed entry gave back: nothing is evicted
        assertEquals(kept.toUpperCase(), q.get(kept));
        assertEquals("C", q.get("c"));
    }

    @Test
    public void pollOfAPeekedEntryWhosePriorityRoseInBetweenLeavesNothingBehind() {
        // With no quota, nothing is evicted, so only poll removes entries.
        HashedPriorityQueue<String, String> q = new HashedPriorityQueue<>(null, null);
        q.put("a", "A");
        q.put("b", "B");
        PrioEntry<String> oldest = q.peek();
        // Raises a's priority after it was peeked; polling the peeked entry still removes a,
        // leaving b for the second poll.
        q.get(oldest.key);
        q.poll(oldest);

        q.poll(q.peek());
        assertNull(q.peek());
        assertNull(q.get("a"));
        assertNull(q.get("b"));
    }

    @Test(expected = InternalException.class)
    public void getByIndexWithoutIndexerFails() {
        // Without an Indexer, getByIndex throws InternalException.
        new HashedPriorityQueue<String, String>(null, null).getByIndex(0, true);
    }

    @Test
    public void lruMapDropsTheLeastRecentlyUsedEntry() {
        // Capacity 2 with access order: after get a, b is the eldest, so put c drops b and leaves
        // a, c.
        Map<String, Integer> m = LRUMap.createLRUMap(2);
        m.put("a", 1);
        m.put("b", 2);
        m.get("a");
        m.put("c", 3);
        assertEquals("[a, c]", m.keySet().toString());
    }
}
