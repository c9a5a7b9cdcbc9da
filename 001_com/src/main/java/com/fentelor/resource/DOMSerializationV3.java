package com.fentelor.resource;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Stack;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Notation;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * Helper class for serializing and de-serializing DOMs.  This is an 
 * <I>extremely</I> dumb mechanism for serializing and de-serializing
 * DOMs, and currently does not support the following:
 * <UL>
 * <LI>Document Entities
 * <LI>Entity Reference expansions
 * <LI>Document Fragments
 * <LI>Notations when de-serializing
 * </ul>
 *
 * Each node is written as a single byte holding the node type, followed
 * by the node's index and its parent's index as 4-byte ints, and then
 * the node's strings.  Each string is preceded by a byte: -1 for null,
 * 0 for the empty string, 1 for a UTF string that follows.
 * If the first node is not a document, a document node is written
 * in front of it.
 */

public class DOMSerializationV3 {
    /**
     * Format version written at the start of a serialized stream.
     */
    public static final int VERSION=3;

    static final DOMOperations ops = DOMOperations.getInstance();
    int nextidx=0;

    public void serialize(Node n, OutputStream ostream) throws IOException {
        serialize(n,(DataOutput)(new DataOutputStream(ostream)));
    }

    public void serialize(Node n, DataOutput dos) throws IOException {
	nextidx=0;
	dos.writeInt(VERSION);
	serializeNode(-1,n,dos);
	// end marker: a negative node type
	dos.writeByte(-1);
    }

   /**
     * Reads nodes until the end marker or the end of the stream.  The
     * document is kept at index 0; if it is named "fake", the node at
     * index 1 is returned instead of the document.
     */
    public Node deSerialize(InputStream istream) throws IOException {
	return deSerialize((DataInput)(new DataInputStream(istream)));
    }

    public Node deSerialize(DataInput istream) throws IOException {
        Vector nodes = new Vector();
	while (deSerializeNode(istream,nodes) >= 0);
	if( ((Document)nodes.elementAt(0)).getNodeName().equals("fake") ) {
	    return (Node) (nodes.elementAt(1));
	}
	else return (Document)nodes.elementAt(0);
    }

