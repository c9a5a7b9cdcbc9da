/*
 * Offers the enveloped-signature transform as an XPath filter: the superclass is given an
 * expression that keeps only nodes outside any dsig:Signature or xkms:ErrorDetail subtree.
 */
package com.fentelor.digsig.ops;

import com.prinenex.xpath.XPathException;
import com.fentelor.digsig.util.DOMHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XPathEnvelopedTransform extends XPathTransform {
	private static DOMHelper ops = DOMHelper.getInstance();

	public static final String NAME = "Enveloped";
	public static final String NAMESPACE_URI = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";
	public static final String [] COMPAT_NAMESPACE_URIs = new String [] { };
	public XPathEnvelopedTransform () throws XPathException {
        // XPath excludes the Signature and ErrorDetail subtrees
		super("(not(ancestor-or-self::dsig:Signature) and not(ancestor-or-self::xkms:ErrorDetail))",null);
	}
	
	/**
	 * Creates a new object for each lookup; null is returned if the constructor throws.
	 */
	public XAlgorithm getInstance() {
		try {
			return new XPathEnvelopedTransform();
		} catch (XPathException che) {
			che.printStackTrace(); // should not happen
			return null;
		}
	}

	public String getName() { return NAME; }
	public String getNamespaceURI() { return NAMESPACE_URI; }
	public String[] getCompatibleNamespaceURIs() { return COMPAT_NAMESPACE_URIs; }

	public Element makeElement(Document doc) {
		Element transform_elem = ops.createElem(doc,"Transform");
		ops.appendAttr(transform_elem,"Algorithm",this.getNamespaceURI());
		return transform_elem;
	}
	/**
	 * The element passed in is ignored and nothing is stored.
	 */
	public void bindElement(Element element) throws com.fentelor.digsig.ops.InvalidAlgorithmException {}
}
