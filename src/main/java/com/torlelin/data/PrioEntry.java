/*
 * Priority stamp paired with its key. Ordering and equality use only the number, so a lookup entry
 * needs no key.
 */
package com.torlelin.data;

class PrioEntry<K> implements Comparable<PrioEntry<K>>{
	int prio; K key;
	PrioEntry(int i, K k) {
		prio = i; key = k;
	}
	@Override
	public int compareTo(PrioEntry<K>o) {
		return prio - o.prio;
	}
	
	public boolean isLess(PrioEntry<?> o){
		return prio < o.prio;
	}
	
	public boolean equals(Object sample) {
		return getClass().equals(sample.getClass()) && prio == ((PrioEntry<?>)sample).prio;
	}
}
