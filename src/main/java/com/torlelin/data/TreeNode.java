package com.torlelin.data;

import java.util.List;

/**
 *
 * @param <T> node type - for support in children/parents.
 */
interface  TreeNode <T> {
	/**
	 * Child nodes; the Id type of getId is chosen by the caller.
	 */
	List<TreeNode<T>> getSons();
	<Id> Id getId();
}
