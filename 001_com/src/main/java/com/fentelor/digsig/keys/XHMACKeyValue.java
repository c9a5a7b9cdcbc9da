/*
 * Holds an HMAC-SHA1 key as raw bytes and moves it between memory and a KeyValue/HMACKeyValue
 * element whose text is the key in the current encoding. signData computes the MAC with
 * XHMAC_SHA1, and verifySignature recomputes it and compares the result. getElement builds the
 * element lazily and caches it until setEncoding changes the encoding. The key cannot be handed
 * out as a public or private key.
 */
package com.fentelor.digsig.keys;

import com.fentelor.digsig.encode.EncodingDefinitions;
import com.fentelor.digsig.encode.EncodingHelper;
import com.fentelor.digsig.ops.XHMAC_SHA1;
import com.fentelor.digsig.ops.XMac;
import com.fentelor.digsig.util.DOMHelper;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class XHMACKeyValue extends XKeyValue implements EncodingDefinitions {
    private static DOMHelper ops = DOMHelper.getInstance();
    public static final String TAG_SIG_NAMESPACE_URI = "http://www.w3.org/2000/09/xmldsig#hmac-sha1";
    static final boolean MASSIVE_DEBUG = false;
    public static final String TAG_HMACKEYVALUE = "HMACKeyValue";
    public static final String TAG_KEYVALUE = "KeyValue";


    private Document doc = null;
    private Element keyValue = null;
    private Element topKeyValue = null;
    private byte[] keyBytes = null;
    private int encoding = 1;

    private XMac xmac = new XHMAC_SHA1();

    public XHMACKeyValue(Document doc) {
        this.doc = doc;
    }

    public XHMACKeyValue(Document doc, byte[] hmac) {
        this.doc = doc;
        this.keyBytes = hmac;
    }

    public XHMACKeyValue(Element keyValue) {
        Node node;
        // Accepts either the KeyValue wrapper or the inner element. A wrapper is kept as
        // topKeyValue, so getElement returns it without rebuilding, and its first child element
        // holds the key.
        if (ops.getLocalName(keyValue).equals(TAG_KEYVALUE)) {
            topKeyValue = keyValue;
            keyValue = ops.firstElementChild(keyValue);
        }
        this.keyValue = keyValue;
        this.doc = keyValue.getOwnerDocument();
        String nodeValue = null;
        node = keyValue.getFirstChild();
        // The key is decoded only when the first child is a text node; otherwise keyBytes stays
        // null and makeElement builds nothing.
        if (node != null && node.getNodeType() == Node.TEXT_NODE) {
            nodeValue = node.getNodeValue();
            keyBytes = EncodingHelper.decode(nodeValue, encoding);
        }
    }

    public String getSignatureMethodURI() {
        return TAG_SIG_NAMESPACE_URI;
    }

    /**
     * Returns the signature value for the given data using this key.
     */
    public byte[] signData(byte[] data)
            throws NoSuchAlgorithmException, InvalidKeyException,
            SignatureException, InvalidKeySpecException {
        return xmac.getMac(data, keyBytes);
    }

    /**
     * Verifies the given signature for the given data using this key.
     */
    public boolean verifySignature(byte[] data, byte[] signature)
            throws NoSuchAlgorithmException, InvalidKeyException,
            SignatureException, InvalidKeySpecException {
        byte[] value = signData(data);
        // MessageDigest.isEqual compares the whole arrays, so a signature of a different length or
        // with any differing byte yields false.
        return (MessageDigest.isEqual(value, signature));
    }

    public Element getElement() {
        if (topKeyValue == null) {
            makeElement();
        }
        return topKeyValue;
    }

    /**
     * Returns without building when there is no key, so getElement then returns null.
     */
    private synchronized void makeElement() {
        if (keyBytes == null) {
            return;
        }
        topKeyValue = ops.createElem(doc, TAG_KEYVALUE);
        keyValue = ops.appendElem(topKeyValue, TAG_HMACKEYVALUE);
        Text text = doc.createTextNode(EncodingHelper.encode(keyBytes, encoding));
        keyValue.appendChild(text);
    }

    public synchronized void setEncoding(int encoding) {
        if (this.encoding == encoding) {
            return;
        }
        // Dropping both cached elements makes the next getElement re-encode keyBytes in the new
        // encoding; setting the same value keeps the cache.
        this.encoding = encoding;
        keyValue = null;
        topKeyValue = null;
    }

    /**
     * HMAC keys are symmetric, so both conversions always throw.
     */
    public synchronized PublicKey getAsPublicKey() throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {
        throw new java.security.spec.InvalidKeySpecException("Error, This is a HMACKey");
    }

    public synchronized PrivateKey getAsPrivateKey()
            throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {
        throw new java.security.spec.InvalidKeySpecException("Error, This is a HMACKey");
    }
}
