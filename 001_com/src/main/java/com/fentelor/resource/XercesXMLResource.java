package com.fentelor.resource;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.EmptyStackException;
import java.util.Hashtable;
import java.util.Stack;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

public class XercesXMLResource implements XMLResource {
    
    /**
     * Pool of idle parsers. A parser is popped for one parse and pushed back in a finally block,
     * so no two parses share one parser at a time.
     */
    Stack parsers = new Stack();
    
    public XercesXMLResource() {
        DOMParser parser = new DOMParser();
    }
    
    /**
     * Reuses a pooled parser or builds a new one when the pool is empty. Features are set only at
     * creation, and pooled parsers keep them.
     */
    private DOMParser getParser() {
        DOMParser parser = null;
        
        try {
            parser = (DOMParser) parsers.pop();
        } catch (EmptyStackException e) {            
            parser = new DOMParser();
            
            try {
                // A failure here is only printed; the parser is still returned and used.
                parser.setFeature("http://apache.org/xml/features/allow-java-encodings", true);
            } catch (SAXException e1) {
                e1.printStackTrace();
            }
            
            // Do not resolve external entities
            try {
                // If the first feature throws, the second is not attempted and the parser keeps
                // its default for it.
                parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e1) {
                // feature not supported by this parser
            }
        }
        
        return parser;
    }
    
    /**
     * Makes the parser available to the next caller of getParser.
     */
    private synchronized void releaseParser(DOMParser parser) {
        parsers.push(parser);
    }
    
    /**
	 * Creates a DOM document
	 * 
	 * @return the DOM document
	 */
	public Document createDocument() {
		return new DocumentImpl();
	}

	/**
	 * Clones a node and imports it into a given document
	 * 
	 * @param doc
	 *            the document to adopt this node
	 * @param node
	 *            the node to clone
	 * @return The new node
	 */
	public Node cloneWithOwner(Document doc, Node node, boolean deep) {
		return doc.importNode(node, deep);
	}

	/**
	 * Parses and XML input stream
	 * 
	 * @param is
	 *            the input stream
	 * @return the XML DOM document
	 */
	public Document parseXML(InputStream is) throws IOException {
		return parseXML(is, true);
	}

    /**
     * With fix set, whitespace-only text is stripped from the tree. Only the message of a
     * SAXException survives in the IOException.
     */
    public Document parseXML(InputStream is, boolean fix) throws IOException {
        DOMParser parser = null;
        try {
            parser = getParser();
            parser.parse(new InputSource(is));
            
            Document doc = parser.getDocument();
            
            if (fix) {
                // Merges adjacent text nodes first, so the whitespace test sees a whole run: "  "
                // followed by "a" becomes "  a" and is kept, not stripped as a separate blank
                // node.
                doc.getDocumentElement().normalize();
                fix(doc);
            }
            
            return doc;
        } catch (SAXException e) {
            throw new IOException(e.getMessage());
        
        } finally {
            // Null only when getParser itself threw. Otherwise the parser goes back to the pool
            // whether parsing succeeded or failed.
            if (parser != null) {
                releaseParser(parser);
            }
        }
    }

	/**
	 * Parses and XML input Reader
	 * 
	 * @param reader
	 *            the reader
	 * @return the XML DOM document
	 */
	public Document parseXML(Reader reader) throws IOException {
	    return parseXML(reader, true);
	}

	/**
	 * Parses and XML input Reader
	 * 
	 * @param reader
	 *            the reader
	 * @return the XML DOM document
	 */
	public Document parseXML(Reader reader, boolean fix) throws IOException {
		DOMParser parser = null;
		
		try {
			parser = getParser();
			parser.parse(new InputSource(reader));
			
			Document doc = parser.getDocument();
			
			if (fix) {
			    doc.getDocumentElement().normalize();
			    fix(doc);
			}
			
			return doc;
		} catch (SAXException e) {
			throw new IOException(e.getMessage());
		
		} finally {
		    if (parser != null) {
		        releaseParser(parser);
		    }
		}
	}	

	/**
	 * Recursively removes text nodes that are empty or whitespace-only after trim. CDATA sections
	 * and comments are other node types and are left alone.
	 */
	private void fix(Node node) {
        if (node.getNodeType() == Node.TEXT_NODE) {
            if (node.getNodeValue().trim().length() == 0) {
                node.getParentNode().removeChild(node);
            }
        } else {
            NodeList nodes = node.getChildNodes();

            if (nodes != null) {
                int len = nodes.getLength();

                // Walks backwards because the child list is live. Removing child i shifts only
                // later indexes, which are already visited. For children [blank, element, blank],
                // it visits 2, 1, 0 and skips none.
                for (int i = len - 1; i >= 0; i--) {
                    fix(nodes.item(i));
                }
            }
        }
    }

    /**
	 * Returns a SAX parser associated with this resource
	 * 
	 * @return the SAX parser
	 */
	public Parser getSAXParser() throws IOException {
		// Not implemented
		return null;
	}

	/**
	 * Publishes a DOM document to a given output stream
	 * 
	 * @param doc
	 *            the DOM document
	 * @param os
	 *            the output stream
	 */
	public void publish(Document doc, OutputStream os) throws IOException {
	    // These overloads always pretty print XML, like mode 0.
	    GenericDOMWriter dw = new GenericDOMWriter(os, true);
		dw.print(doc);
	}

