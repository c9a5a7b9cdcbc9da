package com.fentelor.xmlsig.elements;

import com.fentelor.digsig.elements.Element;
import com.fentelor.digsig.ops.XCanonicalize;
import com.fentelor.digsig.ops.XDigest;
import com.fentelor.digsig.ops.XTransform;
import com.fentelor.digsig.ops.Xw3cCanonicalizer;
import com.fentelor.digsig.util.DOMHelper;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.xmlsig.util.Helper;

import java.security.NoSuchAlgorithmException;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Element representing the SignedInfo element. This class can be used to create and sign arbitrary XML (XML is signed instead of bytes).
 *
 * <PRE>
 * The SignedInfo element is the essential information that is signed
 * by the algorithm(s).  It includes explicit resource identifier(s)
 * for the signed resource(data object), and algorithm(s) to be used
 * for canonicalization and calculation of the signature value.
 *     The CanonicalizationMethod element specifies the algorithm used
 * to canonicalize the SignedInfo element prior to performing signature
 * calculations.  It is REQUIRED that this specification and the base
 * specification(s) of this signature syntax be referenced with either
 * a new SignatureMethod or different CanonicalizationMethod.
 * Specifications referencing this specification are advised to eliminate
 * poorly performing canonicalization methods such as c14n-20000315
 * with comments.
 *
 * <!ELEMENT SignatureMethod  (#PCDATA)>
 * <!ELEMENT SignedInfo (CanonicalizationMethod, SignatureMethod,
 *                       Reference+)>
 * &lt;SignedInfo>
 *      &lt;CanonicalizationMethod
 *                  Algorithm=
 *                  "http://www.w3.org/TR/2000/WD-xml-c14n-20000119"
 *      />
 *      &lt;SignatureMethod
 *                  Algorithm=
 *                  "http://www.w3.org/2000/09/xmldsig#dsa-sha1"
 *      />
 *      &lt;Reference URI="foo.xml">
 *              &lt;DigestMethod Algorithm="SHA-1"/>
 *              &lt;DigestValue>3457345734573467&lt;/DigestValue>
 *      &lt;/Reference>
 * &lt;/SignedInfo>
 * </PRE>
 *
 */
public class SignedInfo implements Element
{
    /** Contains the information that will actually be signed by a private key */
    private XCanonicalize c14nMethod;

    /** The elements that we are signing */
    private Vector references;

    /** Contains the id of the element that is being signed */
    private String Id;

    /** The specific algorithm for signing */
    private String signatureMethodURI;

    /** The algorithm for digesting the canonical form and storing it in the reference */
    private XDigest xdigest = null;

    // Internal debug flag
    private static boolean  DEBUG = false;

    //-------------------------------------------------------------------------
    //                 Required default Constructor
    //-------------------------------------------------------------------------

    /**
     * Empty constructor
     */
    SignedInfo()
    {
        // The defaults are no references and Xw3cCanonicalizer. xdigest stays null, so
        // addReference fails until setDigestAlgorithm is called.
        references   = new Vector();
        c14nMethod   = new Xw3cCanonicalizer();
    }

    /**
     * Constructor
     *
     * @param references  the list of references that point to data that is being signed
     * @param c14nMethod  the canonicalizing algorithm used to produce signed info
     */
    private SignedInfo( Vector references, XCanonicalize c14nMethod )
    {
        // The vector is kept by reference, not copied.
        this.references   = references;
        this.c14nMethod   = c14nMethod;
    }

    //-------------------------------------------------------------------------
    //                    R/W all properties of this signedInfo
    //-------------------------------------------------------------------------

    /**
     * Sets the canonicalization method being used.
     * Default this to Xw3cCanonicalizer
     *
     * @param c14nMethod  a canonicalizing algorithm used to produce signed info
     */
    void setC14nMethod( XCanonicalize c14nMethod )
    {
        this.c14nMethod = c14nMethod;
    }

    /**
     * Sets the URI of the Signature Method to be used
     *
     * @param signatureMethodURI  the URI of the signature method
     */
    void setSignatureMethodURI( String signatureMethodURI )
    {
        this.signatureMethodURI = signatureMethodURI;
    }

    //-------------------------------------------------------------------------
    //                     public utility operations
    //-------------------------------------------------------------------------

    /**
     * Constructs a SignedInfo object from DOM
     *
     * <pre>
     *  Example XML
     * &lt;Signature>
     *    &lt;SignatureMethod Algorithm="http://www.w3.org/2000/09/xmldsig#dsa-sha1"/>
     *    &lt;Reference URI="">
     *      &lt;Transforms>
     *        &lt;Transform Algorithm="http://www.w3.org/2000/09/xmldsig#enveloped-signature"/>
     *        &lt;Transform Algorithm="http://www.w3.org/2001/10/xml-exc-c14n#"/>
     *      &lt;/Transforms>
     *      &lt;DigestMethod Algorithm="http://www.w3.org/2000/09/xmldsig#sha1"/>
     *      &lt;DigestValue>6PP6+lS53YdJYrKKNEuXioBVboA=&lt;/DigestValue>
     *    &lt;/Reference>
     * &lt;/Signature>
     * </pre>
     *
     * @param signatureElement  a segment of an XML document containing the signature Information
     *
     * @return the XML version of the signature information
     */
     static SignedInfo fromDOM( Node signatureElement )
    {
        //Create all Reference objects
        NodeList refList = Helper.findNodeList(signatureElement, "Reference");

        // References keep their document order. Reference.fromDOM throws an Error for a node that
        // is not a Reference. Each URI is resolved from the Signature node, in its document.
        Vector references = new Vector();
        for (int i = 0; i < refList.getLength(); i++)
        {
            Reference r = Reference.fromDOM(refList.item(i));
            r.setTarget((org.w3c.dom.Element) signatureElement);
            references.addElement(r);
        }

        // The canonicalization and signature methods are the ones the document names. As in
        // Transforms.fromDOM, an unknown algorithm becomes an Error. The digest stays null.
        XCanonicalize c14nMethod;
        try
        {
            c14nMethod = XCanonicalize.getXCanonicalize(((org.w3c.dom.Element)Helper.findNodeList(signatureElement, "CanonicalizationMethod").item(0)).getAttribute("Algorithm"));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new Error(e.toString());
        }

        SignedInfo si = new SignedInfo(references, c14nMethod);
        si.setSignatureMethodURI(((org.w3c.dom.Element)Helper.findNodeList(signatureElement, "SignatureMethod").item(0)).getAttribute("Algorithm"));
        return si;
    }

    /**
     * Constructs a XML Document for the current SignedInfo.
     *
     * @return the new XML Document with SignedInfo as the top level
     */
    public Document toDOM()
    {
        Document doc = ResourceFactory.getXMLResource().createDocument();
        DOMHelper _do_ = DOMHelper.getInstance();

        // SignedInfo
        org.w3c.dom.Element siElem = _do_.appendElem(doc, "SignedInfo");

        // CanonicalizationMethod
        org.w3c.dom.Element cmetElem = _do_.appendElem(siElem,"CanonicalizationMethod");
        _do_.appendAttr(cmetElem,"Algorithm", c14nMethod.getNamespaceURI());

        // SignatureMethod
        org.w3c.dom.Element smElem = _do_.createElem(doc,"SignatureMethod");
        // signatureMethodURI is null until a signing key is set on the owning Signature.
        smElem.setAttribute("Algorithm", signatureMethodURI);
        siElem.appendChild(smElem);

        if (DEBUG)
            Helper.dump("toDOM signedInfo before tfms",siElem);

        // Do this for each reference
        int len = references.size();
        for (int i=0; i < len; i++)
        {
            // Get the reference
            Reference refer = (Reference)references.elementAt(i);

            // Do the XPointer and copy the result into a new document
            Node tmp = refer.applyXPath();
            // This is a second deep copy, so transforms that modify their input leave the XPath
            // result untouched.
            Node target = tmp.cloneNode(true);
            // The copy is detached, so it takes the namespace declarations of the original's
            // ancestors, the nearest winning, which the canonical form of the original has.
            for (Node p = tmp.getParentNode(); target.getNodeType() == Node.ELEMENT_NODE
                    && p != null && p.getNodeType() == Node.ELEMENT_NODE; p = p.getParentNode())
            {
                NamedNodeMap attrs = p.getAttributes();
                for (int j = 0; j < attrs.getLength(); j++)
                {
                    Node a = attrs.item(j);
                    if (a.getNodeName().startsWith("xmlns") && !((org.w3c.dom.Element)target).hasAttribute(a.getNodeName()))
                        ((org.w3c.dom.Element)target).setAttributeNS(a.getNamespaceURI(), a.getNodeName(), a.getNodeValue());
                }
            }

            refer.getTransforms().applyTransforms(target);

            // Do the Reference
            org.w3c.dom.Element   refElem = refer.toDOM().getDocumentElement();
            // Every call re-runs the XPath and the transforms. A reference's digest value is still
            // the one cached on its first serialization.
            siElem.appendChild(ResourceFactory.getXMLResource().cloneWithOwner(doc,refElem,true));
        }
        return doc;
    }


    /**
     * Set the digest algorithm used to digest the result of the transformations
     *
     * @param digest the name of the digest algorithm
     *
     * @throws NoSuchAlgorithmException if the algorithm cannot be found
     */
    public void setDigestAlgorithm( String digest ) throws NoSuchAlgorithmException
    {
        // The digest applies only to references added after this call. References already added
        // keep the digest they were given.
        xdigest = XDigest.getXDigest(digest);
    }

    /**
     * Adds a reference. The reference must refer to an URI item using XPath expressions. The
     * reference also must have a digest algorithm and some transformations.
     *
     * @param uri            URI as an XPointer to the element being signed in the document
     *                       (use "" for the root element)
     * @param transformList  a list of XTransforms to apply to the element
     *                       (canonicalization is always appended)
     * @return a reference to the newly created reference
     *
     * @throws NoSuchAlgorithmException  the algorithm was not found, possibly a provider is missing
     * @throws NoSuchElementException    the XPath expression was invalid
     */
    public Reference addReference( String uri, XTransform[] transformList ) throws NoSuchAlgorithmException, NoSuchElementException
    {
        // If there is no digest, there is no ability to add references
        if (xdigest == null)
            throw new NoSuchAlgorithmException("Digest algorithm has not been set");

        // Build references from input parms
        Reference refer = new Reference(uri);
        // The caller's transforms run first, in array order. The canonicalizer is appended last,
        // so the digested bytes come from the fully transformed node. A null or empty array leaves
        // canonicalization as the only step.
        Transforms tfls = new Transforms();
        refer.setTransforms(tfls);

        if (transformList != null)
        {
            int len = transformList.length;
            for (int i=0; i < len; i++)
                tfls.appendTransform(transformList[i]);
        }

        // Add the required canonicalization operation
        tfls.appendTransform(c14nMethod);

        // The same XDigest instance is shared by every reference added while it is set.
        refer.setDigestMethod(xdigest);
        // The order of adding is the order of Reference elements in the output.
        references.addElement(refer);
        return refer;
    }

    /**
     * Returns the canonicalization method used for the SignedInfo.
     *
     * @return the canonicalization method
     */
    public XCanonicalize getC14nMethod()
    {
        return c14nMethod;
    }

    /**
     * Get the canonical form of the signed info
     *
     * @param node  an xml node that needs to be canonicalized
     *
     * @return the canonicalized version of node as a byte array
     */
    public byte[] getCanonicalForm( Node node )
    {
        // A null node falls back to the standalone canonical form.
        if( node == null )
            return getCanonicalForm();

        // Make a document with the root element of node's owner document as the root
        Document   tempDoc = ResourceFactory.getXMLResource().createDocument();

        // SignedInfo is placed under a copy of the document element of the given node's owner
        // document. This keeps that element's namespace declarations in scope during
        // canonicalization. A Document node has no owner document, so passing one throws a
        // NullPointerException.
        Node    ownerElem = node.getOwnerDocument().getDocumentElement();

        // Make a new DOM as the root
        ownerElem = tempDoc.importNode(ownerElem, true);
        tempDoc.appendChild(ownerElem);

        // Import node under ownerElem
        Node   canonNode = toDOM().getDocumentElement();
        canonNode = tempDoc.importNode(canonNode,true);
        ownerElem.appendChild(canonNode);

        // Now do the canonicalization as usual (in DOM)
        return c14nMethod.getCanonicalForm( canonNode );
    }

    /**
     * This method gets the canonical form of the SignedInfo portion of a signature. This is
     * not a digested value of the signedInfo, that is an application.
     *
     * @return a byte array representation of the canonical form of signedinfo
     */
    public byte[] getCanonicalForm()
    {
        // This rebuilds SignedInfo from scratch on each call, re-running every reference's XPath
        // and transforms.
        Document   doc = toDOM();
        return c14nMethod.getCanonicalForm( doc.getDocumentElement() );
    }
}
