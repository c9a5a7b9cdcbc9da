/*
 * Implements the enveloped-signature transform by deleting, in place, each element named Signature
 * in the xmldsig namespace that lies in the subtree under the node given to transform. transform
 * roots a TreeWalker at that node and passes it to the recursive process, which tests each node
 * with isSig and detaches matches from their parents.
 */
package com.fentelor.digsig.ops;

import com.prinenex.xpath.XPathException;
import com.fentelor.digsig.util.DOMHelper;
import com.fentelor.resource.DOMOperations;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.xmlsig.util.Helper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

public class XEnvelopedTransform extends XTransform {
	private static boolean DEBUG = false;
	private static DOMHelper ops = DOMHelper.getInstance();
	private static DOMOperations domOps = new DOMOperations();

	public static final String NAME = "Enveloped";
	public static final String NAMESPACE_URI = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";
	public static final String [] COMPAT_NAMESPACE_URIs = new String [] { };

	/**
	 * Set by bindElement; in the shown code it is read only by the DEBUG output.
	 */
	private Element bindElement;

	public XEnvelopedTransform () throws XPathException {
	}
	
	/**
	 * Returns a new object for each lookup rather than this one, so each caller gets its own
	 * bindElement field; null if the constructor throws.
	 */
	public XAlgorithm getInstance() {
		try {
			return new XEnvelopedTransform();
		} catch (XPathException che) {
			che.printStackTrace(); // should not happen
			return null;
		}
	}

	public String getName() { return NAME; }
	public String getNamespaceURI() { return NAMESPACE_URI; }
	public String[] getCompatibleNamespaceURIs() { return COMPAT_NAMESPACE_URIs; }

	/**
	 * Builds a Transform element whose Algorithm attribute holds NAMESPACE_URI.
	 */
	public Element makeElement(Document doc) {
		Element transform_elem = ops.createElem(doc,"Transform");
		ops.appendAttr(transform_elem,"Algorithm",this.getNamespaceURI());
		return transform_elem;
	}
	public void bindElement(Element element) 
		throws com.fentelor.digsig.ops.InvalidAlgorithmException 
	{
		if (DEBUG) {
			System.err.println("Binding element to: "+element);
		}

		bindElement = element;

		if (DEBUG) {
			Node p = element;
			if (p != null) {
				while (p != null) {
					System.err.println("Parent: "+p);
					p = p.getParentNode();
				} 
			}
		}
	}

    /**
     * Both the local name and the namespace must match, so a Signature element outside the xmldsig
     * namespace is kept.
     */
    private boolean isSig(Node n) {
        return (n.getNodeType() == Node.ELEMENT_NODE 
            && "Signature".equals(domOps.getLocalName(n)) 
            && "http://www.w3.org/2000/09/xmldsig#".equals(domOps.getNamespaceURI(n)));
    }
	public Node transform(Node inputNode) {
		if (DEBUG) {
			if (bindElement == null) {
				System.err.println("Has NO bound element");
			}
			else {
				System.err.println("Has a bound element");
			}
			Helper.showHere();
			System.err.println("Transform "+inputNode);
		}

        // The new document is used only to get a DocumentTraversal; the walker itself is rooted at
        // inputNode.
        DocumentTraversal trav = 
			(DocumentTraversal)
			ResourceFactory.getXMLResource().createDocument();
        
		TreeWalker walker = 
			trav.createTreeWalker(
				inputNode, 
				NodeFilter.SHOW_ALL, 
				null, 
				true);

        // start walk down the DOM tree looking for and kill any Elements 
        //   that are 'Signature'-ish
        process(walker);
        // The same node is returned, changed in place; no copy is made.
        return inputNode;
	}


    // remove 'Signature' elements
    private void process(TreeWalker walker) {
        Node n = walker.getCurrentNode();
        if (isSig(n)) {
			if (DEBUG) {
				System.err.println("removing "+n);
			}
            n.getParentNode().removeChild(n);
        }
        // the next sibling is taken first, as a removed child has none
        Node next;
        for (Node child = walker.firstChild(); child != null; child = next) {
            next = child.getNextSibling();
            // The recursive call leaves the walker back on child, so the walker is moved to the
            // saved sibling before the next pass.
            process(walker);
            if (next != null) walker.setCurrentNode(next);
        }
        // Putting the walker back on n lets the caller's loop carry on from its own position.
        walker.setCurrentNode(n);
    }
}
