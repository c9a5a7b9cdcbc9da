/*
 * A doctype node that holds a qualified name, public id and system id, all fixed at construction.
 * The qualified name also becomes the BaseNode name, and getName returns the stored copy.
 * cloneNode builds a new instance from the same three strings whatever deep is, since a doctype
 * holds no children here.
 */
package com.prinenex.dom;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DocumentTypeImpl
    extends BaseNode
    implements org.w3c.dom.DocumentType {

    private String qualifiedName;
    private String publicId;
    private String systemId;

    public DocumentTypeImpl(String qualifiedName, String publicId,
                            String systemId) {
        super(DOCUMENT_TYPE_NODE,qualifiedName);
        this.qualifiedName = qualifiedName;
        this.publicId = publicId;
        this.systemId = systemId;
    }

    public String getName() {
        return qualifiedName;
    }

    public NamedNodeMap getEntities() {
        throw new NotYetImplementedException();
    }

    public String getInternalSubset() {
        throw new NotYetImplementedException();
    }

    public NamedNodeMap getNotations() {
        throw new NotYetImplementedException();
    }

    public String getPublicId() {
        return publicId;
    }

    public String getSystemId() {
        return systemId;
    }

    public Node cloneNode(boolean deep) {
        return new DocumentTypeImpl(qualifiedName, publicId, systemId);
    }

    public BaseNode cloneNode( org.w3c.dom.Node owner, boolean deep) {
        throw new NotYetImplementedException();
    }
}
