package com.prinenex.canonical;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.TreeWalker;

/**
 * Serializes a DOM subtree to UTF-8 bytes. Attributes are sorted, text and attribute values are
 * escaped, and redundant namespace declarations are dropped. The removeSet field belongs to a
 * single call, so one instance must not run two canonicalizations at once.
 */
public class Canonicalizer2 {
	/**
	 * This is Java's charset name for UTF-8, and the same name is given to the writer.
	 */
	private static final String ENCODING = "UTF8";
	private HashSet removeSet = null;
	private static final boolean DEBUG=false;
	
	public static final String getWriterEncoding() { return ENCODING; };
	
	public byte[] canonicalize( Node subDocumentNode, boolean  retainNodeComment) throws CanonicalizationException{
		// Cleared on each call. It holds the elements that received a placeholder xmlns="" during
		// this run.
		removeSet = new HashSet();
		PrintWriter out = null;
		Node root = subDocumentNode;
		NodeFilter nodeFilter = new NodeFilter(retainNodeComment);
		Document d = root.getOwnerDocument();
		// A node without an owner document must itself be the Document, or this cast throws
		// ClassCastException. The traversal cast below also needs a DOM implementation that
		// supports traversal.
		if (d == null)d = (Document)root;	
		/**
		 * add namespace attributes from parents into the first node of the subset.
		 */
		Node firstNode = addNamespacesFromParents(root);
		// The walk starts at firstNode, which is root after the ancestor namespace declarations
		// were copied onto it. Those copies stay on the caller's DOM. The last argument expands
		// entity references so their content is emitted.
		TreeWalker walker =
			((DocumentTraversal) d).createTreeWalker(
				firstNode,
				NodeFilter.SHOW_ALL,
				nodeFilter,
				true);
		ByteArrayOutputStream s = null;
		try {
			s = new ByteArrayOutputStream();
			out = new PrintWriter(new OutputStreamWriter(s, getWriterEncoding()));

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// An unsupported encoding yields an empty array rather than an exception.
			return new byte[0];
		}
		process(walker, out, firstNode);
		// The writer buffers its output. Without this flush, toByteArray would miss the tail of
		// the output.
		out.flush();
		byte[] bytes = s.toByteArray();
		/**
		 * remove all "empty" namespace attributes
		 */
		Iterator i = removeSet.iterator();
		// Placeholders are removed only after the bytes are taken. They were added to ancestors
		// that were already written or lie above the subset, so they never reach the output. If
		// process throws, they stay in the DOM.
		while (i.hasNext()){
			Node n = (Node)i.next();
			((Element)n).removeAttribute("xmlns");
		}
		return bytes;
	}
	
	/** Copies the namespace declarations of all ancestors onto the given node.
	*
	*    @param root				an Element
	*
	*/
	private Node addNamespacesFromParents(Node root){
		// Collects root and every ancestor element, nearest first. The Document node is left out.
		Vector parentList = new Vector();
		Node parent = root;
		parentList.add(root);
		while ((parent = parent.getParentNode() )!= null){
			if (parent.getNodeType()!= Node.DOCUMENT_NODE )
				parentList.add(parent);
		}
		parentList.trimToSize();
		/**
		 * invert the list so that declarations of nearer ancestors override
		 * those of upper ancestors.
		 */
		Collections.reverse(parentList);
        Hashtable htAttr = new Hashtable();
		for (int i=0;i<parentList.size();i++){
			Node n = (Node)parentList.get(i);
			
			NamedNodeMap nodeMap = n.getAttributes();
			if (nodeMap==null)continue;
			int nodeMapLength = nodeMap.getLength();
			
			for (int iNames = 0;iNames<nodeMapLength;iNames++){
                Attr attr = (Attr)nodeMap.item(iNames);
		        if (!AttrCompare2.isNamespacePrefix(attr))
		            continue;
                // Keyed by qualified name, so a nearer declaration overwrites an outer one, and
                // root's own come last and win. Example: outer xmlns:p="a" and inner xmlns:p="b"
                // leave xmlns:p="b".
                htAttr.put(attr.getName(), attr);
			}
		}
        //now add all attr to the root
        Enumeration eAttr = htAttr.elements();
        while (eAttr.hasMoreElements()){
                // Every collected declaration, root's own included, is written onto root. The
                // clone is needed because setAttributeNode rejects an Attr still owned by another
                // element.
                Attr attr = (Attr)eAttr.nextElement();
                String name = attr.getName();
                String value = attr.getValue();
                ((Element)root).setAttribute(name, value);
                ((Element)root).setAttributeNode((Attr)attr.cloneNode(true));
        }
		return root;
	}


	private static void dumpNamespaces(String stage, Node root){
		System.err.println("---------- "+stage);
		NamedNodeMap nodeMap = root.getAttributes();
		int nodeMapLength = nodeMap.getLength();
		for (int iNames = 0;iNames<nodeMapLength;iNames++){
                Attr attr = (Attr)nodeMap.item(iNames);
		        System.err.println(attr.getName()+" "+attr.getValue());
		}		
	}

