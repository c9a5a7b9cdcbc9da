package com.prinenex.dom;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.fentelor.resource.ResourceFactory;

public class DomBuildPublishTest {

	// L7: build a document with the package's DOM, read it back, publish it
	@Test
	public void buildReadPublish() throws Exception {
		Document d = DOMImplementationImpl.getDOMImplementation().createDocument(null, "r", null);
		d.appendChild(d.createElement("r"));
		Element r = d.getDocumentElement();
		Element a = d.createElement("a");
		a.setAttribute("k", "v&w");
		a.appendChild(d.createTextNode("x<y"));
		r.appendChild(a);
		r.appendChild(d.createComment("c"));

		assertEquals("r", r.getTagName());
		assertEquals("v&w", ((Element) r.getFirstChild()).getAttribute("k"));
		assertEquals("x<y", r.getFirstChild().getFirstChild().getNodeValue());
		assertSame(r, a.getParentNode());
		assertEquals(2, r.getChildNodes().getLength());

		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ResourceFactory.getXMLResource().publish(d, bo, 1);
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<r><a k=\"v&amp;w\">x&lt;y</a><!--c--></r>\n", bo.toString("UTF-8"));
	}
}
