/*
 * An RSA private key is wrapped in an EncryptedKey under the secret "secret", written to XML, read
 * back with fromDOM and decrypted under the same secret, and its private exponent must match the
 * original. A second copy read from the same XML and decrypted under "other" must throw
 * InitializationException. fromDOM on an empty document must throw MalformedElementException.
 */
package com.fentelor.xenc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.prinenex.resource.ResourceFactory;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;

import org.junit.Test;

/**
 * The private key of a server-made key binding: only the shared secret it was encrypted under opens it.
 */
public class XKMSApiEncryptedKeyTest {

    @Test
    public void onlyTheSameSecretDecrypts() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        KeyPair kp = kpg.generateKeyPair();
        EncryptedKey enc = new EncryptedKey(kp.getPrivate());
        enc.setAuth("secret");
        enc.encrypt();
        // The round trip goes through enc's XML form, and the secret is set on the new object
        // before decrypt.
        EncryptedKey dec = EncryptedKey.fromDOM(enc.getXML());
        dec.setAuth("secret");
        dec.decrypt();
        assertEquals(((RSAPrivateKey)kp.getPrivate()).getPrivateExponent(),
            ((RSAPrivateKey)dec.getPrivateKey()).getPrivateExponent());
        // A fresh copy is parsed so that the failing attempt starts from the encrypted XML, not
        // from the object that was already decrypted.
        dec = EncryptedKey.fromDOM(enc.getXML());
        dec.setAuth("other");
        try {
            dec.decrypt();
            fail("decrypted under another secret");
        } catch (InitializationException e) {
        }
        try {
            EncryptedKey.fromDOM(ResourceFactory.getXMLResource().createDocument());
            fail("document without EncryptedKey accepted");
        } catch (MalformedElementException e) {
        }
    }
}
