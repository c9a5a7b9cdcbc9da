/*
 * Base type for node transforms, where transform maps a node to a node and bindElement and
 * makeElement read and write the XML form. Initializing the class registers an instance of each
 * listed transform by reflection, printing and skipping any failure. getXTransform looks up a URI
 * and rejects a missing registration, or one that is not an XTransform, with
 * NoSuchAlgorithmException.
 */
package com.fentelor.digsig.ops;

import java.security.NoSuchAlgorithmException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class XTransform extends XAlgorithm {

	private static final String[] transform_algorithms = {
		"com.fentelor.digsig.ops.XPathTransform",
		"com.fentelor.digsig.ops.XEnvelopedTransform",
	};
	static {
		for (int i=0; i<transform_algorithms.length; ++i) {
			try {
				XAlgorithm.addXAlgorithm((XTransform) Class.forName(transform_algorithms[i]).newInstance());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public abstract Node transform(Node node);
	protected abstract void bindElement(Element tmp) throws InvalidAlgorithmException;
	public abstract Element makeElement(Document doc);

	public static final XTransform getXTransform(String ns) throws NoSuchAlgorithmException {
		XAlgorithm ret = XAlgorithm.getXAlgorithm(ns);
		if (ret == null) { throw new NoSuchAlgorithmException(ns); }
		else if (!(ret instanceof XTransform)) {
			throw new NoSuchAlgorithmException(ns+" is not of type XTransform");
		}
		return (XTransform) ret;
	}
}
