/*
 * Source a quota can inspect for its lowest-priority entry and evict.
 */
package com.torlelin.data;

interface PrioReporter<K> {
	PrioEntry<K> peek();
	void poll(PrioEntry<?> polled);
}
