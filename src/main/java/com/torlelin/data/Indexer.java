/*
 * Concurrent map from sequentially handed-out integer indices to key and value-stamp pairs. add
 * takes the next index under the instance lock, stores the pair, and then writes the index back
 * into Indexed values.
 */
package com.torlelin.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class Indexer<K, V> extends ConcurrentHashMap<Integer, Pair<K, MutablePair<V, Integer>>> {
	public static int IllegalIndex  = -1;
	
	private static final long serialVersionUID = 1694924255407405988L;
	private Map<Integer, Pair<K, MutablePair<V, Integer>>> m;
	private int availIndex = 0;

	{
		m = this;
	}

	public int add(K key, MutablePair<V, Integer> vi) {
		int index;
		synchronized (this) {
			index = availIndex++;
			m.put(index, Pair.of(key, vi));
		}
		
		if (vi.getKey() instanceof Indexed) {
			((Indexed) vi.getKey()).setIndex(index);
		}
		return index;
	}
}
