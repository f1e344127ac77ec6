package com.torlelin.data.tree;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Supplies name, text, attributes and extra children for each node while a DOM is built.
 */
public interface ElementProcessor<T> {

	/**
	 * A null name makes the builder fall back to "node".
	 */
	public String getElementName(T currentTreeNode);
	
	/**
	 * Null leaves the element without text.
	 */
	public String getElementContent(T currentTreeNode);
  
	/**
	 * Returns a map of the attributes and values to be included in an element.  
	 * @param currentTreeNode
	 * @return the attribute map, or <code>null</code> to omit attributes. 
	 */
	public Map<String,String> getElementAttributes(T currentTreeNode);
	
	/**
	 * Additional child elements, which are not descendants of the current node. There is no limitation on the element 
	 * type or content.
	 * 
	 * @param currentTreeNode
	 * @return the additional elements, or <code>null</code> if none needed.
	 */
	public List<Element> getExtraChildElements(T currentTreeNode, Document document);
	
	
	
}
