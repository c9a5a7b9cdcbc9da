package com.fentelor.digsig.elements;

import com.fentelor.digsig.ops.XCanonicalize;
import com.fentelor.digsig.ops.XDigest;
import com.fentelor.digsig.ops.XTransform;
import com.fentelor.digsig.ops.Xw3cCanonicalizer;
import com.fentelor.digsig.util.DOMHelper;
import com.fentelor.digsig.util.Helper;
import com.fentelor.resource.ResourceFactory;

import java.security.NoSuchAlgorithmException;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SignedInfo implements Element
{
    private XCanonicalize c14nMethod;
    private Vector references;
    private String Id;
    private String signatureMethodURI;
    /**
     * Shared by every reference added afterwards; null until setDigestAlgorithm is called.
     */
    private XDigest xdigest=null;

    private static boolean  DEBUG=false;

    SignedInfo()
    {
        references = new Vector();
        c14nMethod = new Xw3cCanonicalizer();
    }

    /**
     * Used by fromDOM. The digest and the signature method URI are left null; fromDOM then sets
     * the signature method URI read from the DOM.
     */
    private SignedInfo(Vector references,XCanonicalize c14nMethod)
    {
        this.references=references;
        this.c14nMethod=c14nMethod;
    }

    /**
     * Only references added after this call get the new canonicalizer in their chains. Earlier
     * references keep the one appended when they were added.
     */
    void setC14nMethod(XCanonicalize c14ns)
    {
        c14nMethod = c14ns;
    }

    public XCanonicalize getC14nMethod()
    {
        return c14nMethod;
    }

    // set from the signing key
    void setSignatureMethodURI(String uri)
    {
        signatureMethodURI = uri;
    }

    //------------------------------------------------------------------------
    // Gets the info from a DOM, fills in parameters for the classes
    //------------------------------------------------------------------------
    static SignedInfo fromDOM(Node n)
    {
        NodeList references = Helper.findNodeList(n, "Reference");
        Vector v = new Vector();

        // One canonicalizer instance is shared by every parsed reference and by the SignedInfo
        // itself. The element's CanonicalizationMethod is not read here.
        Xw3cCanonicalizer c14N=new Xw3cCanonicalizer();

        // As in addReference: the canonicalizer goes last, and the Signature node is the target.
        for(int i=0; i < references.getLength(); i++)
        {
            Reference r=Reference.fromDOM(references.item(i));
            r.getTransforms().appendTransform(c14N);
            r.setTarget((org.w3c.dom.Element) n);
            v.addElement(r);
        }

        SignedInfo s = new SignedInfo(v, c14N);
        // Without a SignatureMethod element, the URI stays null.
        org.w3c.dom.Element sm = (org.w3c.dom.Element) Helper.findNode(n, "SignatureMethod");
        if(sm != null)
            s.setSignatureMethodURI(sm.getAttribute("Algorithm"));
        return s;
    }


    public Document toDOM()
    {
        Document doc = ResourceFactory.getXMLResource().createDocument();
        DOMHelper ops = DOMHelper.getInstance();

        org.w3c.dom.Element sigInfo = ops.appendElem(doc, "SignedInfo");

        ops.appendAttr(ops.appendElem(sigInfo, "CanonicalizationMethod"), "Algorithm",
            c14nMethod.getNamespaceURI());

        // SignatureMethod
        org.w3c.dom.Element sig=ops.createElem(doc, "SignatureMethod");
        // signatureMethodURI comes from setSigningKey or from fromDOM.
        sig.setAttribute("Algorithm",signatureMethodURI);
        sigInfo.appendChild(sig);

        if(DEBUG)
            Helper.dump("toDOM signedInfo before tfms", sigInfo);

        int size = references.size();

        // For each reference work
        for (int i=0; i < size; i++)
        {
            Reference ref = (Reference) references.elementAt(i);

            Node unique = ref.applyXPath();

            // Apply the reference's transforms to the target
            ref.getTransforms().applyTransforms(unique);

            org.w3c.dom.Element dom = ref.toDOM().getDocumentElement();
            sigInfo.appendChild(  ResourceFactory.getXMLResource().cloneWithOwner(doc, dom, true));
        }

        return doc;
    }

    public void setDigestAlgorithm(String algorithm) throws NoSuchAlgorithmException
    {
        this.xdigest=XDigest.getXDigest(algorithm);
    }

    public Reference addReference(String uri, XTransform[] transforms) throws NoSuchAlgorithmException, NoSuchElementException
    {
    if(xdigest == null) throw new NoSuchAlgorithmException("Digest algorithm has not been set");

        uri="#"+uri;

        Reference ref = new Reference(uri);
        Transforms t=new Transforms();
        ref.setTransforms(t);

        if(transforms != null)
        for (int j=0; j < transforms.length ; j++)
        {
            t.appendTransform(transforms[j]);
        }

        t.appendTransform(c14nMethod);

        ref.setDigestMethod(xdigest);

        references.addElement(ref);

        return ref;
    }

    public byte[] getCanonicalForm(Node n)
    {
    if(n == null) return getCanonicalForm();

        Document containingDoc = ResourceFactory.getXMLResource().createDocument();
        // Copies the whole root of n's owner document into a fresh document and appends a
        // SignedInfo element under it. The canonical form is therefore computed with SignedInfo
        // inside that copy rather than standing alone. A null n falls back to the standalone form.
        Node containingElement = containingDoc.importNode(n.getOwnerDocument().getDocumentElement(), true);
        containingDoc.appendChild(containingElement);

        Node signedInfo = containingDoc.importNode(toDOM().getDocumentElement(), true);

        containingElement.appendChild(signedInfo);

        return c14nMethod.getCanonicalForm( signedInfo );
    }
    public byte[] getCanonicalForm()
    {
        Document doc = toDOM();
        return c14nMethod.getCanonicalForm( doc.getDocumentElement() );
    }
}
