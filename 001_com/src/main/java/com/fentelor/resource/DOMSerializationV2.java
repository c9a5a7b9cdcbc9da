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
import java.util.Stack;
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
 * record has a byte type field, a int index, a int parent index,
 * followed by type-dependent strings: the name for an element or
 * entity reference; name and value for an attribute; the value for
 * text, CDATA and comments; data and target for a PI; public and
 * system IDs for a notation. Strings are stored
 * as byte types: -1 signifies a null string; 0 signifies an empty
 * string; 1 signifies that following it is a UTF string to be read.
 */
public class DOMSerializationV2 {
	public static final int VERSION = 2;
	/**
	 * Also drawn on by SerializationInputStream. It is reset at the start of each serialization,
	 * so each one begins with document record 0.
	 */
	int nextidx = 0;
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
		// deSerialize does not read this version int, so the caller must consume it first.
		s.writeInt(VERSION);
		// A non-document top gets a string-less document record 0 (parent -1) and itself takes
		// index 1 under parent 0.
		serializeNode(-1, top, s);
		// Terminating record.
		s.writeByte(-1);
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

		// An empty stream leaves nodes empty, so this throws ArrayIndexOutOfBoundsException.
		if(((Document)nodes.elementAt(0)).getNodeName().equals("fake")) {
			return (Node)nodes.elementAt(1);
		}

