package com.fentelor.digsig.elements;

import com.fentelor.digsig.encode.EncodingHelper;
import com.fentelor.digsig.ops.XDigest;
import com.fentelor.digsig.ops.XPathTransform;
import com.fentelor.digsig.util.DOMHelper;
import com.fentelor.digsig.util.Helper;
import com.fentelor.resource.ResourceFactory;

import java.security.NoSuchAlgorithmException;
import java.util.NoSuchElementException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Reference implements Element
{
    private Transforms transforms;
    private XDigest digestMethod;
    private String id;       // passed on toDOM()
    private String digestValue;
    private org.w3c.dom.Element target;
    private static boolean DEBUG=false;

    Reference (String id)
    {
        this.id=id;
    }

    // used in setup
    void setTransforms(Transforms t)
    {
        transforms=t;
    }

    void setDigestMethod(XDigest d)
    {
        digestMethod = d;
    }

    Transforms getTransforms()
    {
        return transforms;
    }

    /**
     * Digests the final bytes of the transform chain and encodes them with EncodingHelper. The
     * result is cached, so running the transforms again later does not change it.
     */
    String getDigestValue()
    {
        if(digestValue == null)
            digestValue = EncodingHelper.encode(digestMethod.getDigest(transforms.getResult()), 1);
        return digestValue;

    }

    public void setTarget(org.w3c.dom.Element target)
    {
        this.target=target;
    }

    /**
     * Resolves id as an XPointer against target; for example, "#abc" is the form addReference
     * builds. Any failure is printed and rethrown as NoSuchElementException with the same message.
     */
    Node applyXPath() throws NoSuchElementException
    {
        if(DEBUG)
            Helper.dump("applyXPath",target);
        try {
        return XPathTransform.evalXPointer(target,id);
    }
    catch(Exception e)
    {
        e.printStackTrace();
        throw new NoSuchElementException(e.getMessage());
    }
    }

    /**
     * Rebuilds a reference from its Transforms child, its URI attribute and its DigestMethod
     * Algorithm. A wrong element name or an unknown digest algorithm raises an Error. The target
     * is left unset for the caller to supply.
     */
    static Reference fromDOM(Node n)
    {
        String localname=DOMHelper.getInstance().getLocalName(n);
        if(! "Reference".equals(localname))
            throw new Error("This is not a Reference node "+ n);

        Transforms t=Transforms.fromDOM(Helper.findNode(n, "Transforms"));
        Reference retval = new Reference(((org.w3c.dom.Element) n).getAttribute("URI"));
        retval.setTransforms(t);
        org.w3c.dom.Element dm = (org.w3c.dom.Element) Helper.findNode(n, "DigestMethod");
        try {
            retval.setDigestMethod(XDigest.getXDigest(dm.getAttribute("Algorithm")));
        } catch(NoSuchAlgorithmException e) {
            throw new Error(e.toString());
        }
        return retval;
    }


    public Document toDOM()
    {
        Document d = ResourceFactory.getXMLResource().createDocument();
        DOMHelper ops = DOMHelper.getInstance();
        org.w3c.dom.Element ref = ops.appendElem(d, "Reference");
        ref.setAttribute("URI", id);

        org.w3c.dom.Element transformElement=transforms.toDOM().getDocumentElement();
        ref.appendChild(  ResourceFactory.getXMLResource().cloneWithOwner(d, transformElement, true));

        // The algorithm URI comes from the digest object. If no digest is cached yet, the
        // DigestValue text is computed at this point.
        ops.appendAttr(ops.appendElem(ref, "DigestMethod"),
            "Algorithm", digestMethod.getNamespaceURI());
        org.w3c.dom.Element dv = ops.appendElem(ref, "DigestValue");
        dv.appendChild(d.createTextNode(getDigestValue()));

        return d;
    }
}