    // -1 means at end of stream
    private short deSerializeNode(DataInput istream, Vector nodes) throws IOException {
	short			nodetype;
	int			idx;
	int			idxparent;

        try {
	    nodetype=(short)istream.readByte();
	} catch (EOFException e) {
	    return -1;
	}
	if (nodetype < 0) return nodetype;
	idx=istream.readInt();
	idxparent=istream.readInt();
	if (nodes.size() <= idx)
	    nodes.setSize(idx+1);
	    
        if ((idx==0) && (nodetype != Node.DOCUMENT_NODE)) {
	    throw new IOException("Stream must begin with document element");
	}

	Document doc=null;
	if (nodes.size() > 0)
	    doc=(Document) nodes.elementAt(0);

	switch(nodetype) {
	case Node.ATTRIBUTE_NODE:
	{
	    String namespaceURI=readString(istream);
	    String qname=readString(istream);
	    String val=readString(istream);

	    Attr att=null;
            try {
		att=doc.createAttributeNS(namespaceURI,qname);
	    } catch (DOMException e) {
		System.err.println("URI="+namespaceURI+", qname="+qname);
		throw e;
	    }
            att.setValue(val);
	    nodes.setElementAt(att,idx);

	    Node n=(Node)nodes.elementAt(idxparent);
	    if (n instanceof Element) ((Element)n).setAttributeNodeNS(att);
	    else
		n.appendChild(att);
	}
	break;
	case Node.COMMENT_NODE:
	{
	    Comment comment=
		doc.createComment(readString(istream));
	    nodes.setElementAt(comment,idx);
	    ((Node)nodes.elementAt(idxparent)).appendChild(comment);
	}
	break;	
	case Node.TEXT_NODE:
	{
	    Text text=
		doc.createTextNode(readString(istream));
	    nodes.setElementAt(text,idx);
	    Node n=(Node)nodes.elementAt(idxparent);
	    if ((n instanceof Element)) {
		n.appendChild(text);
	    }
	}
	break;
	case Node.ENTITY_NODE:
	    throw new IOException("Document Entities currently unsupported in serialized DOMs");
	case Node.ENTITY_REFERENCE_NODE:
	{
	    EntityReference entref=
		doc.createEntityReference(readString(istream));
		nodes.setElementAt(entref,idx);
		((Node)nodes.elementAt(idxparent)).appendChild(entref);
	}
	break;
	case Node.ELEMENT_NODE:
	{
            String namespaceURI=readString(istream);
            String tagName=readString(istream);
	    Element elem=doc.createElementNS(namespaceURI,tagName);
	    nodes.setElementAt(elem,idx);
	    ((Node)nodes.elementAt(idxparent)).appendChild(elem);
	}
	break;
	case Node.DOCUMENT_FRAGMENT_NODE:
	    throw new IOException("Document Fragment in deserialized DOM ??? ");
	case Node.NOTATION_NODE:
            throw new IOException("Notations currently unsupported in serialized DOMs");
	case Node.PROCESSING_INSTRUCTION_NODE:
	{
	    // the data is written before the target
	    String data=readString(istream);
	    ProcessingInstruction pi=
		doc.createProcessingInstruction(readString(istream),data);
	    nodes.setElementAt(pi,idx);
	    ((Node)nodes.elementAt(idxparent)).appendChild(pi);
	}
	break;

	case Node.CDATA_SECTION_NODE:
	    CDATASection cdata=
		doc.createCDATASection(readString(istream));
	    nodes.setElementAt(cdata,idx);
	    ((Node)nodes.elementAt(idxparent)).appendChild(cdata);	    
	    break;

        case Node.DOCUMENT_TYPE_NODE:
	    if ((doc != null) && (doc.getFirstChild() != null))
		throw new IOException("DocumentType not first child of Document");

	    // Create document type from these stuff
	    String name=readString(istream), pubId=readString(istream), sysId=readString(istream);
	    DOMImplementation dimpl=doc.getImplementation();
	    DocumentType dt=dimpl.createDocumentType(name,pubId,sysId);
	    doc=dimpl.createDocument(null,null,dt);
	    nodes.setElementAt(doc,0);
	    break;
	case Node.DOCUMENT_NODE:
	    doc=ResourceFactory.getXMLResource().createDocument();
	    nodes.setElementAt(doc,idx);
	    
	    break;
	default:
	}
	return 0;
    }

    private void serializeNode(int idxparent,
		Node n,
		DataOutput dos) throws IOException {

	Node nd;
	int  idx;
	short ntype;

	idx=nextidx++;
	ntype=n.getNodeType();
	if ((idx==0)&&(ntype!=Node.DOCUMENT_NODE)) {
	    // we need to synthetically create the document.
	    dos.writeByte(Node.DOCUMENT_NODE);
	    dos.writeInt(idx);
	    dos.writeInt(idxparent);
	    idxparent=idx;
	    idx=nextidx++;
	}

	serializeSingleNode(idx,idxparent,n,dos);

        NamedNodeMap attmap= n.getAttributes();
	// Attributes need not be ordered relative to each other, assuming
	// for now that we can count on it to be 'right'
        if (attmap != null) {
	    int sz=attmap.getLength();	
	    for (int j=0; j < sz; j++) {
		serializeNode(idx,attmap.item(j),dos);
	    }
	}

	nd=n.getFirstChild();
        while (nd != null) {
	    serializeNode(idx,nd,dos);                
	    nd=nd.getNextSibling();
	}
    }

