package com.fentelor.digsig.elements;

import com.fentelor.digsig.util.DOMHelper;
import com.fentelor.digsig.util.Helper;
import com.fentelor.resource.ResourceFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class KeyInfo implements Element
{
    Node keyInfoNode=null;
    Node certificateNode=null;

    public KeyInfo()
    {}

    private KeyInfo(Node keyInfoNode)
    {
        setVerifyingKey(keyInfoNode);
    }

    public Document toDOM()
    {
        Document doc = ResourceFactory.getXMLResource().createDocument();
        DOMHelper ops = DOMHelper.getInstance();
        Node keyInfo = ops.appendElem(doc, "KeyInfo");

        // Stored nodes are cloned with doc as owner before being appended, because a DOM node can
        // only be appended inside its own document. A null field is skipped, so with neither set
        // the result is an empty KeyInfo element.
        if(keyInfoNode != null)
            keyInfo.appendChild(ResourceFactory.getXMLResource().cloneWithOwner(doc, keyInfoNode, true));
        if(certificateNode != null)
            keyInfo.appendChild(ResourceFactory.getXMLResource().cloneWithOwner(doc, certificateNode, true));

        return doc;
    }

    public static KeyInfo fromDOM(Node basenode)
    {
        Node n = Helper.findNode(basenode, "KeyInfo");
        // the template's KeyInfo gives its key and certificate, not itself
        KeyInfo k = new KeyInfo(n == null ? null : Helper.findNode(n, "KeyValue"));
        // Without a KeyInfo node, both the key and the certificate stay null.
        if(n != null)
            k.setCertificate(Helper.findNode(n, "X509Data"));
        return k;
    }

    public void setVerifyingKey(Node ki)
    {
        keyInfoNode = ki;
    }

    public void setCertificate(Node cert)
    {
        certificateNode = cert;
    }
}