	private void process(TreeWalker walker, PrintWriter out, Node rootNodeOfSubset)
		throws CanonicalizationException {

		// Remembered so the walker can be put back after the children loop has moved it.
		Node currentNode = walker.getCurrentNode();

		nodeStart(walker, out, rootNodeOfSubset);

		// firstChild and nextSibling move the walker, and the recursive call reads its node from
		// there. Recursion depth follows the nesting depth of the subtree.
		for (Node child = walker.firstChild();
			child != null;
			child = walker.nextSibling()) {

			process(walker, out, rootNodeOfSubset);
		}

		// Restores the walker so that nodeEnd closes this node, not its last child.
		walker.setCurrentNode(currentNode);

		nodeEnd(walker, out);
	}
	
	private void nodeStart(TreeWalker walker, PrintWriter out, Node rootNodeOfSubset)
		throws CanonicalizationException {

		Node currentNode = walker.getCurrentNode();

		switch (currentNode.getNodeType()) {
			case Node.TEXT_NODE :
			case Node.CDATA_SECTION_NODE :
				// CDATA is written as escaped text, not as a CDATA section, so "a<b" becomes
				// "a&lt;b".
				out.print(normalize(currentNode.getNodeType(), currentNode.getNodeValue()));
				break;
			case Node.ELEMENT_NODE :
				out.print('<');
				out.print(currentNode.getNodeName());
				// The subset root keeps all its declarations, including the copied ancestor ones.
				// Other elements lose declarations that repeat an ancestor's, and this removal
				// changes the DOM itself.
				if (currentNode != rootNodeOfSubset)
					currentNode = removeExtraNamespaces(currentNode);
				Attr[] attrs = sortAttributes(currentNode.getAttributes());
				for (int i = 0; i < attrs.length; i++) {
					Attr attr = attrs[i];
					out.print(' ');
					out.print(attr.getNodeName());
					out.print("=\"");
					out.print(normalize(Node.ATTRIBUTE_NODE, attr.getNodeValue()));
					out.print('"');
				}
				out.print(">");
				break;
			case Node.ENTITY_REFERENCE_NODE :
				// Prints nothing here. Because the walker expands entity references, their child
				// nodes are still printed.
				break;
			case Node.PROCESSING_INSTRUCTION_NODE :
				out.print("<?");
				out.print(currentNode.getNodeName());
				// Instruction data is written as is, without escaping.
				String data = currentNode.getNodeValue();
				if (data != null && data.length() > 0) {
					out.print(' ');
					out.print(data);
				}
				break;
			case Node.COMMENT_NODE :
				out.print("<!--");
				out.print(currentNode.getNodeValue());
				break;
			case Node.ATTRIBUTE_NODE :
				throw new CanonicalizationException((("Illegal node: " + currentNode.getNodeName())));
		}
	}

	/**
	 * Removes namespace declarations that repeat the value already declared by an ancestor.
	 *
	 * @param currentNode
	 */
	private Node removeExtraNamespaces(Node currentNode) {
		Vector parentList = new Vector();
		Node parent = currentNode;
		while ((parent = parent.getParentNode() )!= null){
			if (parent.getNodeType()!= Node.DOCUMENT_NODE )
				parentList.add(parent);
		}
		parentList.trimToSize();
		Vector attributesToRemove = new Vector();

		NamedNodeMap nodeMap = currentNode.getAttributes();
		// The length is taken once. Removals wait until after the loop so the live map does not
		// shift under the index.
		int nodeMapLength = nodeMap.getLength();
		for (int iNames = 0; iNames < nodeMapLength; iNames++) {
			Attr attr = (Attr) nodeMap.item(iNames);
			String name = attr.getNodeName();
			// for a namespace declaration, look through the ancestors, nearest first
			if (name.startsWith("xmlns"))
			parentLoop:
			for (int iparent = 0; iparent < parentList.size(); iparent++) {
				// Only the topmost ancestor gets the placeholder if it lacks xmlns, so a default
				// namespace that no ancestor declares counts as empty.
				Node parentNode = (Node) parentList.get(iparent);
				Attr parentNSAttr = ((Element) parentNode).getAttributeNode("xmlns");
				// if the ancestor has no default namespace, give it an empty one and
				// remember it so it can be removed after canonicalization.
				if (parentNSAttr == null && iparent == parentList.size() - 1){
					((Element) parentNode).setAttribute("xmlns", "");	
					removeSet.add(parentNode);
				}
				NamedNodeMap parentNodesAttributes = parentNode.getAttributes();
				if (parentNodesAttributes == null)
				{
					((Element) parentNode).setAttribute("xmlns", "");	
					removeSet.add(parentNode);
					parentNodesAttributes = parentNode.getAttributes();
				}
				int parentsAttributeLength = parentNodesAttributes.getLength();
				for (int iAttrs = 0; iAttrs < parentsAttributeLength; iAttrs++) {
					Attr parentsAttr = (Attr) parentNodesAttributes.item(iAttrs);
					// Compares by exact name with the nearest ancestor that has it. Example: in
					// <a><b xmlns=""/></a>, a gets the placeholder xmlns="", which equals b's, so
					// b is written without xmlns. A declaration no ancestor has is kept.
					if (name.equals(parentsAttr.getNodeName())) {
						// same declaration as the ancestor -> redundant
						if (attr.getValue().equals(parentsAttr.getValue())) {
						attributesToRemove.add(attr);
						}
						//else the ancestor has a different value, so it's valid.
						// either way continue with the next attr of currentNode
						break parentLoop;
						
					} 					
				}
			}
		}
		// remove all extra namespace attributes from this current node.
		Enumeration eAttrsToRemove = attributesToRemove.elements();
		while (eAttrsToRemove.hasMoreElements()){
			Attr a = (Attr)eAttrsToRemove.nextElement();
			// Removed by name after the scan. Each name occurs once per element.
			nodeMap.removeNamedItem(a.getNodeName());
		}
		return currentNode;
	}

