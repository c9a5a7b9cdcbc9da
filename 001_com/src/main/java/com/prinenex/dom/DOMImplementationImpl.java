/*
 * Supplies a shared DOMImplementation, created on first request, that builds document and document
 * type objects. Feature queries look up a key formed from the feature name and version in a static
 * table.
 */
package com.prinenex.dom;

import java.util.Hashtable;

import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

public class DOMImplementationImpl implements DOMImplementation {
	private static Hashtable features = new Hashtable();
	private static DOMImplementation implementation = null;

	public static final DOMImplementation getDOMImplementation() {
		if (implementation == null)
			implementation = new DOMImplementationImpl();

		return implementation;
	}

	public DOMImplementationImpl() {
	}

	public boolean hasFeature(String feature, String version) {
		// Example: "Core" with version "2.0" looks up the key "Core_v2.0", while a null version
		// appends the text "null".
		StringBuffer buf = new StringBuffer();
		buf.append(feature);
		buf.append("_v");
		buf.append(version);
		return features.containsKey(buf.toString());
	}

	public DocumentType createDocumentType(String qualifiedName,
			String publicId, String systemId) throws DOMException {
		return new DocumentTypeImpl(qualifiedName, publicId, systemId);
	}

	public Document createDocument(String namespaceURI, String qualifiedName,
			DocumentType doctype) throws DOMException {
		return new DocumentImpl(namespaceURI, qualifiedName, doctype);
	}

	// DOM level 3 method, not implemented
	public Object getFeature(String feature, String version) {
		throw new NotYetImplementedException();
	}
}
