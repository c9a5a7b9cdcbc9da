package com.fentelor.xmlsig.elements;

import com.fentelor.digsig.elements.Element;
import com.fentelor.digsig.elements.KeyInfo;
import com.fentelor.digsig.elements.SignatureValue;
import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.xmlsig.util.DOMHelper;
import com.fentelor.xmlsig.util.ElemId;
import com.fentelor.xmlsig.util.Helper;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The signature object that combines signed info, signature value, and key info.
 */
public class Signature implements Element
{
    /** A DOM object wrapping Helper */
    private static DOMHelper ops = DOMHelper.getInstance();

    /** The information that is being signed, used to create the Signature Value (used internally to generate Reference hash) */
    private SignedInfo signedInfo;

    /** The signature value is a digest(SignedInfo) wrapped up in a base64 string */
    private SignatureValue signatureValue;

    /** The information needed to verify the signed info */
    private KeyInfo keyInfo = null;

    /** A list of the objects being signed */
    private Vector objects = new Vector();

    /** The key used to create the signature value */
    private XKeyInfo signingKey = null;

    // Debug flag
    private static boolean DEBUG = false;

    /**
     * Creates an empty signature
     */
    public Signature()
    {
        this.signedInfo = new SignedInfo();
        this.signatureValue = new SignatureValue();
        this.keyInfo = new KeyInfo();
    }

    /**
     * Creates an xml signature element with a signedinfo and keyinfo structures. This is used during
     * the validation, where the signature has to be passed somehow.
     *
     * @param si  the xml structure representing the signed info
     * @param sv  the xml structure containing signature value
     * @param ki  the xml structure with the key info
     */
    private Signature( SignedInfo si, SignatureValue sv, KeyInfo ki )
    {
        // This is used only by fromDOM. The signing key stays null and the object list stays
        // empty, so a parsed signature writes no Object children.
        signedInfo = si;
        this.signatureValue = sv;
        keyInfo = ki;
    }

    /**
     * Constructs a signature object from a dom.
     *
     * @<signature>
     *     @<signedinfo>
     *     ...
     *     @</signedinfo>
     *     @<signaturevalue>
     *        12312542254366727485635
     *     @</signaturevalue>
     * @</signature>
     *
     * @param signatureElement  a DOM portion of an XML document containing the signature fragment
     *
     * @return the signature object that was created from the DOM
     */
    public static Signature fromDOM( Node signatureElement )
    {

        // All three parts are looked up under the same node. The node's name is not checked here,
        // and canHandle is the separate test for it.
        SignedInfo si = SignedInfo.fromDOM(signatureElement);
        SignatureValue sv = SignatureValue.fromDOM(signatureElement);
        KeyInfo ki = KeyInfo.fromDOM(signatureElement);

        return new Signature( si, sv, ki );
    }

    /**
     *
     * Adds the object which will be signed.
     *
     * <PRE>
     * The Object element can contain (MimeType, Encoding, All) or just (ANY)
     * &lt;!ELEMENT Object (MimeType, Encoding, All)>
     * or
     * &lt;!ELEMENT Object (ANY)>
     * &lt;!ATTLIST Object
     *   Id ID  #IMPLIED
     *   MimeType CDATA #IMPLIED
     *   Encoding CDATA #IMPLIED
     *   &lt;!-- to avoid clashes with user attributes use dsig: prefix when defining them. -->
     * >
     *
     * &lt;0bject id="bar">
     *      &lt;tag> This is the object we are going to sign and then embed in an xml document </tag>
     * &lt;/Object>
     * </PRE>
     *
     * @param objects The object that will be signed with the signature
     */
    public void addObjects( Vector objects )
    {
        this.objects = objects;
    }


    /**
     * Returns the info that is being signed
     *
     * @return the info that is being signed
     */
    public SignedInfo getSignedInfo()
    {
        return signedInfo;
    }

    /**
     * Returns the key to be used to sign the document
     *
     * @return the key to be used to sign the document
     */
    public KeyInfo getKeyInfo()
    {
        return keyInfo;
    }

