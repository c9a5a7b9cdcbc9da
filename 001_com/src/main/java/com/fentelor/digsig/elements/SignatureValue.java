/*
 * Holds the raw signature bytes and an optional Id, and converts them to and from a SignatureValue
 * element. That element's text is the bytes encoded by EncodingHelper, and fromDOM decodes the
 * text back the same way.
 */
package com.fentelor.digsig.elements;

import com.fentelor.digsig.encode.EncodingHelper;
import com.fentelor.digsig.util.DOMHelper;
import com.fentelor.digsig.util.Helper;
import com.fentelor.resource.ResourceFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A signature value
 */

public class SignatureValue implements Element
{
    private static DOMHelper ops = DOMHelper.getInstance();
    private String id=null;

    private byte[] value;

    public void setValue(byte[] value)
    {
        this.value=value;
    }

    void setId(String id)
    {
        this.id=id;
    }

    public Document toDOM()
    {
        Document doc = ResourceFactory.getXMLResource().createDocument();
        DOMHelper ops = DOMHelper.getInstance();
        org.w3c.dom.Element sv = ops.appendElem(doc, "SignatureValue");
        if(id != null)
            sv.setAttribute("Id", id);
        // The value must already be set through setValue or fromDOM, because it is encoded here as
        // the element's only text.
        sv.appendChild(doc.createTextNode(EncodingHelper.encode(value, 1)));
        return doc;
    }

    public static SignatureValue fromDOM(Node basenode)
    {
        SignatureValue v = new SignatureValue();

        Node n = Helper.findNode(basenode, "SignatureValue");

        if(n != null)
        {
            v.setId( ((org.w3c.dom.Element)n).getAttribute("Id"));
            // Only the first child is decoded, so the text is expected in a single node. An
            // element with no children leaves the value null.
            if(n.getFirstChild() != null)
                v.setValue(EncodingHelper.decode(n.getFirstChild().getNodeValue(), 1));
        }

        return v;
    }
}
