package com.torlelin.data.tree;

import java.util.List;

/**
 *
 * @param <T> node type - for support in children/parents.
 */
public interface TreeNode<T> {

	/**
	 * Returns the list of the node's children, or <code>null</code> if its a leaf,
	 * or doesn't want to serve any children.
	 */
	public List<T> getChildren();
	
	/**
	 * Points upward; the document builder walks only downward through getChildren.
	 */
	public T getParent();
	
}
