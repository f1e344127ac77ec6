/*
 * Factories for size-bounded maps that drop the least recently accessed entry. For example, with
 * maxEntries 2, putting a and b, reading a, then putting c evicts b. The synced variant wraps the
 * same map, since reads also reorder it.
 */
package com.torlelin.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class LRUMap {
	public static <K,V> Map<K, V> createLRUMap(final int maxEntries) {
		 return new LinkedHashMap<K, V>(maxEntries + 1, .75F, true) {
				private static final long serialVersionUID = -7654704024424510182L;

				// This method is called just after a new entry has been added
		        @Override
		        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		            return size() > maxEntries;
		        }
		 };
	}
	
   public static <K,V> Map<K, V> createSyncedLRUMap(final int maxEntries) {
       Map<K, V> cache = createLRUMap( maxEntries);
       return Collections.synchronizedMap(cache);
   }
	 	
}