	/**
	 * Publishes a DOM document to a given writer
	 * 
	 * @param doc
	 *            the DOM document
	 * @param wr
	 *            the writer
	 * @exception IOException
	 *                when there is any underlying I/O error
	 */
	public void publish(Document doc, Writer wr) throws IOException {
		GenericDOMWriter dw = new GenericDOMWriter(wr, true);
		dw.print(doc);
	}

	/**
	 * Publishes a DOM node to a given output stream
	 * 
	 * @param node
	 *            the DOM node
	 * @param os
	 *            the output stream
	 */
	public void publish(Node node, OutputStream os) throws IOException {
		GenericDOMWriter dw = new GenericDOMWriter(os, true);
		dw.print(node);
	}

	/**
	 * Publishes a DOM node to a given writer
	 * 
	 * @param node
	 *            the DOM node
	 * @param wr
	 *            the writer
	 * @exception IOException
	 *                when there is any underlying I/O error
	 */
	public void publish(Node node, Writer wr) throws IOException {
		GenericDOMWriter dw = new GenericDOMWriter(wr, true);
		dw.print(node);
	}

	/**
	 * Publishes a DOM document to a given output stream
	 * 
	 * @param doc
	 *            the DOM document
	 * @param os
	 *            the output stream
	 * @param mode
	 *            output mode; 0 and 2 are pretty printed, 2 and 3 are HTML
	 */
	public void publish(Document doc, OutputStream os, int mode)
			throws IOException {
		// Mode 0 gives pretty XML, 1 compact XML, 2 pretty HTML and 3 compact HTML. Any other
		// value, such as 5, gives compact XML.
		boolean pretty = (mode == 0 || mode == 2);
		GenericDOMWriter dw = new GenericDOMWriter(os, pretty);
		if (mode == 2 || mode == 3)
			dw.setHTML(true);
		dw.print(doc);
	}

	/**
	 * Publishes a DOM document to a given writer
	 * 
	 * @param doc
	 *            the DOM document
	 * @param wr
	 *            the writer
	 * @param mode
	 *            output mode; 0 and 2 are pretty printed, 2 and 3 are HTML
	 */
	public void publish(Document doc, Writer wr, int mode) throws IOException {
		// Same mode mapping as the OutputStream overload.
		boolean pretty = (mode == 0 || mode == 2);
		GenericDOMWriter dw = new GenericDOMWriter(wr, pretty);
		if (mode == 2 || mode == 3)
			dw.setHTML(true);
		dw.print(doc);
	}

	/**
	 * Publishes a DOM node to a given output stream
	 * 
	 * @param node
	 *            the DOM node
	 * @param os
	 *            the output stream
	 * @param mode
	 *            output mode; 0 and 2 are pretty printed, 2 and 3 are HTML
	 */
	public void publish(Node node, OutputStream os, int mode)
			throws IOException {
		boolean pretty = (mode == 0 || mode == 2);
		GenericDOMWriter dw = new GenericDOMWriter(os, pretty);
		if (mode == 2 || mode == 3)
			dw.setHTML(true);
		dw.print(node);
	}

	/**
	 * Publishes a DOM node to a given writer
	 * 
	 * @param node
	 *            the DOM node
	 * @param wr
	 *            the writer
	 * @param mode
	 *            output mode; 0 and 2 are pretty printed, 2 and 3 are HTML
	 */
	public void publish(Node node, Writer wr, int mode) throws IOException {
		boolean pretty = (mode == 0 || mode == 2);
		GenericDOMWriter dw = new GenericDOMWriter(wr, pretty);
		if (mode == 2 || mode == 3)
			dw.setHTML(true);
		dw.print(node);
	}

	/**
	 * @see com.fentelor.resource.XMLResource#serialize(org.w3c.dom.Node,
	 *      java.io.OutputStream)
	 */
	public void serialize(Node node, OutputStream os) throws IOException {
		new DOMSerialization().serialize(node, os);
	}

	/**
	 * @see com.fentelor.resource.XMLResource#serialize(org.w3c.dom.Node,
	 *      java.io.DataOutput)
	 */
	public void serialize(Node node, DataOutput dout) throws IOException {
		new DOMSerialization().serialize(node, dout);
	}

	/**
	 * @see com.fentelor.resource.XMLResource#deSerialize(java.io.InputStream)
	 */
	public Node deSerialize(InputStream is) throws IOException {
		return new DOMSerialization().deSerialize(is);
	}

	/**
	 * @see com.fentelor.resource.XMLResource#deSerialize(java.io.DataInput)
	 */
	public Node deSerialize(DataInput din) throws IOException {
		return new DOMSerialization().deSerialize(din);
	}
	
	/**
	 * Returns a serialization stream for DOM node 
	 * 
	 * @param node a DOM node
	 * @return a serialization stream for DOM node
	 * @throws IOException
	 */
	public InputStream getSerializationStream(Node node)
	throws IOException {
		return new DOMSerialization().getSerializationStream(node);
	}

	
	/**
	 * Keys are entity names with the trailing semicolon but no leading ampersand, so "lt;" maps to
	 * "<".
	 */
	static final Hashtable XML_CONTROL_CHARS = new Hashtable();

    static final String[][] XML_CONTROL_CHARS_PAIRS = { { "amp;", "&" },
            { "lt;", "<" }, { "gt;", ">" } };

    static {
        for (int i = 0; i < XML_CONTROL_CHARS_PAIRS.length; i++)
            XML_CONTROL_CHARS.put(XML_CONTROL_CHARS_PAIRS[i][0],
                    XML_CONTROL_CHARS_PAIRS[i][1]);
    }
}
