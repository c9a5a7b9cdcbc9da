/*
 * Converts between RSA keys and KeyInfo XML documents. In the XML-to-key direction, an XPath finds
 * a KeyInfo element, which is wrapped in an XKeyInfo and asked for a public or private key;
 * key-spec errors become InvalidKeyException. In the key-to-XML direction, a fresh document is
 * built whose root is a KeyInfo holding a key name and an RSA key value. main exposes all four
 * conversions on the command line.
 */
package com.fentelor.xmlsig.tools;

import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.digsig.keys.XRSAKeyValue;
import com.fentelor.digsig.ops.XPathTransform;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;
import com.fentelor.xmlsig.util.Helper;
import com.fentelor.xpath.XPath;
import com.fentelor.xpath.XPathException;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class KeyConverter {
	private KeyConverter() {}

	/**
	 * When true, toXKeyInfo dumps the node it found to standard error.
	 */
	private static boolean DEBUG = false;

	public static PublicKey keyInfoToPublicKey
		(Document keyInfoDoc, XPath keyInfoXpath) 
		throws NoSuchAlgorithmException, XPathException, InvalidKeyException
	{
		XKeyInfo x = toXKeyInfo(keyInfoDoc, keyInfoXpath);
		try {
			return x.getAsPublicKey();
		} catch (InvalidKeySpecException e) {
			throw new InvalidKeyException(e.toString());
		}
	}

	public static PrivateKey keyInfoToPrivateKey
		(Document keyInfoDoc, XPath keyInfoXpath) 
		throws NoSuchAlgorithmException, XPathException, InvalidKeyException
	{
		XKeyInfo x = toXKeyInfo(keyInfoDoc, keyInfoXpath);
		try {
			return x.getAsPrivateKey();
		} catch (InvalidKeySpecException e) {
			throw new InvalidKeyException(e.toString());
		}
	}

	private static XKeyInfo toXKeyInfo
		(Document keyInfoDoc, XPath keyInfoXpath)
		throws XPathException
	{
		String xp = ("#xpointer(" + keyInfoXpath.getXPath() + ")");
		Node n = XPathTransform.evalXPointer
				(keyInfoDoc.getDocumentElement(), xp,
				 keyInfoXpath.getNamespaces());
		if (DEBUG)
			Helper.dump(null, "keyInfoToPublicKey()", n);

		// An empty result is reported as an XPathException that quotes the expression.
		if(n == null) {
			throw new XPathException(("'" + keyInfoXpath.getXPath() + "'")
									  + " evaluates to nothing");
		}

		Node keyInfoNode = n;
		// A document result is narrowed to its root element and a fragment to its first child; any
		// other node is used as it is and must be an Element for the cast below.
		switch (n.getNodeType()) {
		case Node.DOCUMENT_NODE:
			keyInfoNode = ((Document) n).getDocumentElement();
			break;
		case Node.DOCUMENT_FRAGMENT_NODE:
			keyInfoNode = n.getFirstChild();
			break;
		}
		// This catches a document without a root element or an empty fragment.
		if (keyInfoNode == null) {
			throw new XPathException
				(("'" + keyInfoXpath.getXPath() + "'")
				 + " evaluates to nothing!");
		}
		return new XKeyInfo((Element) keyInfoNode);
	}

	public static Document publicKeyToKeyInfo(PublicKey pub) {
		Document keyInfoDoc = ResourceFactory.getXMLResource().createDocument();
		// The key must implement RSAKey; any other type fails the cast with ClassCastException.
		XRSAKeyValue xrsaKeyValue = new XRSAKeyValue
			(keyInfoDoc, (RSAKey) pub);
		XKeyInfo xKeyInfo = new XKeyInfo(keyInfoDoc);
		xKeyInfo.setKeyName("Public Key");
		xKeyInfo.setKeyValue(xrsaKeyValue);
		Element keyInfoNode = xKeyInfo.getElement();
		// importNode copies the KeyInfo element so it can be appended as the root of the new
		// document, which then holds exactly that one element.
		Node n = keyInfoDoc.importNode(keyInfoNode, true);
		keyInfoDoc.appendChild(n);
		return keyInfoDoc;
	}

	public static Document privateKeyToKeyInfo(PrivateKey priv) {
		Document keyInfoDoc = ResourceFactory.getXMLResource().createDocument();
		XRSAKeyValue xrsaKeyValue = new XRSAKeyValue
			(keyInfoDoc, (RSAPrivateKey) priv);
		XKeyInfo xKeyInfo = new XKeyInfo(keyInfoDoc);
		xKeyInfo.setKeyName("Private Key");
		xKeyInfo.setKeyValue(xrsaKeyValue);
		Element keyInfoNode = xKeyInfo.getElement();
		Node n = keyInfoDoc.importNode(keyInfoNode, true);
		keyInfoDoc.appendChild(n);
		return keyInfoDoc;
	}

	/**
	 * Usage: java KeyConverter pr2k|pu2k|k2pu|k2pr file [xpath]
	 *
	 * pr2k- file is a serialized java.security.interfaces.RSAPrivateKey-
         *    convert to keyInfo doc written to stdout
	 *
	 * pu2k- file is a serialized java.security.interfaces.RSAPublicKey-
         *    convert to keyInfo doc written to stdout
	 *
	 * k2pu- file contains KeyInfo doc-
         *    convert to public key and print it to stdout
	 *
	 * k2pr- file contains KeyInfo doc-
         *    convert to private key and print it to stdout
	 *
	 * The xpath argument points to the KeyInfo node in the
	 * XML doc (k2pu and k2pr only).
	 */
	public static void main(String[] args) {
		try {
			// A missing first argument throws ArrayIndexOutOfBoundsException, which the final
			// catch prints like any other failure.
			if (args[0].equals("pr2k")) {
				FileInputStream fis = new FileInputStream(args[1]);
				ObjectInputStream ois = new ObjectInputStream(fis);
				// The file must hold a Java-serialized RSAPrivateKey; any other class fails the
				// cast.
				RSAPrivateKey priv = (RSAPrivateKey) ois.readObject();
				fis.close();
				Document keyInfoDoc = privateKeyToKeyInfo(priv);
				XMLResource xmlRes = ResourceFactory.getXMLResource();
				xmlRes.publish(keyInfoDoc, System.out);
			} else if (args[0].equals("pu2k")) {
				FileInputStream fis = new FileInputStream(args[1]);
				ObjectInputStream ois = new ObjectInputStream(fis);
				RSAPublicKey pub = (RSAPublicKey) ois.readObject();
				fis.close();
				Document keyInfoDoc = publicKeyToKeyInfo(pub);
				XMLResource xmlRes = ResourceFactory.getXMLResource();
				xmlRes.publish(keyInfoDoc, System.out);
			} else if (args[0].equals("k2pu")) {
				FileInputStream fis = new FileInputStream(args[1]);
				XMLResource xmlResource = ResourceFactory.getXMLResource();
				// k2pu and k2pr also read args[2] as the XPath to the KeyInfo element.
				Document keyInfoDoc = xmlResource.parseXML(fis, false);
				PublicKey pub = keyInfoToPublicKey
					(keyInfoDoc, new XPath(args[2]));
				System.out.println(pub);
			} else if (args[0].equals("k2pr")) {
				FileInputStream fis = new FileInputStream(args[1]);
				XMLResource xmlResource = ResourceFactory.getXMLResource();
				Document keyInfoDoc = xmlResource.parseXML(fis, false);
				PrivateKey priv = keyInfoToPrivateKey
					(keyInfoDoc, new XPath(args[2]));
				System.out.println(priv);
			} else throw new Exception("Don\'t know what to do with " + args[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
