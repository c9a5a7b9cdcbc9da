/*
 * Holds the credentials for an XKMS request and writes them into the request DOM. The type field
 * picks one of three modes. KEYPAIR_SIGNATURE signs an element with an RSA key pair, optionally
 * adding the certificate. PASSPHRASE_SIGNATURE signs with an HMAC key derived from the shared
 * secret. CLEARTEXT_PASSPHRASE writes the pass phrase as plain text. setPassPhraseXML adds a MAC
 * of the phrase. setProofOfPossession signs an element with the private key being registered. Each
 * signature refers to the signed element through its Id attribute, and constructors that take a
 * secret normalize it at once, so every later use sees the normalized form.
 */
package com.fentelor.xkms.client;

import com.prinenex.resource.XMLResource;
import com.prinenex.xpath.XPathAPI;
import com.fentelor.definitions.XKMSDefinitions;
import com.fentelor.digsig.encode.EncodingHelper;
import com.fentelor.digsig.encode.UtfDataOutputStream;
import com.fentelor.digsig.keys.X509Data;
import com.fentelor.digsig.keys.XHMACKeyValue;
import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.digsig.keys.XRSAKeyValue;
import com.fentelor.digsig.ops.DigSigner;
import com.fentelor.digsig.ops.XHMAC_SHA1;
import com.fentelor.digsig.ops.XMac;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.spec.InvalidKeySpecException;
import java.text.StringCharacterIterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Authentication properties used when making a XKMS call.
 */
public class XKMSAuthInfo
{
  /**
   * Values held in type; any other value, including the 0 left by the phrase-only constructor,
   * makes setSharedSecretXML add nothing.
   */
  public static final int     KEYPAIR_SIGNATURE  = 1;
  public static final int     PASSPHRASE_SIGNATURE = 2;
  public static final int     CLEARTEXT_PASSPHRASE = 3;

  int type;
  PublicKey pubKey;
  PrivateKey privKey;
  /**
   * Set only by the certificate constructor; when present, its X509Data is added to the
   * KeyBindingAuth signature.
   */
  X509Certificate cert;
  String secret = null;
  String phrase = null;

  /**
   * Constructs a new XKMS authentication.
   *
   * @param phrase The pass phrase.
   * @param secret The shared secret.
   * @param authMode can be either CLEARTEXT_PASSPHRASE, PASSPHRASE_SIGNATURE or KEYPAIR_SIGNATURE
   * @param kp KeyPair object providing a KeyPair for signing
   *
   */

  public XKMSAuthInfo(String phrase, String secret, int authMode, KeyPair kp){
    this.secret  = secret;
    this.phrase = phrase;
    // A null kp leaves both keys null; authMode is stored without any check.
    if ( kp != null){
      this.pubKey  = kp.getPublic();
      this.privKey = kp.getPrivate();
    }
    this.type = authMode;
    processSharedSecret();
  }

  /**
   * Constructs a new XKMS authenticator using PASSPHRASE_SIGNATURE.
   *
   * @param phrase Sets XKMS pass phrase authentication to the passed string.
   * @param secret Sets XKMS shared secret authentication to the passed string.
   */
  public XKMSAuthInfo(String phrase, String secret)
  {
    this.secret  = secret;
    this.phrase = phrase;
    this.type   = PASSPHRASE_SIGNATURE;
    processSharedSecret();
  }

  /**
   * Constructs a new XKMS authentication using Certificate / Private key
   * combination.
   *
   * @param phrase The pass phrase
   * @param cert X509 Certificate 
   * @param privateKey The corresponding private key 
   */
  public XKMSAuthInfo(String phrase, X509Certificate cert, PrivateKey privateKey)
  {
    // cert must be non-null; secret stays null and is not normalized.
    this.pubKey   = cert.getPublicKey();
    this.privKey  = privateKey;
    this.cert     = cert;
    this.phrase   = phrase;
    this.type     = KEYPAIR_SIGNATURE;
  }

  /**
   * Package-private constructor setting only the pass phrase
   */
  XKMSAuthInfo(String phrase)
  {
    // type stays 0, so setSharedSecretXML writes nothing for this instance.
    this.phrase   = phrase;
  }

  /**
   * Returns the shared secret as normalized by processSharedSecret.
   */
  public String getSharedSecret()
  {
    return this.secret;
  }

  /**
   * Normalizes the shared secret: trims it, folds it to lower case
   * and removes all whitespace and control characters.
   */
  private void processSharedSecret()
  {
    // A null secret is left null.
    if(secret == null)
      return;
    StringBuffer buf = new StringBuffer();
    // The secret is trimmed and lower-cased, then every whitespace and control character is
    // dropped; for example " Ab C\t1 " becomes "ab c\t1" and then "abc1".
    StringCharacterIterator sci = new StringCharacterIterator(secret.trim().toLowerCase());
    char c = sci.first();
    while(c != sci.DONE)
    {
      if(!Character.isWhitespace(c) && !Character.isISOControl(c))
        buf.append(c);
      c = sci.next();
    }
    secret = buf.toString();
  }

