package com.fentelor.resource;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Notation;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * Class that serializes and deserializes DOMs for efficient XML
 * storage.  The basic format of the stream is as follows: each
 * record has a short type field, a int index, a int parent index, a
 * string name, and then a string value; depending on the type,
 * further elements may be appended to the stream: for a PI, data and
 * target are added; for a notation, public and system IDs are added;
 * for an element, the value is ignored. Strings are stored
 * as byte types: -1 signifies a null string; 0 signifies an empty
 * string; 1 signifies that following it is a UTF string to be read.
 */
public class DOMSerializationV1 {
	public static final int VERSION = 1;
	/**
	 * Next record index to hand out. It is reset at the start of each serialize, so the top node
	 * always gets index 0 and the document record that goes with it.
	 */
	int nextidx = 0;
	/**
	 * Maps a stream index to the node built for it. It is cleared at the start of each
	 * deSerialize, so one instance must not read two streams at once.
	 */
	private final Hashtable nodeIndex = new Hashtable();

	/**
	 * Serialize into the output stream.
	 */
	public void serialize(Node top, OutputStream s) throws IOException {
		serialize(top, (DataOutput) new DataOutputStream(s));
	}

	/**
	 * Serialize into the given data output.
 	 */
	public void serialize(Node top, DataOutput s) throws IOException {
		nextidx = 0;
		// deSerialize does not read this version int, so the caller must consume it first. Left in
		// place, its leading short 0 fails the document check.
		s.writeInt(VERSION);
		// Records come out in preorder, attributes before children. For element a with attribute x
		// and child b: fake document 0 (parent -1), a 1 (parent 0), x 2 (parent 1), b 3 (parent
		// 1).
		serializeNode(-1, top, s);
		// Terminating record.
		s.writeShort(-1);
	}

	/**
	 * Read in a node from the given input stream (which will be at
	 * least a document with at least one kid).
	 */
	public Node deSerialize(InputStream in) throws IOException {
		return deSerialize((DataInput) new DataInputStream(in));
	}

	/**
	 *  Read in a node from the given data input (which will be at
	 * least a document with at least one kid).
	 */
	public Node deSerialize(DataInput in) throws IOException {
		Vector nodes = new Vector();
		nodeIndex.clear();

		// Now, read in nodes and link up into tree as we go.

		while (deSerializeNode(in, nodes) >= 0) {
		}

		// An empty stream leaves nodes empty, so this throws ArrayIndexOutOfBoundsException rather
		// than IOException.
		if(((Document)nodes.elementAt(0)).getNodeName().equals("fake")) {
			return (Node)nodes.elementAt(1);
		}

		return (Document) nodes.elementAt(0);
	}

	private short deSerializeNode(DataInput in, Vector nodes) throws IOException {
		Document d = null;
		short type;
		int idx, pidx;
		String name, value;

		try {
			// EOF ends the stream the same way a terminating record does.
			type = in.readShort();
		} catch (EOFException e) {
			return -1;
		}

		if (type < 0)
			return type;

		idx = in.readInt();
		pidx = in.readInt();
		// Name and value are read for every type, even where they are ignored, so later records
		// stay aligned.
		name = readString(in);
		value = readString(in);

		if(idx == 0 && type != Node.DOCUMENT_NODE)
			throw new IOException("Stream must begin with document element");

		// Every node after the first is created by the document read first.
		if(nodes.size() > 0)
			d = (Document) nodes.elementAt(0);
		else if(type != Node.DOCUMENT_NODE)
			throw new IOException("Stream must begin with document element");

		switch(type) {
		case Node.ELEMENT_NODE: {
			Element e = d.createElement(name);
			store(nodes, e, idx);
			parentAt(pidx).appendChild(e);
			break;
		}
		case Node.ATTRIBUTE_NODE: {
			Attr a = d.createAttribute(name);
			a.setValue(value);
			store(nodes, a, idx);
			Node parent = parentAt(pidx);
			if (parent instanceof Element)
				((Element) parent).setAttributeNode(a);
			else
				parent.appendChild(a);
			break;
		}
		case Node.TEXT_NODE: {
			Text t = d.createTextNode(value);
			store(nodes, t, idx);
			Node parent = parentAt(pidx);
			// Text under a non-element parent is stored but left detached. This matches the
			// writer, which never emits such text.
			if (parent instanceof Element)
				parent.appendChild(t);
			break;
		}

		case Node.CDATA_SECTION_NODE: {
			CDATASection t = d.createCDATASection(value);
			store(nodes, t, idx);
			parentAt(pidx).appendChild(t);
			break;
		}

		case Node.ENTITY_REFERENCE_NODE: {
			EntityReference r = d.createEntityReference(name);
			store(nodes, r, idx);
			parentAt(pidx).appendChild(r);
			break;
		}

		case Node.ENTITY_NODE:
			throw new IOException ("Document Entities currently unsupported in serialized DOMs");

		case Node.PROCESSING_INSTRUCTION_NODE: {
			// Data precedes target in the stream, the reverse of createProcessingInstruction's
			// argument order.
			String data = readString(in);
			ProcessingInstruction pi = d.createProcessingInstruction(readString(in), data);
			store(nodes, pi, idx);
			parentAt(pidx).appendChild(pi);
			break;
		}

		case Node.COMMENT_NODE: {
			Comment c = d.createComment(value);
			store(nodes, c, idx);
			parentAt(pidx).appendChild(c);
			break;
		}

		case Node.DOCUMENT_NODE:
			// The name and value of the document record are ignored.
			store(nodes, ResourceFactory.getXMLResource().createDocument(), idx);
			break;

		case Node.DOCUMENT_TYPE_NODE:
			throw new IOException ("Document Type currently unsupported in serialized DOMs");

		case Node.DOCUMENT_FRAGMENT_NODE:
			throw new IOException ("Document Fragment in deserialized DOM ??? ");

		// Notation records are rejected before their two extra strings are read.
		case Node.NOTATION_NODE:
			throw new IOException ("Notations currently unsupported in serialized DOMs");
		}
		return 0;
	}

