/*
 * Writes debug output to standard error and searches for dsig-namespace elements. The dump
 * overloads print a label, the value's toString and its serialized XML, and they report
 * serialization errors instead of throwing. findNode and findNodeList build a throwaway element
 * that binds the dsig prefix and use it as the XPath namespace context.
 */
package com.fentelor.xmlsig.util;

import com.prinenex.xpath.XPathAPI;
import com.fentelor.digsig.encode.EncodingHelper;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Helper {
	private static boolean DEBUG = false;

	public static void showHere() {
		System.err.println(">---showhere--------------------------");
		// Throwing and catching an exception here prints the current call stack without stopping
		// the caller.
		try {
			throw new Exception();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.err.println("<---showhere--------------------------");
	}

	public static void dump(String s, Element elt) {
		dump(null, s, elt);
	}

	public static void dump(Object thiz, String s, Element elt) {
		System.err.println(">-" + thiz + "--" + s + "---");
		System.err.println("Element=[" + elt + "]");
		XMLResource xmlRes = ResourceFactory.getXMLResource();
		// Publishing errors are printed rather than thrown, so a dump never interrupts the caller.
		try  {
			xmlRes.publish(elt, System.err, 1);
		} catch (Exception e) {
			System.err.println(e);
		}
		System.err.println("<-----------------------------");
	}

	public static void dump(String s, Node elt) {
		dump(null, s, elt);
	}

	public static void dump(Object thiz, String s, Node elt) {
		System.err.println(">-" + thiz + "--" + s + "---");
		System.err.println("Node=[" + elt + "]");
		XMLResource xmlRes = ResourceFactory.getXMLResource();
		try  {
			xmlRes.publish(elt, System.err, 1);
		} catch (Exception e) {
			System.err.println(e);
		}
		System.err.println("<-----------------------------");
	}

	public static void dump(String s, byte[] buf) {
		dump(null, s, buf);
	}

	public static void dump(Object thiz, String s, byte[] buf) {
		System.err.println(">-" + thiz + "--" + s + "---");
		try {
			// The bytes are printed as encoded by EncodingHelper rather than raw.
			System.err.println(EncodingHelper.encode(buf, 1));
		} catch (Exception e) {
			System.out.println(e);
		}
		System.err.println("<-----------------------------");
	}

	public static Node findNode(Node root, String eltName) {
		if (DEBUG) {
			System.err.println(">>fn-----------------------------");
			dump("Search for " + eltName, (Element) root);
		}
		com.fentelor.digsig.util.DOMHelper ops = com.fentelor.digsig.util.DOMHelper.getInstance();
		// The throwaway element lives in its own new document and serves only to resolve the dsig
		// prefix.
		Element xctxNode = ResourceFactory.getXMLResource().createDocument().
			createElementNS(null,"foo");
		ops.setNamespace(xctxNode,"dsig","http://www.w3.org/2000/09/xmldsig#");
		// The leading // searches the whole document that owns root, not only root's subtree. For
		// example, eltName Reference gives //dsig:Reference.
		Node ans = XPathAPI.evaluateToNode
			("//dsig:"+eltName,root,xctxNode);
		if (DEBUG) {
			System.err.println("Result: " + ans);
			System.err.println("<<-----------------------------");
		}
		return ans;
	}

	public static NodeList findNodeList(Node root, String eltName) {
		if (DEBUG) {
			System.err.println(">>fnl-----------------------------");
			dump("Search for " + eltName, (Element) root);
		}
		com.fentelor.digsig.util.DOMHelper ops = com.fentelor.digsig.util.DOMHelper.getInstance();
		Element xctxNode = ResourceFactory.getXMLResource().createDocument().
			createElementNS(null,"foo");
		ops.setNamespace(xctxNode,"dsig","http://www.w3.org/2000/09/xmldsig#");
		// Unlike findNode, the leading dot limits matches to descendants of root, excluding root
		// itself.
		NodeList ans = (NodeList) XPathAPI.evaluate
			(".//dsig:" + eltName,root,xctxNode);
		if (DEBUG) {
			System.err.println("Result: " + ans);
			System.err.println("<<-----------------------------");
		}
		return ans;
	}
}