  /**
   * An IOException from writeUTFOnly is ignored, and whatever bytes were already written are
   * returned.
   */
  private byte[] getUTF(String name)
    throws XKMSIllegalArgumentException
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    UtfDataOutputStream dos = new UtfDataOutputStream(bos);
    try
    {
      dos.writeUTFOnly(name);
    }
    catch(IOException e)
    {
    }
    return bos.toByteArray();
  }

  /**
   * Adds a <PassPhrase> element holding the HMAC of the pass phrase.
   */
  void setPassPhraseXML (Document message, Element parent, boolean useRegisterKey)
    throws XKMSIllegalArgumentException
  {
    // Nothing is added when no phrase was given.
    if (phrase != null){
      Element pp = XKMSCommon.addXKMSElement(parent, "PassPhrase");
      XMac mac = new XHMAC_SHA1();
      // The first round MACs the phrase bytes with PASS_NORMALIZE_HMAC_KEY; for registration that
      // result is MACed again with PASS_REGISTER_HMAC_KEY.
      byte macKey[] = mac.getMac(getUTF(this.phrase), XKMSDefinitions.PASS_NORMALIZE_HMAC_KEY);

      if ( useRegisterKey ){
        macKey = mac.getMac(macKey, XKMSDefinitions.PASS_REGISTER_HMAC_KEY);
      }
      // The final MAC bytes become the element text, encoded with EncodingHelper mode 1.
      Node tnode = message.createTextNode(EncodingHelper.encode(macKey, 1));
      pp.appendChild(tnode);
    }
  }
  
  /**
   * Adds the authentication element for the configured type.
   */
  void setSharedSecretXML (XMLResource xml, Document message, Element parent, Element signed_element)
    throws XKMSIllegalArgumentException
  {
    switch(this.type){
    case KEYPAIR_SIGNATURE:
    {
      Element keyBindingAuthElement = XKMSCommon.addXKMSElement(parent, "KeyBindingAuth");
      DigSigner dsig = new DigSigner(keyBindingAuthElement);
      
      // Both keys are cast to RSAKey; the private key signs, and a copy of the public-key KeyInfo,
      // imported into message, is set as the verifying key.
      XRSAKeyValue xrsaKeyValue = new XRSAKeyValue(message,(RSAKey)this.privKey);
      XKeyInfo keyInfo = new XKeyInfo(message);
      keyInfo.setKeyValue(xrsaKeyValue);

      XRSAKeyValue xPubKeyValue = new XRSAKeyValue(message,(RSAKey)this.pubKey);
      XKeyInfo publicKeyInfo = new XKeyInfo(message);
      publicKeyInfo.setKeyValue(xPubKeyValue);

      dsig.setVerifyingKey((Element)message.importNode(publicKeyInfo.getElement(), true));
      dsig.setSigningKey(keyInfo);
      try{
        dsig.setDigestAlgorithm("SHA1");
        // The reference uses the signed element's Id attribute, so signed_element must carry one.
        dsig.addReference(signed_element.getAttribute("Id"), signed_element);
        dsig.sign();
        XKMSCommon.signatureNamespaceWorkaround(keyBindingAuthElement);
        if (this.cert != null){
          // The X509Data is appended to the signature's KeyInfo only after sign() has run.
          Element keyInfoElement = (Element)XPathAPI.evaluateToNode("//xkms:KeyBindingAuth/dsig:Signature/dsig:KeyInfo", message, XKMSCommon.xpathScope);
          Node n = message.importNode(new X509Data(this.cert).getElement(), true);
          keyInfoElement.appendChild(n);
        }
      }catch(CertificateException ce){
        throw new XKMSIllegalArgumentException(ce);
      }catch(InvalidKeyException ik){
        throw new XKMSIllegalArgumentException(ik);
      }catch(NoSuchAlgorithmException nsa){
        throw new XKMSIllegalArgumentException(nsa);
      }catch(SignatureException se){
        throw new XKMSIllegalArgumentException(se);
      }catch(InvalidKeySpecException kse){
        throw new XKMSIllegalArgumentException(kse);
      }
      break;
    }
    case PASSPHRASE_SIGNATURE:
    {
      Element keyBindingAuthElement = XKMSCommon.addXKMSElement(parent, "KeyBindingAuth");
      DigSigner dsig = new DigSigner(keyBindingAuthElement);
      XMac mac = new XHMAC_SHA1();
    
      byte macKey[];
      
      // The signing key is the MAC of the normalized secret's bytes under AUTH_HMAC_KEY, carried
      // as an HMAC key value; no verifying key is set in this mode.
      macKey = mac.getMac(getUTF(this.secret), XKMSDefinitions.AUTH_HMAC_KEY);
      XKeyInfo keyInfo = new XKeyInfo(message);
      XHMACKeyValue keyValue = new XHMACKeyValue(message, macKey);
      keyInfo.setKeyValue(keyValue);
      dsig.setSigningKey(keyInfo);
      try{
        dsig.setDigestAlgorithm("SHA1");
        // Reads the Id attribute that has no namespace.
        dsig.addReference(signed_element.getAttributeNS(null, "Id"), signed_element);
        dsig.sign();
        XKMSCommon.signatureNamespaceWorkaround(keyBindingAuthElement);
      }catch(InvalidKeyException ik){
        throw new XKMSIllegalArgumentException(ik);
      }catch(NoSuchAlgorithmException nsa){
        throw new XKMSIllegalArgumentException(nsa);
      }catch(SignatureException se){
        throw new XKMSIllegalArgumentException(se);
      }catch(InvalidKeySpecException kse){
        throw new XKMSIllegalArgumentException(kse);
      }
      break;
    }
    case CLEARTEXT_PASSPHRASE:
    {
      // The phrase is written as text without any MAC.
      XKMSCommon.addXKMSElement(parent, "PassPhraseAuth").appendChild(message.createTextNode(this.phrase));
      break;
    }
    default:
      // Nothing
    }
  }

  /**
   * Adds a <ProofOfPossession> element to the parent.
   */
  void setProofOfPossession(XMLResource xml, Document message,  Element parent, Element signedElement, XKeyInfo keyInfo,
                            XKMSProcessInfo logInfo, byte[] pkcs10, XKMSKeyData keyData)
    throws XKMSIllegalArgumentException {
    // Wraps the XKeyInfo in XKMSKeyInfoImpl and delegates to the overload that takes it.
    setProofOfPossession(xml, message, parent, signedElement,
                         new XKMSKeyInfoImpl(keyInfo), logInfo, pkcs10, keyData);
  }

  /**
   * Adds a <ProofOfPossession> element signing signedElement with the
   * private key of keyData; keyInfo is used as the verifying key and,
   * when pkcs10 is given, gets an SPKIData/PKCS10 child holding it.
   */
  void setProofOfPossession(XMLResource xml, Document message, Element parent, Element signedElement, XKMSKeyInfoImpl keyInfo,
                            XKMSProcessInfo logInfo, byte[] pkcs10, XKMSKeyData keyData)
    throws XKMSIllegalArgumentException {

    Element proofOfPoss = XKMSCommon.addXKMSElement(parent,"ProofOfPossession");
    DigSigner dsig = new DigSigner(proofOfPoss);
    
    // The signing key is the private half of keyData's key pair, which must implement RSAKey.
    XRSAKeyValue xrsaKeyValue = new XRSAKeyValue(message,(RSAKey)keyData.getKeyPair().getPrivate());
    XKeyInfo xKeyInfo = new XKeyInfo(message);
    xKeyInfo.setKeyValue(xrsaKeyValue);
    XKeyInfo tempKeyInfo = keyInfo.getAsXKeyInfo();

    // The verifying key is a copy of keyInfo's element, imported into message.
    dsig.setVerifyingKey((Element)message.importNode(tempKeyInfo.getElement(), true));
    dsig.setSigningKey(xKeyInfo);
      
    // ProcessInfo is added inside signedElement before sign(), so the digest over signedElement
    // covers it.
    if(logInfo != null)
      logInfo.setXML(message, signedElement);

    if(pkcs10 != null){
      // The PKCS10 bytes go under SPKIData in tempKeyInfo's element, encoded with EncodingHelper
      // mode 1.
      Element SPKIData  = XKMSCommon.addXKMSElement(tempKeyInfo.getElement(), "SPKIData");
      Element PKCS10Node = XKMSCommon.addXKMSElement(SPKIData, "PKCS10");
      PKCS10Node.appendChild(message.createTextNode(EncodingHelper.encode(pkcs10, 1)));
    }
    try{
      dsig.setDigestAlgorithm("SHA1");
      // signedElement is referenced through its Id attribute, the same way the KeyBindingAuth
      // signatures are.
      dsig.addReference(signedElement.getAttribute("Id"), signedElement);
      dsig.sign();
      XKMSCommon.signatureNamespaceWorkaround(proofOfPoss);
    }catch(InvalidKeyException ik){
      throw new XKMSIllegalArgumentException(ik);
    }catch(NoSuchAlgorithmException nsa){
      throw new XKMSIllegalArgumentException(nsa);
    }catch(SignatureException se){
      throw new XKMSIllegalArgumentException(se);
    }catch(InvalidKeySpecException kse){
      throw new XKMSIllegalArgumentException(kse);
    }
  }

}
