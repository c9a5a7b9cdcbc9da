/*
 * Reads a JKS keystore from the user's home directory and prints the private key and the
 * certificate under one alias, each as a KeyInfo XML document. certToKeyInfo builds the
 * certificate's document: a fixed key name, an RSA key value taken from the certificate's public
 * key, and the certificate as X509 data, all inside the document it returns. main converts the
 * private key through KeyConverter, then the certificate through certToKeyInfo, and prints both.
 */
package com.fentelor.xmlsig.node;

import com.prinenex.resource.ResourceFactory;
import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.digsig.keys.XRSAKeyValue;
import com.fentelor.resource.XMLResource;
import com.fentelor.xmlsig.tools.KeyConverter;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class KeyPair {

    public static Document certToKeyInfo(X509Certificate cert)
        throws CertificateException
    {
        XMLResource xmlr = ResourceFactory.getXMLResource();
        Document doc = xmlr.createDocument();
        XKeyInfo keyInfo = new XKeyInfo(doc);
        keyInfo.setKeyName("Public Key");
        // The cast only works for RSA keys; a certificate holding any other key type throws
        // ClassCastException here.
        RSAPublicKey pubKey = (RSAPublicKey) cert.getPublicKey();
        keyInfo.setKeyValue(new XRSAKeyValue(doc, pubKey));
        keyInfo.addX509(cert);
        Element keyInfoElem = keyInfo.getElement();
        doc.appendChild(doc.importNode(keyInfoElem, true));
        return doc;
    }
    static final File USER_DIR     = new File(System.getProperty("user.dir"));
    static final File USER_HOME     = new File(System.getProperty("user.home"));
    static final String keyStoreType = "jks";
    static final String keyStoreName = "test.keystore";
    static final String storePass = "storepass";
    static final String keyAlias = "rely4";

    public static void main(String[] args) {
        try {
            USER_DIR.toURL();
            USER_HOME.toURL();
            XMLResource xmlr = ResourceFactory.getXMLResource();
            /* Load the keystore and convert everything to KeyInfo */
            KeyStore ks = KeyStore.getInstance(keyStoreType);

            // The store is opened from the home directory, not the working directory, and the same
            // password unlocks both the store and the key entry.
            ks.load(new FileInputStream(new File(USER_HOME, keyStoreName)),
                    storePass.toCharArray());
            PrivateKey priv = (PrivateKey)
                ks.getKey(keyAlias, storePass.toCharArray());
            Document doc = KeyConverter.privateKeyToKeyInfo(priv);
            xmlr.publish(doc, System.out, 1);

            // If the alias has no certificate, a null reaches certToKeyInfo and the resulting
            // exception is caught and printed below.
            doc = certToKeyInfo((X509Certificate) ks.getCertificate(keyAlias));
            xmlr.publish(doc, System.out, 1);
        } catch (Exception err) {
            err.printStackTrace(System.err);
        }
    }
}
