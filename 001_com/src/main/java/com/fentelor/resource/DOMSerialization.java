/*
 * Reads and writes DOM nodes in a versioned binary form. Every write goes through
 * DOMSerializationV3, while reads take a leading int version and dispatch to the V1, V2 or V3
 * reader. Nodes read by V1 or V2 pass through fixNode, which publishes them to characters with the
 * XMLResource from ResourceFactory and parses that text back into a new Document.
 */
package com.fentelor.resource;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DOMSerialization
{
	public DOMSerialization()
	{
	}

	public void serialize(Node n, OutputStream os) throws IOException
	{
	    new DOMSerializationV3().serialize(n, os);
	}

	public void serialize(Node n, DataOutput o) throws IOException
	{
	    new DOMSerializationV3().serialize(n, o);
	}

	public Node deSerialize(InputStream is) throws IOException
	{
		return deSerialize((DataInput) new DataInputStream(is));
	}

	public Node deSerialize(DataInput i) throws IOException
	{
		// The stream must begin with an int version; any value other than 1, 2 or 3 raises
		// IOException before anything more is read.
		int ver = i.readInt();
		switch (ver)
		{
	  case 1:
		return fixNode(new DOMSerializationV1().deSerialize(i));
	  case 2:
		return fixNode(new DOMSerializationV2().deSerialize(i));
	  case 3:
		return new DOMSerializationV3().deSerialize(i);
	  default:
		throw new IOException("Unrecognized DOMSerialization version number " + ver);
		}
	}

	public InputStream getSerializationStream(Node n) throws IOException
	{
	    return new DOMSerializationV3().getSerializationStream(n);
	}

	/**
	 * Written by PublishThread when its publish call throws IOException.
	 */
	IOException otherThreadException = null;
	private static final boolean USE_PIPES = false;

	// nodes read from older serialization versions are rebuilt by publishing and re-parsing them
	private Node fixNode(Node n) throws IOException
	{
		XMLResource xml = ResourceFactory.getXMLResource();
		CharArrayWriter caw = new CharArrayWriter();
		xml.publish(n, caw);
		CharArrayReader car = new CharArrayReader(caw.toCharArray());
		Document d = xml.parseXML(car);

		// Only element and document nodes can be rebuilt; any other node type fails with
		// IOException, after the publish and re-parse have already run.
		switch (n.getNodeType())
		{
	  case Node.ELEMENT_NODE:
		return d.getDocumentElement();
	  case Node.DOCUMENT_NODE:
		return d;
	  default:
		throw new IOException("fixNode: don't know how to fix node type " + n.getNodeType());
		}
	}
}