	private void nodeEnd(TreeWalker walker, PrintWriter out)
		throws CanonicalizationException {

		Node currentNode = walker.getCurrentNode();

		switch (currentNode.getNodeType()) {
			case Node.ELEMENT_NODE :
				out.print("</");
				out.print(currentNode.getNodeName());
				out.print('>');
				break;
			case Node.PROCESSING_INSTRUCTION_NODE :
				out.print("?>");
				break;
			case Node.COMMENT_NODE :
				out.print("-->");
				break;
		}
	}

	/**
	 * Sort attributes.
	 *
	 * @param map the attributes of a node, may be null.
	 *
	 * @return a sorted array of <code>org.w3c.dom.Attr<code/>'s.
	 */
	protected static final Attr[] sortAttributes(NamedNodeMap map) {
		// A null map yields an empty array.
		int length = (map != null) ? map.getLength() : 0;
		Attr[] attrs = new Attr[length];
		for (int i = 0; i < length; i++) {
			attrs[i] = (Attr) map.item(i);
		}
		// The order is the one AttrCompare2 defines.
		Arrays.sort(attrs, new AttrCompare2());
		return attrs;
	}

	private static String getTypeAsString(int nodeType) {
		switch (nodeType) {
			case Node.TEXT_NODE :
				return "TEXT_NODE";
			case Node.CDATA_SECTION_NODE :
				return "CDATA_SECTION_NODE";
			case Node.ELEMENT_NODE :
				return "ELEMENT_NODE";
			case Node.ENTITY_REFERENCE_NODE :
				return "ENTITY_REFERENCE_NODE";
			case Node.PROCESSING_INSTRUCTION_NODE :
				return "PROCESSING_INSTRUCTION_NODE";
			case Node.COMMENT_NODE :
				return "COMMENT_NODE";
			case Node.ATTRIBUTE_NODE :
				return "ATTRIBUTE_NODE";
			case Node.DOCUMENT_NODE :
				return "DOCUMENT_NODE";
			default :
				return "UNKNOWN_NODE";
		}
	}

	/**
	* Method normalize
	*
	*
	* @param type
	* @param value
	*
	*/
	protected static final String normalize(int type, String value) {

		StringBuffer sb = new StringBuffer();
		// A null value gives an empty string.
		int len = (value != null) ? value.length() : 0;
		for (int i = 0; i < len; i++) {
			char ch = value.charAt(i);
			// Attribute values get attribute escaping. Every other type, CDATA included, gets text
			// escaping.
			if (type == Node.ATTRIBUTE_NODE) {
				normalizeAttributeNode(ch, sb);
			} else if (type == Node.TEXT_NODE) {
				normalizeTextNode(ch, sb);
			} else {
				normalizeTextNode(ch, sb);
			}
		}
		return sb.toString();
	}

	/**
	 * Escapes &, < and >, and a carriage return as &#xD;. Other characters pass unchanged.
	 */
	private static void normalizeTextNode(char ch, StringBuffer sb) {
		switch (ch) {
			case '&' :
				sb.append("&amp;");
				break;
			case '<' :
				sb.append("&lt;");
				break;
			case '>' :
				sb.append("&gt;");
				break;
			case '\r' :
				sb.append("&#xD;");
				break;
			default :
				sb.append(ch);
		}
	}

	/**
	 * Escapes &, < and the double quote. > stays literal, and tabs and line breaks become
	 * hexadecimal character references.
	 */
	private static void normalizeAttributeNode(char ch, StringBuffer sb) {
		switch (ch) {
			case '&' :
				sb.append("&amp;");
				break;
			case '"' :
				sb.append("&quot;");
				break;
			case '<' :
				sb.append("&lt;");
				break;
			case '\t' :
			case '\n' :
			case '\r' :
				// '\t' gives "&#x9;", '\n' gives "&#xA;" and '\r' gives "&#xD;".
				sb.append("&#x").append(Integer.toHexString(ch).toUpperCase()).append(';');
				break;
			default :
				sb.append(ch);
		}
	}
}