    /**
     * Checks to see if the Signature class can handle the node passed in
     *
     * @param node  Signature xml node
     *
     * @return true if this is a Signature node
     */
    public static boolean canHandle( Node node )
    {
        // Only the returned local name is compared. A null name gives false, not an exception.
        String localName = ops.getLocalName( node );
        return "Signature".equals(localName);
    }

    //-------------------------------------------------------------------------
    //                    R/W all properties of this signature
    //-------------------------------------------------------------------------

    /**
     * Get the key to be used to sign the document
     *
     * @return the key to be used to sign the document
     */
    public XKeyInfo getSigningKey()
    {
        return signingKey;
    }

    /**
     * Sets the key to be used to sign the document, this should be the owners key.
     *
     * @param signingKey  set the key used for signing
     */
    public void setSigningKey( XKeyInfo signingKey )
    {

        this.signingKey = signingKey;
        // The signature method URI is copied into signedInfo when the key is set. A null key
        // throws a NullPointerException here, and the earlier URI remains.
        signedInfo.setSignatureMethodURI(signingKey.getKeyValue().getSignatureMethodURI());
    }

    /**
     * Sets the key to be used to sign the document, this should be the owners key.
     *
     * @param keyInfo  the key value used to verify the signature
     */
    public void setSigningKey( org.w3c.dom.Element keyInfo )
    {
        signingKey = new XKeyInfo(keyInfo);
        signedInfo.setSignatureMethodURI(signingKey.getKeyValue().getSignatureMethodURI());
    }

    /**
     * Sets the value of the signature
     *
     * @param value the signature value
     */
    public void setSignatureValue( byte[] value )
    {

        signatureValue.setValue(value);
    }

    //-------------------------------------------------------------------------
    //                     public utility operations
    //-------------------------------------------------------------------------

    /**
     * Creates a DOM version of this Signature.
     * <Signature>
     *    <SignedInfo>
     *    ...
     *    </SignedInfo>
     *    <SignatureValue>
     *    ...
     *    </SignatureValue>
     *    <KeyInfo>
     *    ...
     *    </KeyInfo>
     *    <object>
     *    ...
     *    </object>
     * </Signature>
     *
     * @return the xml document
     */
    public Document toDOM()
    {
        Document doc = ResourceFactory.getXMLResource().createDocument();
        Node signatureElement = DOMHelper.getInstance().appendElem(doc,"Signature");

        // Signed Info as DOM
        org.w3c.dom.Element signedInfoElement = signedInfo.toDOM().getDocumentElement();
        // Each part is built in its own document, so it is cloned into doc before appending. The
        // child order is SignedInfo, SignatureValue, KeyInfo, then the objects.
        signatureElement.appendChild(ResourceFactory.getXMLResource().cloneWithOwner(doc,signedInfoElement,true));

        // Signature Value as DOM
        org.w3c.dom.Element signatureValueElement = signatureValue.toDOM().getDocumentElement();
        signatureElement.appendChild(ResourceFactory.getXMLResource().cloneWithOwner(doc, signatureValueElement,true));

        // KeyInfo as DOM
        org.w3c.dom.Element keyInfoElement = keyInfo.toDOM().getDocumentElement();
        signatureElement.appendChild(ResourceFactory.getXMLResource().cloneWithOwner(doc,keyInfoElement,true));

        // Objects (if present)
        int len = objects.size();
        // Objects are appended in list order. An empty list adds no children.
        for (int i=0; i < len; i++)
        {
            Object   tmpObj = objects.elementAt(i);
            org.w3c.dom.Element obj;
            // Entries may be ElemId wrappers or DOM Elements. Any other type throws a
            // ClassCastException.
            if (tmpObj instanceof ElemId)
                obj = ((ElemId)tmpObj).getElement();
            else
                obj = (org.w3c.dom.Element) tmpObj;

            signatureElement.appendChild(ResourceFactory.getXMLResource().cloneWithOwner(doc,obj,true));
        }

        if (DEBUG)
        {
            Helper.dump(this,"toDOM Signature", doc);
        }

        return doc;
    }

    /**
     * @return the signature value object
     */
    SignatureValue getSignatureValue()
    {
        return signatureValue;
    }
}
