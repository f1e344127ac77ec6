/*
 * Turns a tree of nodes into a fresh DOM document, one element per node, recursing depth-first
 * from the root. For each node, the ElementProcessor supplies the name, text, attributes and extra
 * elements. The node's own getChildren supplies the nested elements in list order, and the extra
 * elements are appended after them.
 */
package com.torlelin.data.tree;

import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TreeDocumentBuilder<T extends TreeNode<T>> {
	
	private final ElementProcessor<T> m_elementProcessor;
	
	public TreeDocumentBuilder( ElementProcessor<T> elementProcessor) {
		this.m_elementProcessor = elementProcessor;		
	}
	
	 /**
	  * Throws when the factory cannot create a document builder.
	  */
	 public Document createDocument(T rootNode) throws Exception {

		 DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		 DocumentBuilder builder = null;
		 builder = builderFactory.newDocumentBuilder();
		 
		 Document document = builder.newDocument();
		 
		 document.appendChild(processElement(rootNode, document));
		 return document;
	 }
	 
	 
	 private Element processElement(T currentTreeNode, Document document) {
		 String elemName = m_elementProcessor.getElementName(currentTreeNode);
		 				     
		 Element newElement = null;
		 
		 if (elemName != null) {
			 newElement = document.createElement(elemName);
		 } else {
			 // A node without a name still gets an element, named node.
			 newElement = document.createElement("node");
		 }
		
		 String textContent = m_elementProcessor.getElementContent(currentTreeNode);
		 // Text is set before any child is appended, because DOM setTextContent replaces all
		 // existing children of the element.
		 if (textContent != null) {
			 newElement.setTextContent(textContent);
		 }
		 
		 // Link the dom element with the data node
		 newElement.setUserData("experitest", currentTreeNode, null);
		    
		 Map<String,String> attrs = m_elementProcessor.getElementAttributes(currentTreeNode);
		 if (attrs != null) {
			 for(Map.Entry<String, String> attr: attrs.entrySet()) {
				 newElement.setAttribute(attr.getKey(), attr.getValue());
			 }
		 }
		 
		 
		 // A null list marks a leaf, and each child is built by the same recursion.
		 List<T> children = currentTreeNode.getChildren();		 
		 if (children != null) {
			 for (T childNode : children) {
				 newElement.appendChild(processElement(childNode, document));
			 }
		 } 
		 
		 // The processor receives this document so it can create the extra elements with it;
		 // elements owned by another document cannot be appended.
		 List<Element> extraChildren = m_elementProcessor.getExtraChildElements(currentTreeNode, document);
		 if (extraChildren != null) {
			 for(Element eChild: extraChildren) {
				 newElement.appendChild( eChild);
			 }
		 }
		 
		 return newElement;		
	 }
	 

}
