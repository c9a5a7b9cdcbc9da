/*
 * Checks Canonicalizer2 against the JDK's inclusive C14N transform on a document that mixes
 * namespaces, attributes, escaped text, a comment, a processing instruction and CDATA. It also
 * checks that a subtree carries the namespace declarations of its ancestors, how same-namespace
 * attributes are ordered, that each NodeFilter keeps its own comment setting, and what
 * TestCanonicalizer prints.
 */
package com.prinenex.canonical;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.TransformService;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import com.fentelor.resource.ResourceFactory;

public class SigCanonicalizerTest {

	static final String C14N = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

	// namespaces (inherited, redeclared, undeclared, two prefixes for one URI), attributes, text
	static final String XML = "<doc xmlns=\"urn:a\" xmlns:p=\"urn:p\" xmlns:q=\"urn:p\" b=\"2\" a=\"1\">"
		+ "<p:e q:z=\"1\" p:a=\"2\" x=\"&lt;&amp;&quot;&#9;&#10;&#13;>\" xmlns:r=\"urn:r\">t &amp;&lt;&gt;&#13;"
		+ "<!-- c --><f xmlns=\"urn:a\"><g xmlns=\"\"><h xmlns=\"\"/></g></f><?pi d?><![CDATA[a<b]]></p:e></doc>";

	static Document parse(String xml) throws Exception {
		return ResourceFactory.getXMLResource().parseXML(new ByteArrayInputStream(xml.getBytes("UTF-8")), false);
	}

	static String c14n(Node n, boolean comments) throws Exception {
		return new String(new Canonicalizer2().canonicalize(n, comments), "UTF-8");
	}

	// the canonical form equals the JDK's C14N of the same document
	@Test
	public void equalsJdkC14n() throws Exception {
		TransformService ts = TransformService.getInstance(C14N, "DOM");
		ts.init(null);
		// The JDK transform is initialised without parameters and run on the raw bytes, and its
		// output is the expected text.
		OctetStreamData jdk = (OctetStreamData) ts.transform(
			new OctetStreamData(new ByteArrayInputStream(XML.getBytes("UTF-8"))), null);
		String expected = new String(jdk.getOctetStream().readAllBytes(), "UTF-8");
		assertEquals(expected, c14n(parse(XML).getDocumentElement(), false));
		// With comments switched on, the same tree has to keep the comment.
		assertTrue(c14n(parse(XML).getDocumentElement(), true).contains("<!-- c -->"));
	}

	// a subtree carries the namespace declarations of its ancestors
	@Test
	public void subtreeInheritsNamespaces() throws Exception {
		// The document has no whitespace, so the root's first child is p:e.
		Node e = parse(XML).getDocumentElement().getFirstChild();
		// The expected start shows the default and both p and q declarations copied down from doc
		// next to p:e's own r, ordered by prefix and placed before the plain attribute x.
		assertTrue(c14n(e, false).startsWith(
			"<p:e xmlns=\"urn:a\" xmlns:p=\"urn:p\" xmlns:q=\"urn:p\" xmlns:r=\"urn:r\" x="));
	}

	// attributes of one namespace are ordered by local name, whatever their prefixes
	@Test
	public void sameNamespaceAttributesByLocalName() throws Exception {
		// Both attributes are in urn:p, so q:a comes before p:z because local name a sorts before
		// z, whatever their prefixes.
		assertEquals("<e xmlns:p=\"urn:p\" xmlns:q=\"urn:p\" q:a=\"2\" p:z=\"1\"></e>",
			c14n(parse("<e xmlns:p=\"urn:p\" xmlns:q=\"urn:p\" p:z=\"1\" q:a=\"2\"/>").getDocumentElement(), false));
	}

	// each filter keeps its own comment setting
	@Test
	public void filtersKeepOwnCommentSetting() throws Exception {
		Node comment = parse("<a><!--c--></a>").getDocumentElement().getFirstChild();
		NodeFilter without = new NodeFilter(false);
		// The second filter is built only so that its true setting could leak into the first, and
		// the first must still skip comments.
		new NodeFilter(true);
		assertEquals(NodeFilter.FILTER_SKIP, without.acceptNode(comment));
	}

	// TestCanonicalizer prints the canonical form of the named dsig element
	@Test
	public void testCanonicalizerMain() throws Exception {
		File f = File.createTempFile("c14n", ".xml");
		f.deleteOnExit();
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write("<doc xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:SignedInfo b=\"1\" a=\"2\"><x/></ds:SignedInfo></doc>".getBytes("UTF-8"));
		}
		PrintStream out = System.out;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bo, true, "UTF-8"));
		try {
			TestCanonicalizer.main(new String[] { f.getPath(), "SignedInfo" });
		} finally {
			System.setOut(out);
		}
		// The expected line shows the attributes reordered to a then b, the ds declaration copied
		// onto SignedInfo, and the empty x expanded to a start tag and an end tag.
		assertTrue(bo.toString("UTF-8").contains("canonicalizer --->\n<ds:SignedInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" a=\"2\" b=\"1\"><x></x></ds:SignedInfo>\n"));
	}
}
