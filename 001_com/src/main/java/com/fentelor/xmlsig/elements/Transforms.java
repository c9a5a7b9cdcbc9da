package com.fentelor.xmlsig.elements;

import com.fentelor.digsig.elements.Element;
import com.fentelor.digsig.ops.XAlgorithm;
import com.fentelor.digsig.ops.XCanonicalize;
import com.fentelor.digsig.ops.XTransform;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.xmlsig.util.DOMHelper;
import com.fentelor.xmlsig.util.Helper;

import java.security.NoSuchAlgorithmException;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 *     A sequence of possible operations to transform data. Transforms are used to transform the
 * data in a document before the data is digested. Each operation is represented as an XTransform.
 * XTransform is an extension to the idea of digests (XDigest)
 *
 *     However the output from a transform is not always byte[]. It can be used as an input to other
 * transforms. For example, it can be a DOM (the result of an XPath transform). However the output of a
 * digest operation is always byte[].
 *
 * <pre>
 * &lt;?xml version="1.0"?>
 * &lt;Acme>
 *     &lt;something id="foo">
 *             &lt;tag>&lt;SignedInfo>...&lt;/SignedInfo>&lt;/tag>
 *             &lt;tag>&lt;Signature algo="DSA">...&lt;/Signature>&lt;/tag>
 *     &lt;/something>
 *     &lt;Signature id="signed">
 *             &lt;signedinfo>
 *                     &lt;signaturemethod method="DSA"/>
 *                     &lt;transforms>
 *                             &lt;transform algo="XSLT">
 *                             &lt;!-- everything in object underneath acme -->
 *                             &lt;xsl:template match="/Acme/*">
 *                                     &lt;xsl:copy>&lt;xsl:apply-templates/>&lt;/xsl:copy>
 *                             &lt;/xsl:template>
 *                     &lt;/transform>
 *             &lt;/transforms>
 *     &lt;/signedinfo>
 *     &lt;signatureValue>Jd9IN/dS/gdGt0fvmOFnOe/gy8FmLCSD6ZYUp3x0pxI=&lt;/signatureValue>
 * &lt;/Signature>
 * &lt;/Acme>
 * </pre>
 *
 */
public class Transforms implements Element
{
    /** the list of XTransforms that will be applied in order */
    private Vector transforms = new Vector();

    /** result of calling transform on the reference */
    private byte[] result;

    // Internal debug flag
    private static boolean  DEBUG = false;

    /**
     * Default constructor
     */
    Transforms()
    {}

    /**
     * Add a XAlgorithm transformation to the list
     *
     * @param tfl a transform, a digest or a canonicalizer
     */
    void appendTransform( XAlgorithm tfl )
    {
        // Items run and are written out in the order they were appended. Duplicates are kept.
        transforms.addElement(tfl);
    }

    /**
     * Apply the 0 or more transformations to the reference. The result is stored internally and
     * can be accessed via getResult()
     *
     * @param nodeToTransform  the xml Node to transform
     */
    void applyTransforms( Node nodeToTransform )
    {
        int len = transforms.size();
        // Each XTransform receives the previous transform's output. A canonicalizer does not
        // replace the node. Later transforms still act on the node, and a later canonicalizer
        // overwrites result. With an empty list, result keeps its previous value.
        Node  transformedResult = nodeToTransform;

        // Apply each transform - the last being a canonicalization
        for (int i=0; i < len; i++)
        {
            // An item that is not an XAlgorithm throws a ClassCastException. Items that are
            // neither a canonicalizer nor an XTransform are skipped with a message.
            XAlgorithm t = (XAlgorithm)transforms.elementAt(i);

            // If its a canonicalizer, then apply it and save the result
            // Warning: This will currently do more than 1 canonicalization
            //          if it occurs more than once in the list
            if (t instanceof XCanonicalize)
            {
                // Apply the canonicalization
                XCanonicalize canon = (XCanonicalize)t;

                result = canon.getCanonicalForm(transformedResult);
                if ( DEBUG )
                    Helper.dump(this, "canon", result);

                if ( DEBUG )
                {
                    System.err.println("Canonicalized node=");
                    // This decodes with the platform default charset, so it is for debugging only.
                    System.err.println(new String(result));
                }


            }
            // Otherwise just apply the transform to the input source
            else if (t instanceof XTransform)
            {
                // Transform the current node
                transformedResult = ((XTransform)t).transform(transformedResult);
            }
            else
                System.err.println("Transform not valid: " + t);
        }
    }

