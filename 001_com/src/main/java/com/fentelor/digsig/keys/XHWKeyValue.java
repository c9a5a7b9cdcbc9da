/*
 * Represents a signing key held in remote hardware, named by a URL whose host and port locate the
 * signing server and whose path carries the box and key indexes. signData hashes the data with
 * SHA-1 and passes the digest to SigningClient.encryptReq, which adds the ASN.1 prefix and sends
 * it over a socket; verification is refused. The name is read from, or written as, the text of a
 * SigningHardware/HardwareSigningKey element. getAsPrivateKey wraps the name in a cached
 * HardwarePrivateKey.
 */
package com.fentelor.digsig.keys;

import com.prinenex.resource.ResourceFactory;
import com.fentelor.digsig.encode.EncodingDefinitions;
import com.fentelor.digsig.encode.EncodingHelper;
import com.fentelor.digsig.util.DOMHelper;
import com.fentelor.xmlsig.HardwarePrivateKey;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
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

public class XHWKeyValue extends XKeyValue implements EncodingDefinitions {

    private static DOMHelper ops = DOMHelper.getInstance();

    private static final String TAG_SIG_NAMESPACE_URI =
            "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
    public static final String TAG_HWKEYVALUE = "HardwareSigningKey";
    public static final String TAG_KEYVALUE = "SigningHardware";

    private Document doc = null;
    private Element keyValue = null;
    private Element topKeyValue = null;
    private String hardwareName = null;
    private byte[] keyBytes = null;
    private int encoding = 1;

    private HardwarePrivateKey key = null;

    public XHWKeyValue(Document doc) {
        this.doc = doc;
    }

    public XHWKeyValue(Document doc, byte[] keyBytes) {
        this.doc = doc;
        this.keyBytes = keyBytes;
    }

    /**
     * Uses the first text child among the siblings, trimmed; keyBytes stays null, and with no text
     * child hardwareName stays null too.
     */
    public XHWKeyValue(Element keyValue) {
        this.doc = keyValue.getOwnerDocument();
        Node node;
        String nodeValue = null;
        node = keyValue.getFirstChild();
        while (node != null) {
            if (node.getNodeType() == Node.TEXT_NODE) {
                nodeValue = node.getNodeValue();
                hardwareName = nodeValue.trim();
                if (hardwareName != null)
                    hardwareName = hardwareName.trim();
                return;
            }
            node = node.getNextSibling();
        }
    }

    public XHWKeyValue(URL keyUrl) {
        hardwareName = keyUrl.toString().trim();
    }

    public String getSignatureMethodURI() {
        return TAG_SIG_NAMESPACE_URI;
    }

    /**
     * Remote signing with a hardware key. The SHA-1 digest of the data is
     * sent to a signing server that uses the hardware to sign it.
     */
    public byte[] signData(byte[] data)
            throws NoSuchAlgorithmException, InvalidKeyException,
            SignatureException, InvalidKeySpecException {

        // get the digest of the data
        MessageDigest md = MessageDigest.getInstance("SHA1");
        // The SHA-1 digest is 20 bytes; encryptReq prepends its 15-byte prefix, so 35 bytes go to
        // the server.
        byte[] digest = md.digest(data);
        try {
            // hardwareName must parse as a URL whose path holds two integers split by slashes or
            // letters: path "/3/7" selects box 3, key 7.
            return SigningClient.encryptReq(hardwareName, digest);
        } catch (IOException e) {
            // Socket and server errors, including a non-zero server code, surface as a
            // SignatureException carrying the IOException's text.
            throw (new SignatureException(e + ""));
        }
    }

    public boolean verifySignature(byte[] data, byte[] signature)
            throws NoSuchAlgorithmException, InvalidKeyException,
            SignatureException, InvalidKeySpecException {
        throw new InvalidKeyException("Hardware Keys do not verify!");
    }

    public Element getElement() {
        // The cache is tested on keyValue; when neither a name nor key bytes exist, nothing is
        // built and null is returned.
        if (keyValue == null) {
            makeElement();
        }
        return topKeyValue;
    }

    private synchronized void makeElement() {
        if (keyBytes == null && hardwareName == null) {
            return;
        }
        // Objects built from a URL have no document, so one is created here on first use and kept.
        if (doc == null) {
            doc = ResourceFactory.getXMLResource().createDocument();
        }

        topKeyValue = ops.createElem(doc, TAG_KEYVALUE);
        keyValue = ops.appendElem(topKeyValue, TAG_HWKEYVALUE);
        // The hardware name (the key's URL) is written as is, as the parsing constructor reads it.
        Text text = doc.createTextNode(hardwareName != null ? hardwareName
                : EncodingHelper.encode(keyBytes, encoding));
        keyValue.appendChild(text);
    }

    public synchronized void setEncoding(int encoding) {
        if (this.encoding == encoding) {
            return;
        }
        // The encoding only affects the key-bytes case; a hardware name is written unchanged in
        // any encoding.
        this.encoding = encoding;
        keyValue = null;
        topKeyValue = null;
    }

    public synchronized PublicKey getAsPublicKey() throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {
        throw (new InvalidKeySpecException("Error, Hardware Keys are always Private"));
    }

    public synchronized PrivateKey getAsPrivateKey()
            throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {
        // The HardwarePrivateKey is created once from hardwareName and reused; a name that is not
        // a valid URL becomes an InvalidKeySpecException.
        if (key == null) {
            try {
                key = new HardwarePrivateKey(new URL(hardwareName));
            } catch (MalformedURLException e) {
                throw (new InvalidKeySpecException(e.toString()));
            }
        }
        return key;
    }
}