    private void serializeSingleNode(int idx,
				int idxparent,
				Node n,
				DataOutput dos) throws IOException {
	short ntype=n.getNodeType();
	if ((ntype==Node.TEXT_NODE) && (n.getParentNode().getNodeType() != Node.ELEMENT_NODE))
	    return; // Text outside of an element is not serialized.

	dos.writeByte(ntype);
	dos.writeInt(idx);
	dos.writeInt(idxparent);
	
	switch(ntype) {
	case Node.ATTRIBUTE_NODE:
	    writeString(ops.getNamespaceURI(n),dos);
	    writeString(n.getNodeName(),dos);
	    writeString(n.getNodeValue(),dos);

	    break;
	case Node.COMMENT_NODE:
	    writeString(n.getNodeValue(),dos);
	    break;	
	case Node.TEXT_NODE:
	    writeString(n.getNodeValue(),dos);
	    break;
	case Node.ENTITY_NODE:
	    throw new IOException("Document Entities currently unsupported in serialized DOMs");
	case Node.ENTITY_REFERENCE_NODE:
	    writeString(n.getNodeName(),dos);
	    break;
	case Node.ELEMENT_NODE:
	    writeString(ops.getNamespaceURI(n),dos);
	    writeString(n.getNodeName(),dos);
	    break;
	case Node.DOCUMENT_FRAGMENT_NODE:
	    throw new IOException("Document Fragment in serialized DOM ??? ");
	case Node.NOTATION_NODE:
            writeString(((Notation)n).getPublicId(),dos);
            writeString(((Notation)n).getSystemId(),dos);
	    break;
	case Node.PROCESSING_INSTRUCTION_NODE:
	    writeString(((ProcessingInstruction)n).getData(),dos);
	    writeString(((ProcessingInstruction)n).getTarget(),dos);
	    break;

	case Node.CDATA_SECTION_NODE:
	    writeString(n.getNodeValue(),dos);
	    break;
        case Node.DOCUMENT_TYPE_NODE:
	    DocumentType cdt=(DocumentType) n;
	    writeString(cdt.getName(),dos);
	    writeString(cdt.getPublicId(),dos);
	    writeString(cdt.getSystemId(),dos);
	    break;
	case Node.DOCUMENT_NODE:

	    break;
	default:
	}
    }

    
    private boolean whitespace(String tt) {
	if (tt.trim().length()==0) return true;
	return false;
    }


    /**
     * Returns a stream that serializes the node piece by piece as the
     * stream is read.
     */
    public InputStream getSerializationStream(Node n) throws IOException {
       nextidx=0;
       return new SerializationInputStream(this,n);
    }

    static class SerializationInputStream extends PollingInputStream {
       Node top, next;
       Stack parentIdx;
       private final DOMSerializationV3 serializer;

       public SerializationInputStream(DOMSerializationV3 serializer,Node initnd) throws IOException {
	   this.serializer = serializer;
	   top=null;next=null; parentIdx=null;
	   next=top=initnd;
           parentIdx=new Stack();
	   writeInt(DOMSerializationV3.VERSION);
       }
       synchronized int fetchData() throws IOException {
           NamedNodeMap attmap;
	   int i,sz,idx,idxparent;
	   Node nd;
           if (next==null) {
	       return -1;
	   }
	   idx=serializer.nextidx++;
	   if (parentIdx.size()==0) idxparent=-1; else
	       idxparent=((Integer)(parentIdx.peek())).intValue();
	   short ntype=next.getNodeType();
	   if ((idx==0) && (ntype != Node.DOCUMENT_NODE)) {
	       writeByte(Node.DOCUMENT_NODE);
	       writeInt(idx);
	       writeInt(idxparent);
	       idxparent=idx;
	       parentIdx.push(new Integer(idxparent));
	       idx=serializer.nextidx++;
	   }
	
	   serializer.serializeSingleNode(idx,idxparent,next,this);
       
           attmap= next.getAttributes();
	   if (attmap != null) {
	       sz=attmap.getLength();
	       for (i=0; i < sz; i++) {
		   serializer.serializeNode(idx,attmap.item(i),this);
	       }
	   }
       
           nd=next.getFirstChild();
	   if (nd != null) {
	       parentIdx.push(new Integer(idx));
	       next=nd;
	       return 1;
	   }

           if (next==top) {
	       next=null;
	       return -1;
	   }

	   // climb up until a following sibling is found or the top is reached
	   nd=next;
	   while(true) {
	       if (nd.getNextSibling() != null) {
	           next=nd.getNextSibling();
	           return 1;
	       }
	       parentIdx.pop();
	       nd=nd.getParentNode();
	       if (nd==top) break;
	   }
	   next=null;
	   return -1;
      }

   }

    private void writeString(String str, DataOutput dos) throws IOException {
	if (str==null) {
	    dos.writeByte(-1);
	    return;
	}
	if (str.length()==0) {
	    dos.writeByte(0);
	    return;
	}
	dos.writeByte(1);
	dos.writeUTF(str);
	return;
    }

    private String readString(DataInput input) throws IOException {
	byte len=input.readByte();
	if (len < 0) return null;
	if (len == 0) return "";
	return input.readUTF();
    }


}
