package com.fentelor.xmlsig.elements;

import com.fentelor.digsig.elements.Element;
import com.fentelor.digsig.encode.EncodingHelper;
import com.fentelor.digsig.ops.XDigest;
import com.fentelor.digsig.ops.XPathTransform;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.xmlsig.util.DOMHelper;
import com.fentelor.xmlsig.util.Helper;

import java.security.NoSuchAlgorithmException;
import java.util.NoSuchElementException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The reference expressed in XPointer that identifies the object being signed. This class can be used to create and sign
 * arbitrary XML (XML is signed instead of bytes).
 *
 * <PRE>
 * The <Reference> element points to the XML item being signed.
 * A Reference element can refer to an local element or to an external object
 *
 * <!ELEMENT Reference (Transforms?, DigestMethod, DigestValue)>
 * <!ATTLIST Reference
 *      id ID #IMPLIED
 *      URI CDATA #REQUIRED
 *      Type (Self | External) #IMPLIED
 * >
 *
 * EXAMPLE:
 * &lt;?xml version="1.0"?>
 * &lt;Acme>
 *      &lt;something id="foo">
 *              &lt;canonicalization method="c14n" />
 *              &lt;signature method="RSA-PKPLP" />
 *              &lt;base64>12412938182739182731723<![CDATA[=]]>&lt;/base64>
 *      &lt;/something>
 *      &lt;Signature>
 *              &lt;signedinfo>
 *                      &lt;signaturemethod method="DSA-PKPLP"/>
 *                      &lt;reference linktype="self" uri="#foo" />
 *              &lt;/signedinfo>
 *              &lt;signaturevalue>&lt;/signaturevalue>
 *      &lt;/Signature>
 * &lt;/Acme>
 * </PRE>
 *
 */
public class Reference implements Element
{
    /** Transformation applied to the object being signed, referenced by URI */
    private Transforms  transforms;

    /** Method of digesting the result */
    private XDigest digestMethod;

    /** Id that uniquely identifies this element */
    private String id;

    /** The result of applying the algorithm and transform to the reference */
    private String digestValue;

    /** The target element being signed (self reference) */
    private org.w3c.dom.Element  target;

    /** The namespaces to be included in the XPATH */
    private String[] namespaces = null;

    private static boolean DEBUG = false;

    //-------------------------------------------------------------------------
    //                  R/ W for all properties of this reference
    //-------------------------------------------------------------------------

    /**
     * Constructor
     *
     * @param id the unique identifier of this element
     */
    Reference( String id )
    {
        this.id = id;
    }

    /**
     * Set the series of transformations applied to this reference
     *
     * @param transforms the series of transformations applied to this reference
     */
    void setTransforms( Transforms transforms )
    {
        this.transforms = transforms;
    }

    private boolean enveloping = false;

    /**
     * 	Create an enveloping signature using an Object element.
     */
    public void setEnveloping()
    {
        enveloping = true;
    }

    /**
     * Set the namespaces to be included in the XPATH
     *
     * @param namespaces the list of namespaces taken from the bottom and up
     */
    public void setNamespaces( String[] namespaces )
    {
        // The array is kept as given, null by default, and is passed unchanged to evalXPointer
        // along with the id.
        this.namespaces = namespaces;
    }

    /**
     * Set the digest method applied to the result of the transformations
     *
     * @param digestMethod     The algorithm (a.k.a. the URI) that describes the method of creating this signature
     */
    void setDigestMethod( XDigest digestMethod )
    {
        this.digestMethod = digestMethod;
    }

    /**
     * Return the series of transformations applied to this reference
     *
     * @return the series of transformations applied to this reference
     */
    Transforms getTransforms()
    {
        return transforms;
    }

    /**
     * Return the result of digesting/encoding the transformed XML
     *
     * @return the encoded digested result of the transformations that were applied
     */
    String getDigestValue()
    {
        // The digest is computed once and cached. It reads the bytes left by
        // transforms.applyTransforms, so that must have run first. Later changes to the
        // transforms, the digest method or the target do not refresh a value already cached.
        if (digestValue == null)
            digestValue = EncodingHelper.encode(digestMethod.getDigest(transforms.getResult()), 1);

        return digestValue;
    }

    /**
     * Set the target element to be signed
     *
     * @param target An element retrieved by the webserver, for example
     */
    public void setTarget( org.w3c.dom.Element target )
    {
        this.target = target;
    }

