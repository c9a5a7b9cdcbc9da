/*
 * Command-line check of Canonicalizer2: parses the XML file named by the first argument and picks
 * the node found by the second argument, or the document element. It then canonicalizes that node
 * with comments kept and prints the node, the byte count and the output.
 */
package com.prinenex.canonical;

import com.fentelor.xmlsig.util.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TestCanonicalizer {
	public static void main (String []args) throws Exception{
	FileInputStream fis = new FileInputStream(new File(args[0]));
	Document d = parseXMLDocument(fis);
	fis.close();

	  //.. if the path finds no node, canonicalize the whole document.
	  Node c14n_root = Helper.findNode(d, args[1]);
	  if ( c14n_root == null ) {
		  c14n_root = d.getDocumentElement();
	  }
	System.out.println("Node to be c14n: "+c14n_root);
	Canonicalizer2 canon = new Canonicalizer2();
					  
	Element docElement = d.getDocumentElement();
	System.out.println("In doc: ");
	System.out.println(docElement);
	
	// The cast requires the chosen node to be an Element, and canonicalize copies ancestor
	// namespace declarations onto it, so the parsed tree changes.
	final byte[] c14n= canon.canonicalize((Element)c14n_root, true);
	System.out.println("Length of canon'd code is: "+c14n.length);
	    
	
	System.out.println("canonicalizer --->");
	System.out.println(new String(c14n));
	System.out.println("canonicalizer <---");
	
	}
			
	static Document parseXMLDocument( InputStream input ) throws IOException
	{
	  Document d = null;
	  try
	  {
	    DOMParser parser = new DOMParser();
			   // This Xerces feature lets the parser accept Java encoding names in the XML
			   // declaration.
			   parser.setFeature("http://apache.org/xml/features/allow-java-encodings", true);
	    parser.parse(new InputSource(input));
	    d = parser.getDocument();
	    // Merges adjacent text nodes, so each run of text is walked as one node.
	    d.getDocumentElement().normalize();
	  }
	  catch ( SAXException se )
	  {
	    se.printStackTrace();
	    throw new IOException( se.getMessage() );
	  }
	  return d;
	}

}
