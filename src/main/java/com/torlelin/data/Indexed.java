/*
 * Values that carry an integer slot number set by an indexer.
 */
package com.torlelin.data;

public interface Indexed {

	int getIndex();
	
	void setIndex(int index);
}
