/*
 * Keyed cache whose entries are ordered by a use counter. Each put of a new key, and each read
 * that raises priority, stamps the entry with the next number from GlobalPrioSupplier and keeps it
 * in prioQ, so the oldest stamp sits first. As a PrioReporter, the queue lets a QuotaMgr peek its
 * oldest entry and poll it out when the shared size budget runs over. put reports each new value's
 * size to the quota and registers the queue once it holds an entry; poll and iterator removal give
 * the size back and unregister the queue when it empties. An optional Indexer also finds Indexed
 * values by an integer index.
 */
package com.torlelin.data;

import com.torlelin.image.agent.InternalException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class HashedPriorityQueue<K, V> implements PrioReporter<K>, Iterable<V> {
    /**
     * Each pair holds the value and its current stamp, and the indexer stores this same pair
     * object, so a stamp raised through either lookup is seen by both.
     */
    Map<K,MutablePair<V, Integer>> m;
    /**
     * Sorted by stamp only, so the first element is the least recently put or read entry. Since
     * stamps come from one counter they are unique per entry.
     */
    SortedSet<PrioEntry<K>> prioQ = new TreeSet<PrioEntry<K>>();
    QuotaMgr quota;
    Indexer<K,V> indexer;




    public HashedPriorityQueue(QuotaMgr quota, Indexer<K,V> indexer) {
        m = new HashMap<K,MutablePair<V,Integer>>();
        this.quota = quota;
        this.indexer = indexer;
    }


    public V get(K key) {
        return get(key, true);
    }
   
    /**
     * With risePrio false the read does not count as use, and the entry's eviction order stays
     * unchanged.
     */
    synchronized public V get(K key, boolean risePrio) {
    	MutablePair<V,Integer> v = m.get(key);
        if (risePrio && null != v) { 
            updatePriority(key, v);
        }
        return null == v ? null : v.getKey();
    }

    // refresh priority upon access.
    private void updatePriority(K key, MutablePair<V, Integer> v) {
        // The old entry must be removed by its old stamp before the stamp changes; otherwise the
        // TreeSet could not find it.
        PrioEntry<K> p = new PrioEntry<K>(v.getValue(), key);
        boolean removed = prioQ.remove(p);
        assert removed ;
        p.prio = GlobalPrioSupplier.getInstance().advance();
        prioQ.add(p);
        v.setValue(p.prio);
    }

    synchronized public V getByIndex(int index, boolean risePrio) {
        if (null == indexer) {
            throw new InternalException(null, "Indexer is not set", "");
        }
        Pair<K, MutablePair<V, Integer>> found = indexer.get(index);
        if (risePrio && null != found) {
            updatePriority(found.getKey(), found.getValue());
        }
        return null == found ? null : found.getValue().getKey();
    }

    public V put(K key, V newVal) {
    	if (null == key) { 
    		throw new UnsupportedOperationException("null keys are not supported");
    	}
        boolean wasEmpty;
        MutablePair<V,Integer> pair_;
        synchronized (this) {
            // For a key already present, the stored value is returned unchanged and only its stamp
            // is raised; newVal is dropped. null means newVal was inserted.
            V value = get(key, true);
            if (null != value)
                 return value;

            int prio = GlobalPrioSupplier.getInstance().advance();
            
            prioQ.add(new PrioEntry<K>(prio, key));

            wasEmpty = m.isEmpty();
            pair_ = MutablePair.of(newVal, prio);
            m.put(key, pair_);
        }

        // Quota calls run outside the lock: increaseSize may evict, which polls this or another
        // queue and takes that queue's lock.
        if (null != quota) {
            quota.increaseSize(key, newVal);

            if (wasEmpty) {
                quota.registerPrioReporter(this);
            }

        }

        if (null != indexer && newVal instanceof Indexed) {
        	// add assigns the new value its index through setIndex.
        	indexer.add(key, pair_);
        }

        return null;
    }

    
    @Override
    synchronized public PrioEntry<K> peek() {
        return prioQ.isEmpty() ? null : prioQ.first();
    }


    @Override
    public void poll(PrioEntry<?> polled) {
    	V value;
        synchronized (this) {
            // By the entry's current prio: a get may have raised it since peek.
            prioQ.remove(new PrioEntry<K>(m.get(polled.key).getValue(), null));
            MutablePair<V, Integer> removed = m.remove(polled.key);
            assert null != removed;
            
    		value = removed.getKey();

            // Unregistering the emptied queue stops the quota from peeking it.
            if (null != quota && m.isEmpty()) {
                quota.unregisterPrioReporter(this);
            }
        }
        
        if (null != indexer && value instanceof Indexed) {
        	indexer.remove(((Indexed) value).getIndex());
        }
        
        if (null != quota ) {
            quota.decreaseSize(polled.key, value);
        }
    }

    @Override
    public Iterator<V> iterator() {
        // Iterates over the map's entries; next does not raise priority, and only remove takes the
        // queue lock.
        return new Iterator<V>() {
            Iterator<Map.Entry<K, MutablePair<V, Integer>>> internalIter = m.entrySet().iterator();
            Map.Entry<K, MutablePair<V, Integer>> last;
            
            @Override
            public boolean hasNext() {
                    return internalIter.hasNext();
            }

            @Override
            public V next() {
                    last = internalIter.next();
                    return last.getValue().getLeft();
            }

            // As poll does, the entry also leaves the priority set, the index and the quota.
            @Override
            public void remove() {
                    V value = last.getValue().getLeft();
                    synchronized (HashedPriorityQueue.this) {
                        internalIter.remove();
                        prioQ.remove(new PrioEntry<K>(last.getValue().getRight(), last.getKey()));
                        if (null != quota && m.isEmpty()) {
                            quota.unregisterPrioReporter(HashedPriorityQueue.this);
                        }
                    }
                    if (null != indexer && value instanceof Indexed) {
                        indexer.remove(((Indexed) value).getIndex());
                    }
                    if (null != quota) {
                        quota.decreaseSize(last.getKey(), value);
                    }
            }
    
        };
    }

}
