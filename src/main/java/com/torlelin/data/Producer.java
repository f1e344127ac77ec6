/*
 * Creates a value of type V from a key of type K.
 */
package com.torlelin.data;

public interface Producer<K, V> {

    V produce(K k); 
    
}
