/*
 * A CDATA section node: a TextImpl with type CDATA_SECTION_NODE and a fixed node name, whose
 * cloneNode copies only the text.
 */
package com.prinenex.dom;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Node;

public class CDATASectionImpl extends TextImpl implements CDATASection {
	public static final String CDATA_NAME = "CDND";

	public CDATASectionImpl(String v) {
		super(Node.CDATA_SECTION_NODE, CDATA_NAME, v);
	}

	public Node cloneNode(boolean deep) {
		return new CDATASectionImpl(value);
	}

	public BaseNode cloneNode(Node child, boolean deep) {
		throw new NotYetImplementedException();
	}

}