		return (Document) nodes.elementAt(0);
	}

	private short deSerializeNode(DataInput in, Vector nodes) throws IOException {
		Document d = null;
		short type;
		int idx, pidx;

		try {
			// The read is one byte wide, like the terminating byte -1 from serialize. EOF also ends
			// the stream, so output with no terminating record is accepted.
			type = (short) in.readByte();
		} catch (EOFException e) {
			return -1;
		}

		if (type < 0)
			return type;

		idx = in.readInt();
		pidx = in.readInt();

		if(idx == 0 && type != Node.DOCUMENT_NODE)
			throw new IOException("Stream must begin with document element");

		if(nodes.size() > 0)
			d = (Document) nodes.elementAt(0);
		else if(type != Node.DOCUMENT_NODE)
			throw new IOException("Stream must begin with document element");

		// Each case must read exactly the strings serializeSingleNode writes for that type, in the
		// same order. An unknown type reads none and builds nothing.
		switch(type) {
		case Node.ELEMENT_NODE: {
			Element e = d.createElement(readString(in));
			store(nodes, e, idx);
			parentAt(pidx).appendChild(e);
			break;
		}
		case Node.ATTRIBUTE_NODE: {
			String name = readString(in);
			String value = readString(in);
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
			Text t = d.createTextNode(readString(in));
			store(nodes, t, idx);
			Node parent = parentAt(pidx);
			// Text under a non-element parent is stored but left detached, as the writer never
			// emits it.
			if (parent instanceof Element)
				parent.appendChild(t);
			break;
		}

		case Node.CDATA_SECTION_NODE: {
			CDATASection t = d.createCDATASection(readString(in));
			store(nodes, t, idx);
			parentAt(pidx).appendChild(t);
			break;
		}

		case Node.ENTITY_REFERENCE_NODE: {
			EntityReference r = d.createEntityReference(readString(in));
			store(nodes, r, idx);
			parentAt(pidx).appendChild(r);
			break;
		}

		case Node.ENTITY_NODE:
			throw new IOException ("Document Entities currently unsupported in serialized DOMs");

		case Node.PROCESSING_INSTRUCTION_NODE: {
			// Data is written before target.
			String data = readString(in);
			ProcessingInstruction pi = d.createProcessingInstruction(readString(in), data);
			store(nodes, pi, idx);
			parentAt(pidx).appendChild(pi);
			break;
		}

		case Node.COMMENT_NODE: {
			Comment c = d.createComment(readString(in));
			store(nodes, c, idx);
			parentAt(pidx).appendChild(c);
			break;
		}

		case Node.DOCUMENT_NODE:
			// Document records carry no strings.
			store(nodes, ResourceFactory.getXMLResource().createDocument(), idx);
			break;

		case Node.DOCUMENT_TYPE_NODE:
			throw new IOException ("Document Type currently unsupported in serialized DOMs");

		case Node.DOCUMENT_FRAGMENT_NODE:
			throw new IOException ("Document Fragment in deserialized DOM ??? ");

		// Rejected before the two written strings are read.
		case Node.NOTATION_NODE:
			throw new IOException ("Notations currently unsupported in serialized DOMs");
		}
		return 0;
	}

	/**
	 * Serializes node together with its attributes and children,
	 * under the given parent index. A non-document top node is
	 * preceded by a document record.
	 */
	private void serializeNode(int parentidx, Node node, DataOutput out) throws IOException {
		int idx = nextidx++;
		NamedNodeMap nl;
		short type = node.getNodeType();

		if(idx == 0 && type != Node.DOCUMENT_NODE) {
			out.writeByte(Node.DOCUMENT_NODE);
			out.writeInt(idx);
			out.writeInt(parentidx);
			parentidx = idx;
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

		// writeByte keeps the low 8 bits, and node types 1 to 12 fit.
		out.writeByte(type);
		out.writeInt(idx);
		out.writeInt(parentidx);

		switch(type) {
		case Node.ELEMENT_NODE:
			// Element name
			s = node.getNodeName();
			writeString(s, out);
			break;
		case Node.ATTRIBUTE_NODE:
			// Attr name
			s = node.getNodeName();
			writeString(s, out);
			// Attr value
			s = node.getNodeValue();
			writeString(s, out);
			break;
		case Node.TEXT_NODE:
		case Node.CDATA_SECTION_NODE:
			// Text/CDATA value
			s = node.getNodeValue();
			writeString(s, out);
			break;
		case Node.ENTITY_REFERENCE_NODE:
			// Entity Reference name
			s = node.getNodeName();
			writeString(s, out);
			break;
		// Unlike V1, these types fail while writing, so a document with a doctype child cannot be
		// serialized.
		case Node.ENTITY_NODE:
			throw new IOException ("Document Entities currently unsupported in serialized DOMs");
		case Node.PROCESSING_INSTRUCTION_NODE:
			// Node data
			writeString(((ProcessingInstruction)node).getData(), out);
			// Node target
			writeString(((ProcessingInstruction)node).getTarget(), out);
			break;
		case Node.COMMENT_NODE:
			// Comment value
			s = node.getNodeValue();
			writeString(s, out);
			break;
		case Node.DOCUMENT_NODE:
			break;
		case Node.DOCUMENT_TYPE_NODE:
			throw new IOException ("Document Type currently unsupported in serialized DOMs");
		case Node.DOCUMENT_FRAGMENT_NODE:
			throw new IOException ("Document Fragment in serialized DOM ??? ");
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

	public InputStream getSerializationStream(Node top) throws IOException {
		// Produces records node by node through fetchData and shares this instance's nextidx. No
		// terminating record is written, so readers end on EOF.
		nextidx = 0;
		return new SerializationInputStream (this, top);
	}

	private void writeString(String s, DataOutput out) throws IOException {
		if (s == null)
			out.writeByte(-1);
		else if (s.length() == 0)
			out.writeByte(0);
		else {
			out.writeByte(1);
			out.writeUTF(s);
		}
	}

	private void store(Vector nodes, Node n, int idx) {
		nodes.addElement(n);
		nodeIndex.put(new Integer(idx), n);
	}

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

	static class SerializationInputStream extends PollingInputStream {
		Node top, next;
		/**
		 * Indices of the ancestors of next. The top entry is the parent index of next, and an
		 * empty stack means parent -1.
		 */
		Stack parentIdx;
		private final DOMSerializationV2 serializer;

		public SerializationInputStream(DOMSerializationV2 _serializer, Node top) throws IOException {
			serializer = _serializer;
			this.top = top;
			this.next = top;
			parentIdx = new Stack();
			// The version int leads the stream, as in serialize.
			writeInt(VERSION);
		}

		/**
		 * Emits one node with its attributes, then moves next to the following node. Returns 1
		 * while nodes remain and -1 once done. The serializer's nextidx is used, so the serializer
		 * must not serialize elsewhere meanwhile.
		 */
		synchronized int fetchData() throws IOException {
			if(next == null)
				return -1;

			int idx = serializer.nextidx++;
			int parentidx;
			short type;

			if(parentIdx.size() == 0)
				parentidx = -1;
			else
				parentidx = ((Integer)parentIdx.peek()).intValue();

			type = next.getNodeType();

			if(idx == 0 && type != Node.DOCUMENT_NODE) {
				writeByte(Node.DOCUMENT_NODE);
				writeInt(idx);
				writeInt(parentidx);
				parentidx = idx;
				// The wrapping document is now an ancestor of next, so the stack stays in step
				// with its depth.
				parentIdx.push(new Integer(parentidx));
				idx = serializer.nextidx++;
			}

			serializer.serializeSingleNode(idx, parentidx, next, this);

			NamedNodeMap nl = next.getAttributes();
			if(nl != null) {
				int len = nl.getLength();
				for (int i = 0; i < len; i++) {
					// Attributes are written whole by the recursive serializer, which also assigns
					// their indices.
					serializer.serializeNode(idx, nl.item(i), this);
				}
			}

			Node child = next.getFirstChild();
			if(child != null) {
				// On descent, the index of next becomes the parent index of its children.
				parentIdx.push(new Integer(idx));
				next = child;
				return 1;
			}

			// A top node without children is the whole stream.
			if(next == top) {
				next = null;
				return -1;
			}

			// Climb up until a following sibling is found or the top is reached.
			for(Node node = next; ; node = node.getParentNode()) {
				if(node.getNextSibling() != null) {
					next = node.getNextSibling();
					return 1;
				}
				// One entry is dropped per level left without a sibling, so a sibling found higher
				// up gets its own parent index.
				parentIdx.pop();
				if(node.getParentNode() == top)
					break;
			}

			next = null;
			return -1;
		}
	}
}
