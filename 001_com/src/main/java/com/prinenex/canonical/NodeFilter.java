/*
 * Decides which DOM nodes the canonicalizer's tree walker visits: comments are skipped when the
 * flag is off, document type nodes are always skipped, and all other nodes are accepted.
 */
package com.prinenex.canonical;

import org.w3c.dom.Node;

public class NodeFilter implements org.w3c.dom.traversal.NodeFilter{
	/**
	 * Per filter, so each run keeps its own setting.
	 */
	private boolean withComments = true;
	public NodeFilter(boolean retainNodeComment) {
		this.withComments=retainNodeComment;
		
	}
	
	public short acceptNode(Node node) {
		if (node==null)return org.w3c.dom.traversal.NodeFilter.FILTER_REJECT;
		short nodeType = node.getNodeType();
		if (!withComments && nodeType == org.w3c.dom.Node.COMMENT_NODE)return org.w3c.dom.traversal.NodeFilter.FILTER_SKIP;
		// Skipping rather than rejecting still lets the walker consider any children of the
		// skipped node.
		if (nodeType == org.w3c.dom.Node.DOCUMENT_TYPE_NODE)return org.w3c.dom.traversal.NodeFilter.FILTER_SKIP;
		return org.w3c.dom.traversal.NodeFilter.FILTER_ACCEPT;
	}

}
