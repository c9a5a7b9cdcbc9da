/*
 * The document node creates each concrete node type through its factory methods and keeps an
 * optional doctype, namespace URI and qualified name. It also caches its document element.
 * getDocumentElement stores the first ElementImpl child it finds in docElement, and the overridden
 * insertBefore, replaceChild and removeChild clear that cache when an element is involved, so the
 * next call scans again. The namespace-aware create and lookup methods pass only the qualified or
 * local name to the plain versions. toString walks the whole tree through appendAnalysisString,
 * printing one indented line per node.
 */
package com.prinenex.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * A very generic container for other kinds of nodes
 */
public class DocumentImpl
    extends ContainingNode
    implements org.w3c.dom.Document {

    /**
     * namespaceURI, docType and qName are set only by the three-argument constructor, and
     * cloneNode passes them on to the copy.
     */
    private String namespaceURI = null;
    private org.w3c.dom.DocumentType docType = null;
    private String qName = null;
    /**
     * Cached answer of getDocumentElement; null means not yet searched, nothing found, or cleared
     * by a child change.
     */
    private org.w3c.dom.Element docElement = null;
    /**
     * The DocumentImpl constructor
     */
    public DocumentImpl() {
        super(DOCUMENT_NODE, "DOCUMENT_NODE");
        // A document is its own owner document, both here and in the three-argument constructor.
        ownerDocument = this;
    }

    public DocumentImpl(String namespaceURI, String qualifiedName,
                        org.w3c.dom.DocumentType docType) throws DOMException {
        super(DOCUMENT_NODE, qualifiedName);
        // A null docType is accepted. Any other DocumentType must be a DocumentTypeImpl, otherwise
        // WRONG_DOCUMENT_ERR is thrown before any field is set.
        if (docType != null) {
            if (! (docType instanceof DocumentTypeImpl)) {
                throw new DOMException(DOMException.WRONG_DOCUMENT_ERR,
                                       "Document type " + docType.getClass() +
                                       " is not of type com.prinenex.DocumentTypeImpl");
            }
        }
        this.namespaceURI = namespaceURI;
        this.docType = docType;
        this.qName = qualifiedName;
        ownerDocument = this;
    }

    public DocumentType getDoctype() {
        return docType;
    }

    public DOMImplementation getImplementation() {
        return DOMImplementationImpl.getDOMImplementation();
    }

    public Text createTextNode(String data) {
        return new TextImpl(data);
    }

    public Element getDocumentElement() {
        if (docElement != null)
            return docElement;
        // The lock keeps szchildren and the array consistent during the scan. The first
        // ElementImpl child is cached and returned; with none, null is returned and nothing is
        // cached, so later calls scan again.
        synchronized (children) {
            for (int i = 0; i < szchildren; i++) {
                if (children[i] instanceof ElementImpl) {
                    docElement = (ElementImpl)children[i];
                    return docElement;
                }
            }
            return null;
        }
    }

    public Node replaceChild(Node newChild, Node oldChild)
        throws DOMException {
        // Swapping an element out or in can change which child is first among the elements, so the
        // cache is cleared before delegating.
        if (oldChild.getNodeType() == Node.ELEMENT_NODE
            || newChild.getNodeType() == Node.ELEMENT_NODE)
            docElement = null;
        return super.replaceChild(newChild, oldChild);
    }

    public Node insertBefore(Node newChild, Node refChild)
        throws DOMException {
        // Only an inserted element can change the first-element answer; inserting text or comments
        // keeps the cache.
        if (newChild.getNodeType() == Node.ELEMENT_NODE)
            docElement = null;
        return super.insertBefore(newChild, refChild);
    }

    public Node removeChild(Node oldChild) throws DOMException {
        // The removed element may be the cached one, so the cache is dropped.
        if (oldChild.getNodeType() == Node.ELEMENT_NODE)
            docElement = null;
        return super.removeChild(oldChild);
    }

    public Element createElement(String tagName) throws DOMException {
        return new ElementImpl(tagName);
    }

    public DocumentFragment createDocumentFragment() {
        return new DocumentFragmentImpl();
    }

    public Attr createAttribute(String name) throws DOMException {
        return new AttrImpl(name);
    }

    public Comment createComment(String data) {
        return new CommentImpl(data);
    }

    public CDATASection createCDATASection(String data) throws DOMException {
        return new CDATASectionImpl(data);
    }

    public ProcessingInstruction createProcessingInstruction(String target,
        String data) throws DOMException {
        return new ProcessingInstructionImpl(target, data);
    }

    /**
     * namespaceURI is not used; the element is built from the qualified name through
     * createElement.
     */
    public Element createElementNS(String namespaceURI, String qualifiedName)
        throws DOMException {
        return createElement(qualifiedName);
    }

    public EntityReference createEntityReference(String name)
        throws DOMException {
        throw new NotYetImplementedException();
    }

    public Node importNode(Node importedNode, boolean deep) throws DOMException {
        throw new NotYetImplementedException();
    }


    /**
     * namespaceURI is not used; the attribute is built from the qualified name through
     * createAttribute.
     */
    public Attr createAttributeNS(String namespaceURI, String qualifiedName)
        throws DOMException {
        return createAttribute(qualifiedName);
    }

    public NodeList getElementsByTagNameNS(String namespaceURI,
                                           String localName) {
        // The search uses localName alone through getElementsByTagName.
        return this.getElementsByTagName(localName);
    }

    public Element getElementById(String elementId) {
        throw new NotYetImplementedException();
    }

    public Node cloneNode(boolean deep) {
        // The copy shares the same docType object and gets the same namespace URI and qualified
        // name. Its docElement cache starts empty, and children are deep-cloned only when deep is
        // true.
        BaseNode ret = new DocumentImpl(namespaceURI,qName,docType);
        if (deep) {
            synchronized (children) {
                for (int i = 0; i < szchildren; i++) {
                    ret.appendChild( children[i].cloneNode(true));
                }
            }
        }
        return ret;
    }

    public BaseNode cloneNode( org.w3c.dom.Node owner, boolean deep) {
        throw new NotYetImplementedException();
    }

    public String toString() {
        StringBuffer tmp = new StringBuffer();
        // The dump starts at level 0, so the document's direct children are not indented.
        appendAnalysisString(tmp, this, 0);
        return tmp.toString();
    }

    /**
     * Source of indentation spaces: each nesting level takes three characters, so substring throws
     * once level * 3 exceeds this string's length.
     */
    public final static String indent =
        "                                                                                                                                  ";

    /**
     * Appends one line per child of bn and recurses into each child that is a ContainingNode, one
     * level deeper. For example, a child at index 2 on level 1 gets three spaces, then "[2] ", its
     * toString, " parent(" with the parent's name or null, ") sibling(" with the next sibling's
     * name or null, ") childpos=" and its position, plus " #children=" and the count for
     * containers.
     */
    public void appendAnalysisString(StringBuffer buf, ContainingNode bn,
                                     int level) {
        if (bn == null) {
            // A null container produces an indented marker with no trailing newline.
            buf.append(indent.substring(0, level * 3));
            buf.append("DEFINITELY NULL!!!!");
        } else {
            for (int i = 0; i < bn.szchildren; i++) {
                buf.append(indent.substring(0, level * 3));
                buf.append("[");
                buf.append(i);
                buf.append("] ");
                buf.append(bn.children[i]);
                buf.append(" parent(");
                BaseNode pnode = bn.children[i].parent;
                if (pnode == null) {
                    buf.append("null");
                }
                else
                    buf.append(pnode.name);
                buf.append(") sibling(");
                // The next sibling is cast to BaseNode so that its name field can be read.
                pnode = (BaseNode)bn.children[i].getNextSibling();
                if (pnode == null) {
                    buf.append("null");
                }
                else
                    buf.append(pnode.name);
                buf.append(") childpos=");
                buf.append(bn.children[i].childpos);
                buf.append(" ");
                if (bn.children[i] instanceof ContainingNode) {
                    buf.append(" #children=");
                    buf.append( ( (ContainingNode) bn.children[i]).szchildren);

                }
                buf.append("\n");
                // Recursion runs after the newline, so a container's own children are listed
                // indented beneath its line.
                if (bn.children[i] instanceof ContainingNode) {
                    appendAnalysisString(buf, (ContainingNode) bn.children[i],
                                         level + 1);
                }
            }
        }
    }


    // DOM level 3 methods, not implemented

    public String getInputEncoding() {
        throw new NotYetImplementedException();
    }

    public String getXmlEncoding() {
        throw new NotYetImplementedException();
    }

    public boolean getXmlStandalone() {
        throw new NotYetImplementedException();
    }

    public void setXmlStandalone(boolean xmlStandalone) throws DOMException {
        throw new NotYetImplementedException();
    }

    public String getXmlVersion() {
        throw new NotYetImplementedException();
    }

    public void setXmlVersion(String xmlVersion) throws DOMException {
        throw new NotYetImplementedException();
    }

    public boolean getStrictErrorChecking() {
        throw new NotYetImplementedException();
    }

    public void setStrictErrorChecking(boolean strictErrorChecking) {
        throw new NotYetImplementedException();
    }

    public String getDocumentURI() {
        throw new NotYetImplementedException();
    }

    public void setDocumentURI(String documentURI) {
        throw new NotYetImplementedException();
    }

    public Node adoptNode(Node source) throws DOMException {
        throw new NotYetImplementedException();
    }

    public DOMConfiguration getDomConfig() {
        throw new NotYetImplementedException();
    }

    public void normalizeDocument() {
        throw new NotYetImplementedException();
    }

    public Node renameNode(Node n, String namespaceURI, String qualifiedName) throws DOMException {
        throw new NotYetImplementedException();
    }
}
