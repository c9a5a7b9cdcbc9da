/*
 * Tests the XPath package through XPathAPI's static helpers and through XPathFactoryImpl
 * expressions bound to a BindingContext. Expressions run over one document whose default namespace
 * is XKMS and whose signature elements use the d prefix. The xkms and dsig prefixes in the
 * expressions are bound by a separate element from scope(), so names resolve by namespace URI, not
 * by the document's own prefixes.
 */
package com.prinenex.xpath;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathAPITest {
    static final String XKMS = "http://www.xkms.org/schema/xkms-2001-01-20";
    static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Without namespace awareness getLocalName and the namespace-based lookups would not work
        // on the parsed tree.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    /** The prefixes are bound in a document of their own, as the XKMS client does. */
    static Element scope() throws Exception {
        Element e = parse("<x/>").getDocumentElement();
        e.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xkms", XKMS);
        e.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dsig", DSIG);
        return e;
    }

    static final String DOC = "<r xmlns='" + XKMS + "' xmlns:d='" + DSIG + "'>"
        + "<Result>Success</Result><Answer><KeyBinding Id='1'>k1</KeyBinding><KeyBinding Id='2'> a  b </KeyBinding></Answer>"
        + "<d:Signature><d:KeyInfo>ki</d:KeyInfo></d:Signature><d:Signature/></r>";

    @Test
    public void testTreeForms() throws Exception {
        Document doc = parse(DOC);
        Element r = doc.getDocumentElement(), ns = scope();

        assertEquals("KeyInfo", XPathAPI.evaluateToNode("//dsig:KeyInfo", doc, ns).getLocalName());
        assertEquals("Result", XPathAPI.evaluateToNode(".//xkms:Result", r, ns).getLocalName());
        assertEquals("Success", XPathAPI.evaluateToString("xkms:Result/text()", r, ns));
        NodeList kb = (NodeList) XPathAPI.evaluate("xkms:Answer/xkms:KeyBinding", r, ns);
        assertEquals(2, kb.getLength());
        assertEquals("k1", kb.item(0).getTextContent());
        // An absolute path ignores its context node, here the second KeyBinding.
        assertEquals("ki", XPathAPI.evaluateToString("/xkms:r/dsig:Signature/dsig:KeyInfo", kb.item(1), ns));
        Node sig = XPathAPI.evaluateToNode("//*[local-name()='Signature'][1]", doc, ns);
        assertSame(r.getElementsByTagNameNS(DSIG, "Signature").item(0), sig);
        // everything outside the signatures: document, r, 2 namespace attributes, Result and its
        // text, Answer, 2 KeyBindings with an attribute and a text each
        NodeList rest = (NodeList) XPathAPI.evaluate(
            "(//. | //@* | //namespace::*)[not(ancestor-or-self::dsig:Signature)]", doc, ns);
        assertEquals(13, rest.getLength());
        assertNull(XPathAPI.evaluateToString(".//xkms:Missing", r, ns));
        // No Result element is in the signature namespace, so the lookup yields null rather than
        // throwing.
        assertNull(XPathAPI.evaluateToNode("dsig:Result", r, ns));
    }

    @Test
    public void testPredicatesAxesUnion() throws Exception {
        Element r = parse(DOC).getDocumentElement(), ns = scope();

        assertEquals("2", XPathAPI.evaluateToString("xkms:Answer/xkms:KeyBinding[2]/@Id", r, ns));
        // The Id attribute's string is compared as a number against 1.
        assertEquals("k1", XPathAPI.evaluateToString("xkms:Answer/*[@Id = 1]", r, ns));
        // With two KeyBindings last() is 2, so [last() - 1] selects the first, k1.
        assertEquals("k1", XPathAPI.evaluateToString("(//xkms:KeyBinding)[last() - 1]", r, ns));
        assertEquals(3, ((NodeList) XPathAPI.evaluate("xkms:Result | //xkms:KeyBinding", r, ns)).getLength());
        // The nearest ancestor of KeyInfo is the first Signature, and its nearest preceding
        // sibling is Answer.
        assertEquals("Answer", XPathAPI.evaluateToNode("//dsig:KeyInfo/ancestor::*[1]/preceding-sibling::*[1]", r, ns).getLocalName());
        // on a reverse axis position 1 is the nearest node
        assertEquals("Result", XPathAPI.evaluateToNode("dsig:Signature[1]/preceding::*[last()]", r, ns).getLocalName());
        assertEquals(Boolean.TRUE, XPathAPI.evaluate("count(//dsig:Signature) = 2 and not(//xkms:Missing)", r, ns));
    }

    @Test
    public void testCoreFunctions() throws Exception {
        Element r = parse(DOC).getDocumentElement(), ns = scope();
        // Worked values: Ids 1 and 2 sum to 3, floor(-1.5) is -2, ceiling(1.2) is 2 and round(2.5)
        // is 3, giving 6. The substring start 1.5 rounds to 2 and the length 2.6 to 3, giving 234.
        // 7 - 2 - 1 is 4 and 10 mod 4 * 2 is 4, giving 8. translate drops '-' because it has no
        // counterpart. count(id('x')) is 0, and position() and last() are each 1.
        String[][] cases = {
            {"concat(local-name(*[1]), '-', namespace-uri(*[1]) = '', '-', name(//dsig:KeyInfo))", "Result-false-d:KeyInfo"},
            {"normalize-space(//xkms:KeyBinding[2])", "a b"},
            {"string-length(substring-before('1999/04/01', '/'))", "4"},
            {"substring-after('1999/04/01', '/')", "04/01"},
            {"substring('12345', 1.5, 2.6)", "234"},
            {"substring('12345', 0 div 0, 3)", ""},
            {"translate('--aaa--', 'abc-', 'ABC')", "AAA"},
            {"sum(//@Id) + floor(-1.5) + ceiling(1.2) + round(2.5)", "6"},
            {"1 div 8 - -1", "1.125"},
            {"7 - 2 - 1 + 10 mod 4 * 2", "8"},
            {"number(' 12 ') + number('1x')", "NaN"},
            {"boolean(//xkms:Missing) or starts-with(string(), 'Success') and contains('abc', 'bc')", "true"},
            {"count(id('x')) + position() + last()", "2"},
            {"lang('en') = false()", "true"},
        };
        for (int i = 0; i < cases.length; i++) {
            assertEquals(cases[i][0], cases[i][1], XPathAPI.evaluateToString(cases[i][0], r, ns));
        }
    }

    @Test
    public void testErrors() throws Exception {
        Element r = parse(DOC).getDocumentElement();
        String[] bad = {"xkms:Result[", "foo::bar", "1 +", "//", ""};
        for (int i = 0; i < bad.length; i++) {
            try {
                // Each string fails to parse, which getExpression reports as XPathException.
                new XPathFactoryImpl().getExpression(bad[i]);
                fail(bad[i]);
            } catch (XPathException e) {
            }
        }
        try {
            // Through XPathAPI a bad expression comes out as a RuntimeException instead.
            XPathAPI.evaluate("a b", r, r);
            fail();
        } catch (RuntimeException e) {
        }
    }

    /** CDATA is text to text(); the roots of two documents are two nodes of a node set. */
    @Test
    public void testCdataTextAndTwoDocuments() throws Exception {
        Document doc = parse("<t><![CDATA[a<b]]></t>"), other = parse("<t/>");
        assertEquals("a<b", XPathAPI.evaluateToString("t/text()", doc, doc));
        com.prinenex.xpath.util.NodeSet roots = new com.prinenex.xpath.util.NodeSet();
        roots.add(doc);
        roots.add(other);
        // Two document nodes are distinct members, so the set holds 2.
        assertEquals(2, roots.getLength());
    }

    /** Bound with a BindingContext of the caller's own, as XPathTransform does. */
    @Test
    public void testFactoryBound() throws Exception {
        final Element r = parse(DOC).getDocumentElement();
        final BindingContext def = new XPathFactoryImpl().getDefaultBindingContext();
        Map m = new HashMap();
        m.put("s", DSIG);
        BindingContext bc = new SimpleBindingContext(m, def) {
            public Object getVariable(String uri, String name) {
                return "v-" + name;
            }
            public Function getFunction(String uri, String name) {
                if (name.equals("here")) {
                    return new Function() {
                        public Object evaluate(Context context, List args) {
                            return new com.prinenex.xpath.util.NodeSet(r.getChildNodes());
                        }
                    };
                }
                return super.getFunction(uri, name);
            }
        };
        // Elements and texts outside the signatures: r, Result, Answer and two KeyBindings plus
        // their three texts, 8 in all; attributes and the document node fail the last predicate.
        Expression expr = new XPathFactoryImpl().getExpression("(//. | //@*)[not(ancestor-or-self::s:Signature)][self::* or self::text()]");
        NodeList nl = (NodeList) expr.bind(bc).evaluate(r, 1, 1);
        assertEquals(8, nl.getLength());
        // here() returns r's four children, Result, Answer and two Signatures, and the overridden
        // getVariable gives $x the value "v-x".
        assertEquals(Boolean.TRUE, new XPathFactoryImpl().getExpression("count(here()) = 4 and $x = 'v-x'").bind(bc).evaluate(r, 1, 1));
    }
}
