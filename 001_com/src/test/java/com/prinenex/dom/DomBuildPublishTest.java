/*
 * Builds small trees with the package's own DOM implementation and checks that elements,
 * attributes, text and comments read back as stored. It also checks that the resource factory's
 * publisher escapes them, and how nodes move between parents and how text is deleted.
 */
package com.prinenex.dom;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

import com.fentelor.resource.ResourceFactory;

public class DomBuildPublishTest {

	// build a document with the package's DOM, read it back, publish it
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
		// Two children, the element a and the comment; the attribute is not counted among child
		// nodes.
		assertEquals(2, r.getChildNodes().getLength());

		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ResourceFactory.getXMLResource().publish(d, bo, 1);
		// The publisher escapes & in the attribute value and < in the text, and ends both the
		// declaration and the document with a newline.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<r><a k=\"v&amp;w\">x&lt;y</a><!--c--></r>\n", bo.toString("UTF-8"));
	}

	// a child appended again moves, an attribute node moves between elements, a delete may run
	// past the end of the text
	@Test
	public void moveNodesAndDeleteText() throws Exception {
		Document d = DOMImplementationImpl.getDOMImplementation().createDocument(null, "r", null);
		Element r = (Element) d.appendChild(d.createElement("r"));
		Element a = (Element) r.appendChild(d.createElement("a"));
		Element b = (Element) r.appendChild(d.createElement("b"));
		// Appending a again moves it behind b instead of adding a second copy, so the count stays
		// 2.
		r.appendChild(a);
		assertEquals(2, r.getChildNodes().getLength());
		assertSame(b, r.getFirstChild());
		assertSame(a, b.getNextSibling());

		a.setAttribute("k", "v");
		Attr k = a.getAttributeNode("k");
		assertSame(k, a.removeAttributeNode(k));
		assertFalse(a.hasAttribute("k"));
		b.setAttributeNode(k);
		assertEquals("v", b.getAttribute("k"));

		Text t = (Text) a.appendChild(d.createTextNode("hello"));
		// Offset 2 with count 10 on the five-character "hello" runs past the end, so everything
		// from offset 2 goes, leaving "he".
		t.deleteData(2, 10);
		assertEquals("he", t.getData());
	}
}