    /**
     * Set this XPATH ID
     *
     * @param id an XPath id
     */
    public void setId( String id )
    {
        this.id = id;
    }

    /**
     * Perform the actual XPATH operations on the cloned target
     *
     * @return the result of applying the XPath operations
     *
     * @throws NoSuchElementException among other causes exceptions could be thrown
     */
    public Node applyXPath() throws NoSuchElementException
    {
        if ( DEBUG )
            Helper.dump(this, "applyXPath, id=" + id, target);
        // The target is deep-cloned so that XPointer evaluation cannot alter the caller's element.
        // Any failure becomes a NoSuchElementException, including a target that was never set (a
        // NullPointerException from cloneNode).
        try
        {
            // Clone the target here
            return XPathTransform.evalXPointer((org.w3c.dom.Element)target.cloneNode(true), id, namespaces);
        }
        catch (Exception e)
        {
            // The full stack trace goes only to stderr. The rethrown exception keeps just the
            // message, which may be null, and has no cause attached.
            e.printStackTrace();
            throw new NoSuchElementException(e.getMessage());
        }
    }

    //-------------------------------------------------------------------------
    //                     public utility operations
    //-------------------------------------------------------------------------

    /**
     * Constructs a Reference from a dom.
     * <pre>
     * &lt;Reference URI=&quot;&quot;&gt;
     *     &lt;Transforms&gt;
     *       &lt;Transform Algorithm=&quot;http://www.w3.org/2000/09/xmldsig#enveloped-signature&quot;/&gt;
     *       &lt;Transform Algorithm=&quot;http://www.w3.org/2001/10/xml-exc-c14n#&quot;/&gt;
     *     &lt;/Transforms&gt;
     *     &lt;DigestMethod Algorithm=&quot;http://www.w3.org/2000/09/xmldsig#sha1&quot;/&gt;
     *     &lt;DigestValue&gt;6PP6+lS53YdJYrKKNEuXioBVboA=&lt;/DigestValue&gt;
     *   &lt;/Reference&gt;
     * </pre>
     *
     * @param refDoc Reference document fragment.
     * @return new Reference object.
     */
    static Reference fromDOM( Node refDoc )
    {
        // Check we have the right document root
        if (! "Reference".equals(DOMHelper.getInstance().getLocalName(refDoc)))
            throw new Error("This is not a Reference node " + refDoc);

        //Retrieve the Transforms
        Transforms tfm = Transforms.fromDOM(refDoc);
        // The id comes from the URI attribute that toDOM writes. The DOM returns an empty string,
        // not null, when that attribute is absent. The digest method is the one the element names.
        Reference ref = new Reference(((org.w3c.dom.Element)refDoc).getAttribute("URI"));
        ref.setTransforms(tfm);
        try
        {
            ref.setDigestMethod(XDigest.getXDigest(((org.w3c.dom.Element)Helper.findNodeList(refDoc, "DigestMethod").item(0)).getAttribute("Algorithm")));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new Error(e.toString());
        }
        return ref;
    }

    /**
     * Constructs a DOM from a Reference.
     *
     * @return a DOM representation of this reference.
     */
    public Document toDOM()
    {
        Document doc = ResourceFactory.getXMLResource().createDocument();
        DOMHelper _do_ = DOMHelper.getInstance();

        //create the Reference
        org.w3c.dom.Element refTag = _do_.appendElem( doc, "Reference" );
        // The id is written as the URI attribute. The same string is the XPointer that applyXPath
        // evaluates.
        refTag.setAttribute("URI",id);

        //create the Transforms
        org.w3c.dom.Element tfms = transforms.toDOM().getDocumentElement();
        // Transforms builds its own document, so its element is cloned into doc before appending.
        // Appending a node owned by another document raises WRONG_DOCUMENT_ERR.
        refTag.appendChild(ResourceFactory.getXMLResource().cloneWithOwner(doc,tfms,true));

        //create the DigestMethod
        org.w3c.dom.Element dMethod = _do_.appendElem( refTag, "DigestMethod" );
        _do_.appendAttr( dMethod, "Algorithm", digestMethod.getNamespaceURI());

        //create the DigestValue
        org.w3c.dom.Element digValue = _do_.appendElem( refTag, "DigestValue" );
        // On the first call this computes and caches the digest, so the transforms must already
        // have been applied.
        digValue.appendChild(doc.createTextNode( getDigestValue() ));

        return doc;
    }
}
