/*
 * Wraps an RSA private key in an xenc EncryptedKey document, protected by a pass string. encrypt()
 * serializes the key as a KeyInfo holding an RSA key value. It derives a cipher key from the auth
 * string with XHMAC_SHA1 and Definitions.PRIVATE_HMAC_KEY, encrypts the text with X3DES, and
 * stores the encoded ciphertext in keyInfoBase64, which getXML() places under CipherData.
 * fromDOM() reads that ciphertext back, decrypt() reverses the steps into keyInfo, and
 * getPrivateKey() rebuilds the key from it. setAuth must come before encrypt or decrypt, and
 * decrypt before getPrivateKey.
 */
package com.fentelor.xenc;

import com.prinenex.resource.DOMOperations;
import com.prinenex.resource.ResourceFactory;
import com.prinenex.resource.XMLResource;
import com.prinenex.xpath.XPathAPI;
import com.fentelor.digsig.encode.EncodingHelper;
import com.fentelor.digsig.encode.UtfDataOutputStream;
import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.digsig.keys.XRSAKeyValue;
import com.fentelor.digsig.ops.X3DES;
import com.fentelor.digsig.ops.XHMAC_SHA1;
import com.fentelor.digsig.ops.XMac;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.PrivateKey;
import java.security.interfaces.RSAKey;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EncryptedKey
{
    /**
     * Appends an element with the given local name in the xmlenc namespace, prefixed "xenc";
     * getXML builds its output with it.
     */
    static Element addElement(Node parent, String name)
    {
        return ops.appendElementByExpandedName(parent,
                                               "http://www.w3.org/2001/04/xmlenc#",
                                               "xenc",
                                               name);
    }

    static XMLResource xml = ResourceFactory.getXMLResource();
    static final DOMOperations ops = DOMOperations.getInstance();
    /**
     * A detached element on its own document, used only as the namespace context for XPath; it
     * must be declared after xml and ops because its initializer calls both.
     */
    static final Element xpathScope = ops.appendElementByExpandedName(xml.createDocument(),
                                                                     null, null, "x");

    static {
        // These prefix bindings are what let the "xenc:" steps in fromDOM's XPath expressions
        // resolve.
        ops.setNamespace(xpathScope, "xenc", "http://www.w3.org/2001/04/xmlenc#");
        ops.setNamespace(xpathScope, "xkms", "http://www.xkms.org/schema/xkms-2001-01-20");
        ops.setNamespace(xpathScope, "dsig", "http://www.w3.org/2000/09/xmldsig#");
    }

    private PrivateKey privateKey = null;
    /**
     * Encoded ciphertext, filled by encrypt or fromDOM and read by getXML and decrypt.
     */
    private String keyInfoBase64 = null;
    /**
     * Set only by a successful decrypt; getPrivateKey refuses to run while it is null.
     */
    private XKeyInfo keyInfo = null;
    private String auth = null;

    /**
     * Used only by fromDOM, which fills the ciphertext and nothing else, so the caller still has
     * to call setAuth before decrypt.
     */
    private EncryptedKey() {}

    /**
     * The key is cast to RSAKey in encrypt, so a key that does not implement RSAKey fails there
     * with a ClassCastException.
     */
    public EncryptedKey(PrivateKey privateKey)
    {
        this.privateKey = privateKey;
    }

    private void setCipherText(String cipherText)
    {
        this.keyInfoBase64 = cipherText;
    }

    static public EncryptedKey fromDOM(Document document)
        throws MalformedElementException
    {
        // Exactly one EncryptedKey anywhere below the document is required; zero matches and two
        // or more matches both throw the same "Missing" error.
        NodeList list = (NodeList) XPathAPI.evaluate(".//xenc:EncryptedKey",
                                                     document,
                                                     xpathScope);
        if (list.getLength() != 1) {
            throw new MalformedElementException("Missing <EncryptedKey> element", document);
        }
        Element elem = (Element) list.item(0);

        // CipherData is searched only inside the EncryptedKey found above, and exactly one is
        // required.
        list = (NodeList) XPathAPI.evaluate(".//xenc:CipherData",
                                            elem, xpathScope);
        if (list.getLength() != 1) {
            throw new MalformedElementException("Missing <EncryptedKey:CipherData> element", document);
        }
        elem = (Element) list.item(0);
            
        // Only the first child is read: if it is not a text node the input is rejected, even when
        // text follows it, and any later text nodes are ignored.
        Node n = elem.getFirstChild();
        if (n == null || n.getNodeType() != Node.TEXT_NODE) {
            throw new MalformedElementException("<EncryptedKey:CipherData> does not contain text", document);
        } 
    
        EncryptedKey key = new EncryptedKey();
        key.setCipherText(n.getNodeValue());
        return key;
    }

    public void setAuth(String auth)
    {
        this.auth = auth;
    }

    /**
     * Needs setAuth first and overwrites any earlier ciphertext.
     */
    public void encrypt()
        throws InitializationException
    {
        if (auth == null) {
            throw new InitializationException("No authentication key set");
        }
        XMLResource xml = ResourceFactory.getXMLResource();
        Document document = xml.createDocument();
        XRSAKeyValue rsa = new XRSAKeyValue(document);
        rsa.setRSAKey((RSAKey) privateKey);

        XKeyInfo ki = new XKeyInfo(document);
        ki.setKeyName("No keyname here");
        ki.setKeyValue(rsa);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // An IOException while serializing the KeyInfo is reported as InitializationException.
            publishXMLDocument(ki.getElement(), bos);
        } catch (IOException e) {
            throw new InitializationException("Failed unrolling XKeyInfo");
        }
        // Both this toString and getBytes below use the platform default charset; decrypt rebuilds
        // the text with new String(byte[]), which uses the same default charset.
        String plainText = bos.toString();
        XMac mac = new XHMAC_SHA1();
        // getUTF returns null only when writeUTFOnly throws.
        byte[] macKey = getUTF(auth);
        if (macKey == null) {
            throw new InitializationException("Bad authentication key");
        }
        // The MAC result is the X3DES key, so the same auth string always yields the same key here
        // and in decrypt.
        macKey = mac.getMac(macKey, Definitions.PRIVATE_HMAC_KEY);

        X3DES cipher = new X3DES();
        byte[] cipherText = cipher.encrypt(plainText.getBytes(), macKey);
        this.keyInfoBase64 = EncodingHelper.encode(cipherText, 1);
    }

    private void publishXMLDocument(Element element, OutputStream out) throws IOException
    {
        XMLResource xml = ResourceFactory.getXMLResource();
        xml.publish(element, out, 1);
    }

    /**
     * Produces xenc:EncryptedKey/xenc:CipherData holding the ciphertext, the exact shape fromDOM
     * looks for; it expects encrypt or fromDOM to have set the ciphertext.
     */
    public Document getXML()
    {
        XMLResource xml = ResourceFactory.getXMLResource();
        Document document = xml.createDocument();
        Element root = addElement(document, "EncryptedKey");
        Element data = addElement(root, "CipherData");
        data.appendChild(document.createTextNode(keyInfoBase64));
        
        return document;
    }

    public void decrypt()
        throws InitializationException
    {
        if (keyInfoBase64 == null) {
            throw new InitializationException("Nothing to decrypt");
        }
        if (auth == null) {
            throw new InitializationException("No authentication key set");
        }
        // Decoded with the same mode argument, 1, that encrypt passed to encode.
        byte[] plainText = EncodingHelper.decode(keyInfoBase64, 1);
        
        XMac mac = new XHMAC_SHA1();
        byte[] macKey = getUTF(auth);
        if (macKey == null) {
            throw new InitializationException("Bad authentication key");
        }
        macKey = mac.getMac(macKey, Definitions.PRIVATE_HMAC_KEY);

        X3DES cipher = new X3DES();
        try
        {
            // An IllegalArgumentException from the cipher becomes InitializationException.
            plainText = cipher.decrypt(plainText, macKey);
        }
        catch (IllegalArgumentException e)
        {
            throw new InitializationException("Could not decrypt");
        }
        String s = new String(plainText);

        XMLResource xml = ResourceFactory.getXMLResource();
        try 
        {
            // Surrounding whitespace is trimmed before parsing; the root element of the parsed
            // text becomes the KeyInfo.
            Document document = xml.parseXML(new StringReader(s.trim()));
            keyInfo = new XKeyInfo(document.getDocumentElement());
        }
        catch (java.io.IOException e) 
        {
            throw new InitializationException("Could not parse");
        }
    }

    public PrivateKey getPrivateKey()
        throws InitializationException
    {
        if (keyInfo == null) {
            throw new InitializationException("No private key decrypted", null);
        }
        // The KeyInfo's value is assumed to be an XRSAKeyValue, which is what encrypt writes.
        XRSAKeyValue keyValue = (XRSAKeyValue) keyInfo.getKeyValue();
        try {
            return keyValue.getAsRSAPrivateKey();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new InitializationException(e.toString());
        } catch (java.security.spec.InvalidKeySpecException e) {
            throw new InitializationException(e.toString());
        }
    }

    /**
     * Returns the bytes written by writeUTFOnly, or null if that call throws.
     */
    private byte[] getUTF(String name)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        UtfDataOutputStream dos = new UtfDataOutputStream(bos);
        try {
            dos.writeUTFOnly(name);
        } catch (IOException e) {
            return null;
        }
        return bos.toByteArray();
    }

}
