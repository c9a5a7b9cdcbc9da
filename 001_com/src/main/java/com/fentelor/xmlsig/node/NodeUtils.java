package com.fentelor.xmlsig.node;

import com.prinenex.resource.ResourceFactory;
import com.fentelor.digsig.ops.XPathTransform;
import com.fentelor.resource.DOMOperations;
import com.fentelor.resource.XMLResource;
import com.fentelor.xpath.XPath;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * DOM Utilities relating to XMLSignature
 */
public class NodeUtils {
    /**
     * Each instance binds one prefix and namespace URI. Elements appended by name are created in
     * that namespace.
     */
    private String namespacePrefix;
    private String namespaceURI;
    private DOMOperations domOps = DOMOperations.getInstance();

    public NodeUtils(String namespacePrefix, String namespaceURI) {
        this.namespacePrefix = namespacePrefix;
        this.namespaceURI = namespaceURI;
    }

    /**
     * Append a new element to an existing Element or Document.
     *
     * @param parent an Element or Document node to be the parent.
     * @param tagName element name appended to parent.
     */
    public Element appendElement(Node parent, String tagName)
    {
        return domOps.appendElementByExpandedName(parent, namespaceURI, namespacePrefix, tagName);
    }

    /**
     * Append an existing element to an Element or Document
     *
     * @param parent an Element or Document node to be the parent.
     * @param elem an Element to be transferred to the new parent.
     */
    public Element appendElement(Node parent,  Element elem)
    {
        // The returned element is whatever node is the parent's last child after graft. The cast
        // fails if that node is not an Element.
        domOps.graft(parent, elem);
        return (Element) parent.getLastChild();
    }

    /**
     * Return the String value of a dom <tt>Node</tt>.
     * For <tt>Element</tt>, the first TEXT node within the
     * <tt>Element</tt> is used.
     *
     * @param node a <code>Node</code>
     * @see org.w3c.dom.Node
     *
     */
    static public String nodeValue(Node node) {
        String ret;
        switch (node.getNodeType()) {
        case Node.TEXT_NODE:
        case Node.ATTRIBUTE_NODE:
            return node.getNodeValue();

        case Node.ELEMENT_NODE:
            for (Node child = node.getFirstChild(); child != null;
                 child = child.getNextSibling())
                if ((ret = nodeValue(child)) != null)
                    return ret;
        }
        return null;
    }

    /**
     * Load XPath with namespace records in currentNode and it's ancestors.
     *
     * @param currentNode a <tt>Element</tt>
     * @param xpath an <tt>XPath</tt> object
     */
    static public void addNamespaces(Element currentNode,
                                     XPath xpath) {
        if (currentNode==null) return;
        Node parent = currentNode.getParentNode();
        // Ancestors are handled first, so declarations nearer currentNode are added after those of
        // its ancestors.
        if (parent!=null && parent.getNodeType()==Node.ELEMENT_NODE)
            addNamespaces((Element)parent, xpath);

        NamedNodeMap attrs = currentNode.getAttributes();
        for (int i=0; i<attrs.getLength(); i++) {
            Node nsp = attrs.item(i);
            // Only prefixed declarations match. A default xmlns attribute has no prefix and is not
            // added.
            if ("xmlns".equals(nsp.getPrefix()) ) {
                xpath.addNamespace(nsp.getLocalName(), nsp.getNodeValue());
            }
        }
    }

    /**
     * Generate a new XPath from the value of a node, with the
     * namespaces in scope at that node.
     *
     * @param scope an <tt>Node</tt>
     */
    static public XPath newXpath(Node scope) {
        String xpathstr = nodeValue(scope);
        XPath xpath = new XPath(xpathstr);
        // For a text or other node, namespaces are taken from the parent. The cast fails if that
        // parent is not an Element.
        switch (scope.getNodeType()) {
        case Node.ELEMENT_NODE:
            addNamespaces((Element)scope, xpath);
            break;
        case Node.ATTRIBUTE_NODE:
            addNamespaces(((Attr)scope).getOwnerElement(), xpath);
            break;
        default:
            addNamespaces((Element)scope.getParentNode(), xpath);
            break;
        }
        return xpath;
    }

    /**
     * Strip prefix an return the local name
     */
    public static String getLocalName(Node node) {
        String localName = node.getLocalName();
        if (localName != null) {
            return localName;
        }
        // Falls back to the qualified name for nodes created without namespace support. For
        // example, "dsig:KeyInfo" gives "KeyInfo", and a name without a colon is returned whole.
        localName = node.getNodeName();
        if (localName==null) return localName;
        int i = localName.lastIndexOf(":");
        if (i>=0)
            localName = localName.substring(i+1);
        return localName;
    }

    /**
     * Return the first element, from the given node and its following
     * siblings, whose local name matches the name passed.
     *
     * @param sib A valid Element or Text node
     * @param name String to match
     */
    static public Element matchSiblingElement(Node sib,String name) {
        for ( ; sib != null; sib = sib.getNextSibling()) {
           if (sib.getNodeType()==Node.ELEMENT_NODE &&
               name.equals(getLocalName(sib)) ) {
                return (Element) sib;
           }
        }
        return null;
    }

    /**
     * Return the first element child whose local name matches
     * the name passed.
     *
     * @param parent Parent element
     * @param name String to match as local name of child
     */
    static public Element matchChildElement(Node parent,String name)
    {
        if (parent==null || parent.getNodeType()!=Node.ELEMENT_NODE)
            return null;
        return matchSiblingElement(parent.getFirstChild(), name);
    }

    /**
     * return an Element after traversing a given path of child names.
     */
    static public Element matchElementPath(Node root, String[] path) {
        for(int i=0; i<path.length;i++) {
            // Once a step finds nothing, every later step also returns null, so a broken path
            // yields null instead of an exception.
            root = matchChildElement(root, path[i]);
        }
        return (Element) root;
    }

    static public void publish(String prefix, Node node, OutputStream os)
        throws IOException
    {
        XMLResource xmlr = ResourceFactory.getXMLResource();
        PrintStream out = new PrintStream(os, true);
        if (node==null)
            out.println(prefix+": null");
        else {
            out.println(prefix + ":");
            xmlr.publish(node, out, 1);
        }
    }

    /**
     * Evaluate an Xpath as an XPointer expression
     */
    static Node evalXPath(XPath xpath, Element node) {
        return XPathTransform.evalXPointer(
            node,
            "#xpointer(" + xpath.getXPath() + ")",
            xpath.getNamespaces());
    }
}