    //-------------------------------------------------------------------------
    //                     public utility operations
    //-------------------------------------------------------------------------

    /**
     * Extracts the Transforms when given SignedInfo Node
     *
     * <pre>
     * Example XML
     * &lt;Signature>
     *    &lt;SignatureMethod Algorithm="http://www.w3.org/2000/09/xmldsig#dsa-sha1"/>
     *    &lt;Reference URI="">
     *      &lt;Transforms>
     *          &lt;Transform Algorithm="http://www.w3.org/2000/09/xmldsig#enveloped-signature"/>
     *          &lt;Transform Algorithm="http://www.w3.org/2001/10/xml-exc-c14n#"/>
     *      &lt;/Transforms>
     * ...
     * </pre>
     *
     * @param refDoc  segment of SignedInfo XML Document.
     * @return extracted Transforms
     */
    static Transforms fromDOM( Node refDoc )
    {
        DOMHelper _do_ = DOMHelper.getInstance();
        // A node that is not named Transforms is rejected with an Error by the check below.
        Node tfms = Helper.findNode(refDoc, "Transforms");

        // Do a sanity check
        if (! "Transforms".equals(_do_.getLocalName(tfms)))
            throw new Error("This is not a Transforms node " + tfms);

        Transforms trs = new Transforms();
        // Only element children are visited, in document order. Only each Algorithm attribute is
        // read, and an absent one is passed on as an empty string.
        org.w3c.dom.Element    curTfm = _do_.firstElementChild(tfms);
        while (curTfm != null)
        {
            String alg = curTfm.getAttribute("Algorithm");
            try
            {
                // Make an XML_Transform algo
                XAlgorithm xa = XAlgorithm.getXAlgorithm(alg);
                trs.appendTransform(xa);
            }
            catch (NoSuchAlgorithmException e)
            {
                // The checked exception becomes an unchecked Error. Parsing stops at the first
                // unknown algorithm.
                throw new Error(e.toString());
            }

            curTfm = _do_.nextElementSibling(curTfm);
        }

        return trs;
    }

    /**
     * Returns the XML representation
     *
     * @return a XML document with the Transforms as the top level node
     */
    public Document toDOM()
    {
        Document doc = ResourceFactory.getXMLResource().createDocument();
        DOMHelper _do_ = DOMHelper.getInstance();

        // Transforms
        Node tfElem = _do_.appendElem(doc, "Transforms");

        int len = transforms.size();
        for (int i=0; i < len; i++)
        {
            XAlgorithm t = (XAlgorithm)transforms.elementAt(i);

            // If its a canonicalizer, write its namespace URI as a Transform element
            if (t instanceof XCanonicalize)
            {
                // The transform needs to be the Canonicalization namespace URI
                XCanonicalize   xc = (XCanonicalize)t;

                // A canonicalizer is written as a bare Transform carrying only its namespace URI.
                // An XTransform builds its own element.
                org.w3c.dom.Element    tElem = _do_.appendElem(tfElem,"Transform");
                _do_.appendAttr(tElem,"Algorithm",xc.getNamespaceURI());
            }
            else if (t instanceof XTransform)
            {
                // Add the transform's own element
                tfElem.appendChild(((XTransform)t).makeElement(doc));
            }
            else
                System.err.println("Transform not valid: " + t);
        }
        return doc;
    }

    /**
     * Returns the transformation output
     * Note - this has to be serialized to a byte array for signing
     *
     * @return  the transformation output
     */
    byte[] getResult()
    {
        // This is null until applyTransforms has run a canonicalizer. The array itself is
        // returned, not a copy.
        return result;
    }
}
