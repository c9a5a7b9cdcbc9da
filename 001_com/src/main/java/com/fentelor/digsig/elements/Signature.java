package com.fentelor.digsig.elements;

import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.digsig.util.DOMHelper;
import com.fentelor.digsig.util.Helper;
import com.fentelor.resource.ResourceFactory;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Constructs a Signature.
 */
public class Signature implements Element
{
    private static DOMHelper ops = DOMHelper.getInstance();

    private SignedInfo signedInfo;
    private SignatureValue signatureValue;
    private KeyInfo keyInfo=null;

    private Vector objects=null;

    /**
     * Set only through setSigningKey; fromDOM leaves it null.
     */
    private XKeyInfo signingKey=null;  // used for signing

    private static boolean DEBUG=false;

    /**
     * Constructor with no args to sign an existing document.
     */
    public Signature()
    {
        signedInfo = new SignedInfo();
        signatureValue = new SignatureValue();
        keyInfo = new KeyInfo();
    }

    /**
     * Used by fromDOM; the signing key and the objects stay null.
     */
    private Signature(SignedInfo s, SignatureValue sv, KeyInfo k)
    {
        signedInfo = s;
        signatureValue = sv;
        keyInfo = k;
    }

    // Seems to be used for validation
    public static Signature fromDOM(Node e)
    {

        // SignedInfo.fromDOM makes e the XPointer target of every parsed reference. A missing
        // SignatureValue or KeyInfo yields an empty part rather than an error.
        SignedInfo s = SignedInfo.fromDOM(e);
        SignatureValue sv = SignatureValue.fromDOM(e);
        KeyInfo k = KeyInfo.fromDOM(e);
        return new Signature(s, sv, k);
    }

    public void addObjects(Vector objects)
    {
        this.objects=objects;
    }

    /**
     * Retrieve the SignedInfo for this signature
     */
    public SignedInfo getSignedInfo()
    {
        return signedInfo;
    }

    public KeyInfo getKeyInfo()
    {
        return keyInfo;
    }

    /**
     * Checks the local name only.
     */
    public static boolean canHandle(Node n)
    {
        String elementName = ops.getLocalName(n);
        return "Signature".equals(elementName);
    }

    public XKeyInfo getSigningKey()
    {
        return signingKey;
    }

    // Used for signing
    public void setSigningKey(XKeyInfo s)
    {
        signingKey = s;
        signedInfo.setSignatureMethodURI(s.getKeyValue().getSignatureMethodURI());
    }

    // Used for signing
    public void setSigningKey(org.w3c.dom.Element kv)
    {
        // Wraps the raw key element in an XKeyInfo and then does the same work as the other
        // overload.
        signingKey = new XKeyInfo(kv);
        signedInfo.setSignatureMethodURI(signingKey.getKeyValue().getSignatureMethodURI());
    }

    // Used for signing
    public void setSignatureValue(byte[] value)
    {
        signatureValue.setValue(value);
    }

    // Builds the Signature element
    public Document toDOM()
    {
        Document doc = ResourceFactory.getXMLResource().createDocument();
        DOMHelper ops = DOMHelper.getInstance();
        Node sig = ops.appendElem(doc, "Signature");

        org.w3c.dom.Element signedInfoElement = signedInfo.toDOM().getDocumentElement();
        sig.appendChild(ResourceFactory.getXMLResource().cloneWithOwner(doc, signedInfoElement, true ));

        org.w3c.dom.Element signatureValueElement = signatureValue.toDOM().getDocumentElement();
        sig.appendChild(ResourceFactory.getXMLResource().cloneWithOwner(doc, signatureValueElement, true ));

        org.w3c.dom.Element keyInfoElement = keyInfo.toDOM().getDocumentElement();
        sig.appendChild(ResourceFactory.getXMLResource().cloneWithOwner(doc, keyInfoElement, true ));

        // add the objects
        int size = objects == null ? 0 : objects.size();
        Node objNode=null;

        for (int i=0; i < size; i++)
        {
            org.w3c.dom.Element element = (org.w3c.dom.Element)objects.elementAt(i);
            Node   newNode = ResourceFactory.getXMLResource().cloneWithOwner(doc, element, true );

            // The Object element is created only on the first pass. All objects therefore share
            // one Object element, and an empty list writes none.
            if(objNode == null)
                objNode = ops.appendElem(sig, "Object");

            objNode.appendChild(newNode);
        }

        if(DEBUG)
            Helper.dump("toDOM Signature", doc);

        return doc;
    }

    SignatureValue getSignatureValue()
    {
        return signatureValue;
    }
}
