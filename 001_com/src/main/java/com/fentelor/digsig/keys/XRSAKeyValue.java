/*
 * Holds an RSA key either as a Java key object or as a parsed RSAKeyValue element, and converts
 * between the two on demand. A key given to the constructor or setRSAKey is written lazily by
 * getElement as KeyValue and RSAKeyValue with Modulus and Exponent in the chosen encoding. An
 * element read from XML is turned into a KeyFactory key through getKeyData when a key is first
 * needed. signData and verifySignature use SHA1withRSA and store the derived key in the key field.
 * Setting a different key or encoding drops the built elements so they are rebuilt.
 */
package com.fentelor.digsig.keys;

import com.prinenex.xpath.XPathAPI;
import com.fentelor.digsig.encode.EncodingDefinitions;
import com.fentelor.digsig.encode.EncodingHelper;
import com.fentelor.digsig.util.DOMHelper;
import com.fentelor.xmlsig.util.Helper;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XRSAKeyValue extends XKeyValue implements EncodingDefinitions {

	// ====================================================================
	// static fields
	// ====================================================================
	private static boolean DEBUG = false;
	private static DOMHelper ops = DOMHelper.getInstance();
	/**
	 * Returned by getSignatureMethodURI as the signature method URI; getKeyData binds the dsig
	 * namespace for its lookups separately.
	 */
	public static final String TAG_SIG_NAMESPACE_URI = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
	public static final String TAG_RSAKEYVALUE = "RSAKeyValue";
	public static final String TAG_EXPONENT = "Exponent";
	public static final String TAG_MODULUS = "Modulus";
	public static final String ATTR_ENCODING = "encoding";
	public static final String RSA = "rsa";

	// ====================================================================
	// fields of RSA KeyValue
	// ====================================================================
	private Document doc = null;
	/**
	 * Either a public or a private key. Signing and verifying fill it on first use, and the stored
	 * type then decides which of the two can succeed.
	 */
	private RSAKey key = null;
	private Element topKeyValue = null;
	/**
	 * keyValue is the RSAKeyValue element and topKeyValue is its enclosing KeyValue; getElement
	 * treats a null keyValue as not yet built.
	 */
	private Element keyValue = null;
	/**
	 * Encoding id 1 is the default, and makeElement writes an encoding attribute only for other
	 * ids.
	 */
	private int encoding = 1;

	// ====================================================================
	// constructors
	// ====================================================================
	public XRSAKeyValue(Document doc) {
		this.doc = doc;
	}

	public XRSAKeyValue(Document doc, RSAKey key) {
		this.doc = doc;
		setRSAKey(key);
	}

	public XRSAKeyValue(Element e) {
		// Accepts either the KeyValue wrapper, whose first element child is then taken, or the
		// RSAKeyValue itself; topKeyValue is always the parent of the element kept.
		if (ops.getLocalName(e).equals("KeyValue")) {
			e = ops.firstElementChild(e);
		}
		keyValue = e;
		topKeyValue = (Element) e.getParentNode();
		doc = e.getOwnerDocument();
		// The attribute is read once here and used for every later decode in getKeyData.
		String enc = e.getAttribute(ATTR_ENCODING);
		encoding = EncodingHelper.getEncodingId(enc);
	}

	// ====================================================================
	// methods for signing
	// ====================================================================
	/**
	 * Returns the URI of the RSA-SHA1 signature algorithm.
	 */
	public String getSignatureMethodURI() {
		return TAG_SIG_NAMESPACE_URI;
	}

	public byte[] signData(byte[] toBeSigned) throws NoSuchAlgorithmException,
			InvalidKeyException, SignatureException, InvalidKeySpecException {
		Signature sig = Signature.getInstance("SHA1withRSA");
		// With no held key, a private key is derived from the element's Modulus and Exponent and
		// stored, so later calls reuse it without parsing again.
		if (key == null) {
			key = getAsRSAPrivateKey();
		}
		// A held public key is refused before any signing, for example one that verifySignature
		// has already stored on this instance.
		if (key instanceof RSAPublicKey) {
			throw new InvalidKeyException(
					"Cannot sign data with your public key..  Who would verify it?");
		} else {
			RSAPrivateKey prvKey = (RSAPrivateKey) key;
			sig.initSign(prvKey);
			sig.update(toBeSigned);
			return sig.sign();
		}
	}

	public boolean verifySignature(byte[] toBeSigned, byte[] sigData)
			throws NoSuchAlgorithmException, InvalidKeyException,
			SignatureException, InvalidKeySpecException {
		Signature sig = Signature.getInstance("SHA1withRSA");
		// With no held key, a public key is built from the element and stored; a held private key,
		// such as one stored by signData, is refused.
		if (key == null) {
			key = getAsRSAPublicKey();
		}
		if (key instanceof RSAPrivateKey) {
			throw new InvalidKeyException(
					"Cannot verify a signature with your private key..  What is the value of a public-key signature?");
		}
		RSAPublicKey pubKey = (RSAPublicKey) key;
		sig.initVerify(pubKey);
		sig.update(toBeSigned);
		return sig.verify(sigData);
	}

	public Element getElement() {
		// With neither key nor element, makeElement does nothing and null is returned. A parsed
		// instance returns the original KeyValue parent.
		if (keyValue == null) {
			makeElement();
		}
		return topKeyValue;
	}

	// ====================================================================
	// methods for making element if not created yet
	// ====================================================================
	private synchronized void makeElement() {

		// Without a key there is nothing to write, so the fields are left as they are.
		if (key == null) {
			return;
		}// end if

		// A <KeyValue> tag to contain the RSAKeyValue.
		topKeyValue = ops.createElem(doc, "KeyValue");

		// The RSAKeyValue element inside it, naming an encoding other than the default.
		keyValue = ops.appendElem(topKeyValue, TAG_RSAKEYVALUE);
		if (encoding != 1) {
			keyValue.setAttribute(ATTR_ENCODING, EncodingHelper.getEncoderName(encoding));
		}

		// * Ok... so set up the modulus and the exponent:
		Element modulus = ops.appendElem(keyValue, TAG_MODULUS);
		// BigInteger.toByteArray is two's complement, so the sign byte is dropped and the text
		// holds only the unsigned magnitude.
		byte[] modVal = fix2Complement(key.getModulus().toByteArray());
		modulus.appendChild(doc.createTextNode(EncodingHelper.encode(modVal,
				encoding)));
		Element exponent = ops.createElem(doc, TAG_EXPONENT);
		// Exponent holds the public exponent for a public key and the private exponent otherwise;
		// getKeyData reads either back into the same slot.
		if (key instanceof RSAPublicKey) {
			byte[] expVal = fix2Complement(((RSAPublicKey) key)
					.getPublicExponent().toByteArray());
			exponent.appendChild(doc.createTextNode(EncodingHelper.encode(
					expVal, encoding)));
		} else {
			byte[] expVal = fix2Complement(((RSAPrivateKey) key)
					.getPrivateExponent().toByteArray());
			exponent.appendChild(doc.createTextNode(EncodingHelper.encode(
					expVal, encoding)));
		}
		// Exponent is appended only after its text is set, and always after Modulus.
		keyValue.appendChild(exponent);
	}

	private byte[] fix2Complement(byte[] array) {
		// Drops one leading zero byte. For example, 128 gives {0x00, 0x80} from toByteArray and
		// becomes {0x80}. Zero gives {0x00}, which becomes an empty array, and an empty input
		// fails on array[0].
		if (array[0] == 0) {
			byte[] trim = new byte[array.length - 1];
			System.arraycopy(array, 1, trim, 0, array.length - 1);
			array = trim;
		}
		return array;
	}

	// ====================================================================
	// methods for getting key data
	// ====================================================================
	private BigInteger[] getKeyData() {
		// gets the right stuff out and returns it
		// returns null if there is anything weird about it.

		// Namespace context element for the XPath queries.
		Element namespaceNode = doc.createElementNS(null, "x");
		// The context element only binds the dsig prefix for the XPath queries and is never added
		// to the document.
		ops.setNamespace(namespaceNode, "dsig",
				"http://www.w3.org/2000/09/xmldsig#");

		// Searching descendants lets Modulus and Exponent be found without
		// requiring an RSAKeyValue tag.
		NodeList modVals = (NodeList) XPathAPI.evaluate(".//dsig:Modulus",
				keyValue, namespaceNode);

		if (DEBUG) {
			Helper.dump(this, "Modulus from XML", modVals.item(0));
		}

		// Only the first Modulus and the first Exponent in document order are used; if either is
		// missing, the result is null.
		if (modVals.getLength() < 1) {
			return null;
		}// end if

		NodeList expVals = (NodeList) XPathAPI.evaluate(".//dsig:Exponent",
				keyValue, namespaceNode);

		if (DEBUG) {
			Helper.dump(this, "Exponent from XML", expVals.item(0));
		}

		if (expVals.getLength() < 1) {
			return null;
		}// end if

		Element e1 = (Element) modVals.item(0);
		Element e2 = (Element) expVals.item(0);

		Node nd = null;
		byte[] decodedValue1 = null;
		byte[] decodedValue2 = null;

		NodeList nodeLst = e1.getChildNodes();

		for (int i = 0; i < nodeLst.getLength(); i++) {
			// Only the first TEXT_NODE child is decoded, so a value given only as a CDATA section
			// yields null.
			if (nodeLst.item(i).getNodeType() == Node.TEXT_NODE) {
				nd = nodeLst.item(i);
				break;
			}
		}

		if (nd == null) {
			return null;
		} else {
			// Trimming the decoded bytes does not change the value, because new BigInteger(1, ...)
			// below reads them as unsigned anyway.
			decodedValue1 = fix2Complement(EncodingHelper.decode(nd.getNodeValue(), encoding));
		}

		nd = null;
		nodeLst = e2.getChildNodes();
		for (int i = 0; i < nodeLst.getLength(); i++) {
			if (nodeLst.item(i).getNodeType() == Node.TEXT_NODE) {
				nd = nodeLst.item(i);
				break;
			}
		}
		if (nd == null) {
			return null;
		} else {
			decodedValue2 = fix2Complement(EncodingHelper.decode(nd.getNodeValue(), encoding));
		}// end else

		BigInteger ids[] = new BigInteger[2];

		// Signum 1 reads the bytes as a positive magnitude; ids[0] is the modulus and ids[1] is
		// the exponent.
		ids[0] = new BigInteger(1, decodedValue1);
		ids[1] = new BigInteger(1, decodedValue2);

		return ids;
	}

	public RSAPublicKey getAsRSAPublicKey() throws NoSuchAlgorithmException,
			InvalidKeySpecException {
		// A held public key is returned directly. Otherwise the element is parsed again on every
		// call, since this method does not store its result.
		if (key != null && key instanceof RSAPublicKey) {
			return (RSAPublicKey) key;
		}// end if
		// With no element, as in an instance made from a document alone, null is returned instead
		// of an exception.
		if (keyValue == null) {
			return null;
		} else {
			BigInteger ids[] = getKeyData();
			if (ids == null) {
				throw new InvalidKeySpecException("No Modulus or Exponent in the RSAKeyValue");
			}
			KeyFactory kf = KeyFactory.getInstance(RSA);
			RSAPublicKeySpec pubks = new RSAPublicKeySpec(ids[0], ids[1]);
			RSAPublicKey pubKey = (RSAPublicKey) kf.generatePublic(pubks);
			return pubKey;
		}
	}

	public RSAPrivateKey getAsRSAPrivateKey() throws NoSuchAlgorithmException,
			InvalidKeySpecException {
		if (key != null && key instanceof RSAPrivateKey) {
			return (RSAPrivateKey) key;
		}// end if
		if (keyValue == null) {
			return null;
		} else {
			BigInteger ids[] = getKeyData();
			if (ids == null) {
				throw new InvalidKeySpecException("No Modulus or Exponent in the RSAKeyValue");
			}
			KeyFactory kf = KeyFactory.getInstance(RSA);
			// The Exponent text is taken as the private exponent, so this gives the intended
			// private key only when the element was written from a private key.
			RSAPrivateKeySpec prvks = new RSAPrivateKeySpec(ids[0], ids[1]);
			RSAPrivateKey prvKey = (RSAPrivateKey) kf.generatePrivate(prvks);
			return prvKey;
		}// end else
	}// end method getAsRSAPrivateKey

	// ====================================================================
	// methods for setting keys
	// ====================================================================
	public synchronized void setRSAKey(RSAKey key) {
		// Passing the same key object again keeps the built elements; any other key, including
		// null, discards them so they are rebuilt.
		if (this.key == key) {
			return;
		}
		this.key = key;
		this.keyValue = null;
		this.topKeyValue = null;
	}

	// ====================================================================
	// methods for setting encoding
	// ====================================================================
	public synchronized void setEncoding(int encoding) {
		// A parsed element with no key held is the only source of the key, so it is kept with
		// its own encoding.
		if (this.encoding == encoding || (key == null && keyValue != null)) {
			return;
		}
		// A new encoding applies only to elements built afterwards, so the cached ones are
		// dropped.
		this.encoding = encoding;
		this.keyValue = null;
		this.topKeyValue = null;
	}

	// ====================================================================
	// method for converting RSA key value to java PublicKey
	// ====================================================================
	public synchronized java.security.PublicKey getAsPublicKey()
			throws NoSuchAlgorithmException, InvalidKeyException,
			InvalidKeySpecException {
		// Derives and stores a public key when none is held. Any held key is expected to be
		// public, because a private one cannot be cast to PublicKey.
		if (key == null) {
			key = getAsRSAPublicKey();
		}
		return (PublicKey) key;
	}

	// ====================================================================
	// method for converting RSA key value to java PrivateKey
	// ====================================================================
	public synchronized java.security.PrivateKey getAsPrivateKey()
			throws NoSuchAlgorithmException, InvalidKeyException,
			InvalidKeySpecException {
		// Derives and stores a private key when none is held. Any held key is expected to be
		// private, because a public one cannot be cast to PrivateKey.
		if (key == null) {
			key = getAsRSAPrivateKey();
		}
		return (PrivateKey) key;
	}
}
