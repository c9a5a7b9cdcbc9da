/*
 * Debug printing and namespace-aware lookup of XML-DSig elements. The dump overloads print a
 * labeled element, node or byte array to standard error, serialized through XMLResource or
 * EncodingHelper. findNode and findNodeList bind the dsig prefix on a scratch element and search
 * below a given node with XPath.
 */
package com.fentelor.digsig.util;

import com.prinenex.xpath.XPathAPI;
import com.fentelor.digsig.encode.EncodingHelper;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/***
* This class contains miscellaneous DigSig utils
*/

public class Helper
{
    /**
     * Compile-time switch; when true, both finders print the search target and the result.
     */
    private static boolean DEBUG = false;

    public static void dump (String txt, Element elem)
    {
	System.err.println (">---" + txt + "--------------------------");
	System.err.println ("Element=[" + elem + "]");
	XMLResource xml = ResourceFactory.getXMLResource();
	// Serialization errors are printed rather than thrown, so a debug dump never interrupts the
	// caller.
	try {
	    xml.publish (elem, System.err, 1);
	} catch (Exception e) {
	    System.err.println (e);
	}
	System.err.println ("<-----------------------------");
    }

    public static void dump (String txt, Node node)
    {
	System.err.println (">---" + txt + "--------------------------");
	System.err.println ("Node=[" + node + "]");
	System.err.println (txt);
	XMLResource xml = ResourceFactory.getXMLResource();
	try {
	    xml.publish (node, System.err, 1);
	} catch (Exception e) {
	    System.err.println (e);
	}
	System.err.println ("<-----------------------------");
    }

    public static void dump (String txt, byte[] data)
    {
	System.err.println (">---" + txt + "--------------------------");
	try {
	    System.err.println (EncodingHelper.encode (data, 1));
	} catch (Exception e) {
	    System.out.println (e);
	}
	System.err.println ("<-----------------------------");
    }

    public static Node findNode (Node elem, String tag) 
    {
	if (DEBUG) {
	    System.err.println (">>fn-----------------------------");
	    dump ("Search for " + tag, (Element) elem);
	}
	DOMHelper dom = DOMHelper.getInstance();
	// The scratch document exists only to hold an element with the dsig namespace declaration,
	// which XPathAPI uses to resolve the prefix in the expression.
	Document doc = ResourceFactory.getXMLResource().createDocument();
	Element namespaceNode = doc.createElementNS (null, "foo");
	dom.setNamespace(namespaceNode, "dsig", "http://www.w3.org/2000/09/xmldsig#");
	// For tag "SignedInfo" the expression is .//dsig:SignedInfo, which matches descendants of elem
	// but not elem itself.
	Node ret =  XPathAPI.evaluateToNode (".//dsig:" + tag, elem, namespaceNode);
	if (DEBUG) {
	    System.err.println ("Result: " + ret);
	    System.err.println ("<<-----------------------------");
	}	    
	return ret;
    }

    public static NodeList findNodeList (Node elem, String tag) 
    {
	if (DEBUG) {
	    System.err.println (">>fnl-----------------------------");
	    dump ("Search for " + tag, (Element) elem);
	}

	DOMHelper dom = DOMHelper.getInstance();
	Document doc = ResourceFactory.getXMLResource().createDocument();
	Element namespaceNode = doc.createElementNS (null, "foo");
	dom.setNamespace(namespaceNode, "dsig", "http://www.w3.org/2000/09/xmldsig#");
	// Same setup as findNode, but it returns every matching descendant; the evaluate result is
	// cast, so it must be a NodeList.
	NodeList ret =  (NodeList) XPathAPI.evaluate (".//dsig:" + tag, elem, namespaceNode);	
	if (DEBUG) {
	    System.err.println ("Result: " + ret);	    
	    System.err.println ("<<-----------------------------");
	}	    
	return ret;
    }

}