	/**
	 * Serializes node together with its attributes and children,
	 * under the given parent index. A non-document top node is
	 * wrapped in a "fake" document record.
	 */
	private void serializeNode(int parentidx, Node node, DataOutput out) throws IOException {
		int idx = nextidx++;
		NamedNodeMap nl;
		short type = node.getNodeType();

		if(idx == 0 && type != Node.DOCUMENT_NODE) {
			out.writeShort(Node.DOCUMENT_NODE);
			out.writeInt(idx);
			out.writeInt(parentidx);
			parentidx = idx;
			writeString("fake", out);
			writeString(null, out);
			idx = nextidx++;
		}

		serializeSingleNode(idx, parentidx, node, out);

		if ((nl = node.getAttributes()) != null) {
			int len = nl.getLength();
			for (int i = 0; i < len; i++) {
				serializeNode(idx, nl.item(i), out);
			}
		}

		for (Node child = node.getFirstChild(); child != null;
		     child = child.getNextSibling()) {
			serializeNode(idx, child, out);
		}
	}

	private void serializeSingleNode(int idx, int parentidx, Node node,
									 DataOutput out)
		throws IOException {
		short type = node.getNodeType();
		String s;

		// Text outside an element is skipped.
		if (type == Node.TEXT_NODE &&
			node.getParentNode().getNodeType() != Node.ELEMENT_NODE)
			return;

		out.writeShort(type);
		out.writeInt(idx);
		out.writeInt(parentidx);
		// Node name.
		s = node.getNodeName();
		writeString(s, out);

		// Node value.
		s = node.getNodeValue();
		writeString(s, out);

		switch(type) {
		case Node.PROCESSING_INSTRUCTION_NODE:
			writeString(((ProcessingInstruction)node).getData(), out);
			writeString(((ProcessingInstruction)node).getTarget(), out);
			break;
		case Node.NOTATION_NODE:
			writeString(((Notation)node).getPublicId(), out);
			writeString(((Notation)node).getSystemId(), out);
			break;
		}
	}

	private boolean whitespace(String n) {
		if (n.trim().length() == 0)
			return true;
		return false;
	}

	public InputStream getSerializationStream(Node w) throws IOException {
		// Always throws. This version has no pull-style stream.
		throw new IOException("Unsupported Version");
	}

	private void writeString(String s, DataOutput out) throws IOException {
		if (s == null)
			out.writeByte(-1);
		else if (s.length() == 0)
			out.writeByte(0);
		else {
			out.writeByte(1);
			// writeUTF throws UTFDataFormatException for strings over 65535 encoded bytes.
			out.writeUTF(s);
		}
	}

	private void store(Vector nodes, Node n, int idx) {
		nodes.addElement(n);
		// A duplicate index overwrites the map entry, while nodes keeps both.
		nodeIndex.put(new Integer(idx), n);
	}

	/**
	 * A parent must arrive before its children, which the writer's preorder guarantees.
	 */
	private Node parentAt(int pidx) throws IOException {
		Node parent = (Node) nodeIndex.get(new Integer(pidx));
		if (parent == null)
			throw new IOException("Invalid parent index " + pidx);
		return parent;
	}

	private String readString(DataInput in) throws IOException {
		int sz = in.readByte();
		if (sz < 0)
			return null;
		else if (sz == 0)
			return "";
		else
			return in.readUTF();
	}
}
