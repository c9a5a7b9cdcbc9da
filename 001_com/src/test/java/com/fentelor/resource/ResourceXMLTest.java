/*
 * These tests cover the XML resource layer. They check parsing with whitespace kept or dropped,
 * publishing in compact mode 1 and pretty mode 0, cloning into another document, the binary
 * serialization formats, XSL processing, namespace handling, and the PollingInputStream ring
 * buffer. publish writes a node in the given mode and decodes the bytes as UTF-8. The
 * serialization tests write several bodies into one stream, read them back in the same order, and
 * check both the leading int of the V2 format and that no bytes are left over.
 */
package com.fentelor.resource;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ResourceXMLTest {

	/**
	 * The sample has whitespace-only text between the root's children, an attribute holding quote,
	 * less-than and newline references, and an escaped ampersand in text.
	 */
	static final String XML = "<r xmlns:p=\"urn:p\"> <p:a x=\"1&quot;&lt;&#10;\"><b>t &amp; u</b></p:a>\n<c/></r>";

	static String publish(XMLResource x, Node n, int mode) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		x.publish(n, bo, mode);
		return bo.toString("UTF-8");
	}

	// parse, publish, clone, serialize, transform
	@Test
	public void parsePublishCloneSerializeTransform() throws Exception {
		XMLResource x = ResourceFactory.getXMLResource();
		// With whitespace kept the root has four children: a space, p:a, a newline and c.
		Document kept = x.parseXML(new ByteArrayInputStream(XML.getBytes("UTF-8")), false);
		assertEquals(4, kept.getDocumentElement().getChildNodes().getLength());
		// The reader overload drops whitespace-only text and leaves p:a and c.
		Document d = x.parseXML(new StringReader(XML));
		assertEquals(2, d.getDocumentElement().getChildNodes().getLength());
		String compact = "<r xmlns:p=\"urn:p\"><p:a x=\"1&quot;&lt;&#10;\"><b>t &amp; u</b></p:a><c/></r>";
		// Compact mode writes the attribute's newline as &#10;, so reparsing returns a newline
		// instead of the space that a literal line break in an attribute is normalized to; the
		// next assertion checks exactly that.
		assertEquals(compact, publish(x, d.getDocumentElement(), 1));
		// Publishing the Document in mode 0 adds the XML declaration, two-space indentation and a
		// trailing newline.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<r xmlns:p=\"urn:p\">\n  <p:a x=\"1&quot;&lt;&#10;\">\n"
				+ "    <b>t &amp; u</b>\n  </p:a>\n  <c/>\n</r>\n", publish(x, d, 0));
		assertEquals("1\"<\n", x.parseXML(new StringReader(compact)).getDocumentElement()
				.getFirstChild().getAttributes().item(0).getNodeValue());

		Document other = x.createDocument();
		// A deep clone owned by other publishes exactly like the original.
		other.appendChild(x.cloneWithOwner(other, d.getDocumentElement(), true));
		assertEquals(compact, publish(x, other.getDocumentElement(), 1));

		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// serialize and deSerialize round-trip through DataOutput and DataInput; deSerialize
		// returns a Node that is cast to Document.
		x.serialize(d, new DataOutputStream(bo));
		Node back = x.deSerialize(new DataInputStream(new ByteArrayInputStream(bo.toByteArray())));
		assertEquals(compact, publish(x, ((Document) back).getDocumentElement(), 1));

		Document xsl = x.parseXML(new StringReader("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template match=\"/\"><out><xsl:value-of select=\"//b\"/></out></xsl:template></xsl:stylesheet>"));
		XSLResource xs = ResourceFactory.getXSLResource();
		assertEquals("<out>t &amp; u</out>", publish(x, xs.process(d, xsl).getDocumentElement(), 1));
		// A compiled stylesheet gives the same result as the raw stylesheet document.
		assertEquals("<out>t &amp; u</out>", publish(x, xs.process(d, xs.compile(xsl)).getDocumentElement(), 1));

		com.prinenex.resource.XMLResource px = com.prinenex.resource.ResourceFactory.getXMLResource();
		// The other resource factory's one-argument stream parse drops whitespace, since its
		// output equals compact.
		assertEquals(compact, publish(px, px.parseXML(new ByteArrayInputStream(XML.getBytes("UTF-8"))).getDocumentElement(), 1));
		assertNotNull(com.prinenex.resource.ResourceFactory.getXSLResource().process(d, xsl));
	}

	// pretty printing adds no whitespace inside an element that holds text, mixed content included
	@Test
	public void prettyKeepsTextContent() throws Exception {
		XMLResource x = ResourceFactory.getXMLResource();
		String mixed = "<r><m>a<i/>b<![CDATA[<c>]]></m><k><j/><!--n--></k></r>";
		// m holds text, so it stays on one line as written; k holds only an element and a comment,
		// so both are indented.
		assertEquals("<r>\n  <m>a<i/>b<![CDATA[<c>]]></m>\n  <k>\n    <j/>\n    <!--n-->\n  </k>\n</r>",
				publish(x, x.parseXML(new StringReader(mixed)).getDocumentElement(), 0));
		Document d = x.parseXML(new ByteArrayInputStream("<r> <a/> </r>".getBytes()), false);
		// When whitespace text is already present, mode 0 adds no indentation of its own;
		// publishing an element rather than the Document writes no declaration.
		assertEquals("<r> <a/> </r>", publish(x, d.getDocumentElement(), 0));
	}

	// a cut-out element declares the prefixes that its left-out ancestors declared, once per scope
	@Test
	public void publishDeclaresPrefixOfLeftOutAncestor() throws Exception {
		XMLResource x = ResourceFactory.getXMLResource();
		Document d = x.parseXML(new StringReader("<doc xmlns:x=\"urn:x\"><b><x:c x:at=\"1\">g<x:e/></x:c></b></doc>"));
		// b does not use x, so it gets no declaration; x:c, the first element that uses the
		// prefix, declares it once, and x:e inside it does not repeat it.
		assertEquals("<b><x:c xmlns:x=\"urn:x\" x:at=\"1\">g<x:e/></x:c></b>", publish(x, d.getDocumentElement().getFirstChild(), 1));
	}

	// two binary bodies back to back, as on a kept-alive connection: no stray end-marker byte
	@Test
	public void serializedBodiesFollowEachOther() throws Exception {
		XMLResource x = ResourceFactory.getXMLResource();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bo);
		x.serialize(x.parseXML(new StringReader("<a>1</a>")), out);
		x.serialize(x.parseXML(new StringReader("<b>2</b>")), out);
		// Three bodies go into one stream: two from the resource and one written directly in the
		// V2 format.
		new DOMSerializationV2().serialize(x.parseXML(new StringReader("<c>3</c>")), (DataOutput) out);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bo.toByteArray()));
		assertEquals("<a>1</a>", publish(x, ((Document) x.deSerialize(in)).getDocumentElement(), 1));
		assertEquals("<b>2</b>", publish(x, ((Document) x.deSerialize(in)).getDocumentElement(), 1));
		// The V2 body begins with the int 2, which the caller reads before handing the stream to
		// V2 deSerialize.
		assertEquals(2, in.readInt());
		assertEquals("<c>3</c>", publish(x, ((Document) new DOMSerializationV2().deSerialize((DataInput) in)).getDocumentElement(), 1));
		// -1 shows that every written byte was consumed, with none left over between bodies.
		assertEquals(-1, in.read());
	}

	// bursts written while the ring buffer has wrapped must not overwrite bytes not yet read
	@Test
	public void pollingStreamWrapKeepsUnreadBytes() throws Exception {
		// Each fetchData writes a burst of 60 bytes from a counter taken mod 251, so every byte
		// read can be checked against its position.
		PollingInputStream p = new PollingInputStream() {
			int pos = 0;
			int fetchData() throws IOException {
				for (int i = 0; i < 60; i++)
					write(pos++ % 251);
				return 1;
			}
		};
		DataInputStream in = new DataInputStream(p);
		// Five reads of 2013 bytes take 10065 bytes, or 168 bursts of 60, and expect carries on
		// across reads so the sequence is checked end to end.
		byte[] b = new byte[2013];
		for (int c = 0, expect = 0; c < 5; c++) {
			in.readFully(b);
			for (int j = 0; j < b.length; j++)
				assertEquals(expect++ % 251, b[j] & 0xff);
		}
	}

	// one write of more than twice the buffer's size keeps every byte
	@Test
	public void pollingStreamTakesLargeWrite() throws Exception {
		PollingInputStream p = new PollingInputStream() {
			int fetchData() throws IOException {
				// A single write of 9000 bytes counting mod 251, after which fetchData returns -1.
				byte[] b = new byte[9000];
				for (int i = 0; i < b.length; i++)
					b[i] = (byte) (i % 251);
				write(b);
				return -1;
			}
		};
		byte[] b = new byte[9000];
		new DataInputStream(p).readFully(b);
		for (int j = 0; j < b.length; j++)
			assertEquals(j % 251, b[j] & 0xff);
	}

	// the streamed form of a document keeps the children around its root; a doctype survives
	@Test
	public void streamedDocumentKeepsTopLevelChildren() throws Exception {
		XMLResource x = ResourceFactory.getXMLResource();
		// A comment and a processing instruction before the root and a comment after it must all
		// survive.
		String doc = "<!--c--><?p d?><r>t</r><!--e-->";
		Document d = x.parseXML(new StringReader(doc));
		Document back = (Document) x.deSerialize(new DataInputStream(new DOMSerialization().getSerializationStream(d)));
		// The declaration and the newlines that publishing adds are stripped before the
		// comparison.
		assertEquals(doc, publish(x, back, 1).replaceFirst("<\\?xml[^>]*>\\s*", "").replace("\n", ""));
		DataInputStream in = new DataInputStream(new DOMSerializationV2().getSerializationStream(d));
		// As with the V2 body above, the stream begins with the int 2.
		assertEquals(2, in.readInt());
		back = (Document) new DOMSerializationV2().deSerialize((DataInput) in);
		assertEquals(doc, publish(x, back, 1).replaceFirst("<\\?xml[^>]*>\\s*", "").replace("\n", ""));

		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// A doctype is kept across a serialize and deSerialize round trip.
		x.serialize(x.parseXML(new StringReader("<!DOCTYPE r><r>t</r>")), new DataOutputStream(bo));
		back = (Document) x.deSerialize(new DataInputStream(new ByteArrayInputStream(bo.toByteArray())));
		assertEquals("r", back.getDoctype().getName());
		assertEquals("<r>t</r>", publish(x, back.getDocumentElement(), 1));
	}

	// one serializer instance used twice writes a stream that reads back like the first
	@Test
	public void serializerUsedTwice() throws Exception {
		XMLResource x = ResourceFactory.getXMLResource();
		Element e = x.parseXML(new StringReader("<a>1</a>")).getDocumentElement();
		DOMSerializationV3 s3 = new DOMSerializationV3();
		DOMSerializationV2 s2 = new DOMSerializationV2();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		s3.serialize(e, bo);
		s2.serialize(e, bo);
		// reset throws away the first round, so only the second use of each instance is read back.
		bo.reset();
		s3.serialize(e, bo);
		s2.serialize(e, bo);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bo.toByteArray()));
		// The resource's deSerialize reads the V3 body; the V2 body follows it with its leading 2.
		assertEquals("1", DOMOperations.getInstance().stringValueOfNode(x.deSerialize(in)));
		assertEquals(2, in.readInt());
		assertEquals("1", DOMOperations.getInstance().stringValueOfNode(s2.deSerialize((DataInput) in)));
	}

	// an element in no namespace grafted under a default namespace undeclares it, under a document it declares nothing
	@Test
	public void graftUndeclaresDefaultNamespace() throws Exception {
		XMLResource x = ResourceFactory.getXMLResource();
		DOMOperations ops = DOMOperations.getInstance();
		Document d = x.parseXML(new StringReader("<r xmlns=\"urn:d\"/>"));
		Element e = x.parseXML(new StringReader("<e><f/></e>")).getDocumentElement();
		// e has no namespace but is placed under a default-namespace root, so it must publish
		// xmlns="" while f inherits that undeclaration.
		ops.graft(d.getDocumentElement(), e);
		assertEquals("<r xmlns=\"urn:d\"><e xmlns=\"\"><f/></e></r>", publish(x, d.getDocumentElement(), 1));
		Document empty = x.createDocument();
		// Under an empty document, e becomes the root and needs no namespace declaration.
		ops.graft(empty, e);
		assertEquals("<e><f/></e>", publish(x, empty.getDocumentElement(), 1));
	}

	// the ring-buffer stream's own self-test reports no problem
	@Test
	public void pollingStreamSelfTest() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// Redirects System.out to capture what the self-test prints; the finally block restores it
		// even if main throws.
		System.setOut(new PrintStream(bo));
		try {
			PollingInputStream.main(new String[] { "100", "37" });
			PollingInputStream.main(new String[] { "-1", "300" });
		} finally {
			System.setOut(old);
		}
		assertEquals("", bo.toString());
	}
}
