/*
 * Canonicalizes a DOM node to bytes with a fresh Canonicalizer2 on each call. It is registered
 * under the 2001 canonical XML URI, accepting several draft URIs and the xmldsig minimal URI as
 * compatible. A CanonicalizationException is swallowed, so getCanonicalForm returns null on
 * failure and callers must check for null.
 */
package com.fentelor.digsig.ops;

import com.prinenex.canonical.CanonicalizationException;
import com.prinenex.canonical.Canonicalizer2;

import org.w3c.dom.Node;

public class Xw3cCanonicalizer extends XCanonicalize {

	public static final String NAME = "CanonicalXML";
	public static final String NAMESPACE_URI = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
	public static final String[] COMPAT_NAMESPACE_URIs = {
		"http://www.w3.org/TR/2000/WD-xml-c14n-20001011",
		"http://www.w3.org/TR/2000/WD-xml-c14n-20001026",
		"http://www.w3.org/TR/2000/WD-xml-c14n-20000907",
		"http://www.w3.org/TR/2000/WD-xml-c14n-20000613",
		"http://www.w3.org/2000/09/xmldsig#minimal",
	};

	public String getName() { return NAME; }
	public String getNamespaceURI() { return NAMESPACE_URI; }
	public String[] getCompatibleNamespaceURIs() { return COMPAT_NAMESPACE_URIs; }

	public byte[] getCanonicalForm(Node node) {
		Canonicalizer2 engine = new Canonicalizer2();
		byte[] ret = null;
		try {
			ret = engine.canonicalize(node, false);
		} catch (CanonicalizationException ce) {
			// a failed canonicalization yields null
		}
		return ret;
	}
}
