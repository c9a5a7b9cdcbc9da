package com.fentelor.digsig.elements;

import com.fentelor.digsig.ops.XAlgorithm;
import com.fentelor.digsig.ops.XCanonicalize;
import com.fentelor.digsig.ops.XTransform;
import com.fentelor.digsig.util.DOMHelper;
import com.fentelor.resource.ResourceFactory;

import java.security.NoSuchAlgorithmException;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Merely a holder of transformable objects
 *
 */
public class Transforms implements Element
{
    private Vector transforms;

    /**
     * Bytes from the most recent canonicalizer run; null until applyTransforms reaches one.
     */
    private byte[] result;

    Transforms()
    {
        transforms=new Vector();
    }

    void appendTransform(XAlgorithm algorithm)
    {
        transforms.addElement(algorithm);
    }

    void applyTransforms(Node n)
    {
        int size = transforms.size();
        Node current=n;
        for (int l=0; l < size; l++)
        {
            XAlgorithm xalg = (XAlgorithm) transforms.elementAt(l);
            // A canonicalizer does not change current, so later steps still see the node it was
            // given. With several canonicalizers, only the last one's bytes remain. Algorithms of
            // neither kind are skipped.
            if(xalg instanceof XCanonicalize)
            {
                XCanonicalize c = (XCanonicalize) xalg;
                result = c.getCanonicalForm(current);

            } else if (xalg instanceof XTransform)
            {
                XTransform t = (XTransform) xalg;
                current = t.transform(current);
            }
        }
    }

    // convenience method for dig sig
    static Transforms fromDOM(Node n)
    {
        DOMHelper ops = DOMHelper.getInstance();

        String localname = ops.getLocalName(n);
        if(! "Transforms".equals(localname))
            throw new Error("This is not a Transforms node "+ n);

        Transforms t = new Transforms();

        // Every child element counts as a transform, whatever its name. An unknown Algorithm URI
        // aborts with an Error.
        org.w3c.dom.Element transform = ops .firstElementChild(n);
        while(transform != null)
        {
            String transformURI = transform.getAttribute("Algorithm");

            try
            {
                XAlgorithm x = XAlgorithm.getXAlgorithm(transformURI);
                t.appendTransform(x);
            }
            catch(NoSuchAlgorithmException e)
            {
                throw new Error(e.toString());
            }

            transform = ops.nextElementSibling(transform);
        }

        return t;
    }

    public Document toDOM()
    {
        Document d = ResourceFactory.getXMLResource().createDocument();
        DOMHelper ops = DOMHelper.getInstance();

        Node transforms = ops.appendElem(d, "Transforms");

        int size = this.transforms.size();
        for (int l=0; l < size; l++)
        {
            XAlgorithm xalg = (XAlgorithm) this.transforms.elementAt(l);
            if(xalg instanceof XCanonicalize)
            {
                // A canonicalizer is written as a plain Transform element carrying its URI,
                // whereas other transforms build their own element through makeElement.
                ops.appendAttr(ops.appendElem(transforms, "Transform"), "Algorithm", ((XCanonicalize) xalg).getNamespaceURI());
            } else if (xalg instanceof XTransform)
            {
                XTransform transform = (XTransform) xalg;
                transforms.appendChild(transform.makeElement(d));
            }
        }

        return d;
    }

    byte[] getResult()
    {
        return result;
    }

}
