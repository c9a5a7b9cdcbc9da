/*
 * Models a KeyInfo element of an XML signature in both directions. Parsing walks the element's
 * child elements and hands each one to a handler chosen by its local name. The handler fills
 * keyName, keyValue, retrievalMethod or x509datas, and wrapper elements such as KeyValue send
 * their first element child back through dispatch. Building goes the other way: getElement lazily
 * assembles a new KeyInfo from those fields. Every setter clears the cached keyInfo, so the next
 * getElement rebuilds it.
 */
package com.fentelor.digsig.keys;

import com.prinenex.resource.ResourceFactory;
import com.fentelor.digsig.encode.EncodingDefinitions;
import com.fentelor.digsig.util.DOMHelper;
import com.fentelor.resource.XMLResource;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XKeyInfo implements EncodingDefinitions {

	// ====================================================================
	// tag names and helpers
	// ====================================================================
	public static String TAG_KEYINFO = "KeyInfo";
	/**
	 * Tag names are per-instance strings, used both as handler keys in init and as element names
	 * in makeElement.
	 */
	private String TAG_KEYNAME = "KeyName";
	private String TAG_RETRIEVALMETHOD = "RetrievalMethod";
	private String TAG_KEYVALUE = "KeyValue";

	/**
	 * One DOMHelper is shared by all instances for local-name lookups and element creation.
	 */
	private static DOMHelper ops = DOMHelper.getInstance();

	// ====================================================================
	// fields of XKeyInfo
	// ====================================================================
	private Hashtable handlers = new Hashtable();

	/**
	 * Owner document for every element that makeElement creates; the element constructor takes it
	 * from the parsed element.
	 */
	Document doc = null;
	XKeyValue keyValue = null;
	XRetrievalMethod retrievalMethod = null;
	/**
	 * The cached built or parsed element; null means getElement must rebuild it from the fields.
	 */
	Element keyInfo = null;
	String keyName = null;
	/**
	 * Stays null until the first X509Data is parsed or added; while it is null, no X509Data
	 * children are written.
	 */
	Vector x509datas = null;

	// ====================================================================
	// constructor
	// ====================================================================
	public XKeyInfo(Document doc) {
		// Starts with no cached element, so the first getElement builds a KeyInfo holding only
		// what the setters supplied.
		this.doc = doc;
		init();
	}

	public XKeyInfo(Element elementTopKeyInfo) {
		// The parsed element becomes the cache, so getElement returns it unchanged until a setter
		// clears it.
		this.keyInfo = elementTopKeyInfo;
		this.doc = elementTopKeyInfo.getOwnerDocument();
		// init must run before the loop, because dispatch looks handlers up in the table that init
		// fills.
		init();
		NodeList kis = elementTopKeyInfo.getChildNodes();
		for (int i = 0; i < kis.getLength(); i++) {
			// Only direct element children are dispatched. A later child of the same kind
			// overwrites keyName, keyValue or retrievalMethod, while X509Data children accumulate.
			if (kis.item(i).getNodeType() == Node.ELEMENT_NODE) {
				dispatch((Element) kis.item(i));
			}
		}
	}

	// ====================================================================
	// constructor helpers
	// ====================================================================
	abstract class KeyInfoHandler {
		/**
		 * Each handler reads one element and writes the result into the enclosing XKeyInfo's
		 * fields.
		 */
		abstract void handle(Element kie);
	}

	class KeyNameHandler extends KeyInfoHandler {
		void handle(Element kie) {
			Text value = null;
			NodeList kids = kie.getChildNodes();
			for (int i = 0; i < kids.getLength(); i++) {
				// Only the first text child is read, so a KeyName with no text leaves keyName
				// unchanged.
				if (kids.item(i).getNodeType() == Node.TEXT_NODE) {
					value = (Text) kids.item(i);
					break;
				}
			}
			if (value != null) {
				keyName = value.getNodeValue();
			}
		}
	}

	class KeyValueHandler extends KeyInfoHandler {
		void handle(Element kie) {
			Element value = null;
			NodeList kids = kie.getChildNodes();
			for (int i = 0; i < kids.getLength(); i++) {
				if (kids.item(i).getNodeType() == Node.ELEMENT_NODE) {
					value = (Element) kids.item(i);
					break;
				}
			}
			// The first element child, such as RSAKeyValue inside KeyValue, goes back through
			// dispatch, so the handler for its own name decides what is built; an empty wrapper
			// sets nothing.
			if (value != null) {
				dispatch(value);
			}
		}
	}

	class HWKeyValueHandler extends KeyInfoHandler {
		void handle(Element kie) {
			keyValue = new XHWKeyValue(kie);
		}
	}
	class RetrievalMethodHandler extends KeyInfoHandler {
		void handle(Element kie) {
			Element e = null;
			NodeList nl = kie.getChildNodes();
			for (int i = 0, l = nl.getLength(); i < l; i++) {
				if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
					e = (Element) nl.item(i);
					break;
				}
			}
			// The child is only tested for presence: XRetrievalMethod wraps the RetrievalMethod
			// element itself, and a RetrievalMethod with no element children is ignored.
			if (e != null) {
				retrievalMethod = new XRetrievalMethod(kie);
			}
		}
	}

	class X509DataHandler extends KeyInfoHandler {
		void handle(Element kie) {
			try {
				if (x509datas == null) {
					x509datas = new Vector();
				}
				// If a certificate fails to parse, the stack trace is printed and that X509Data is
				// left out, while the remaining children are still dispatched.
				x509datas.addElement(new X509Data(kie));
			} catch (CertificateException ce) {
				ce.printStackTrace();
			}
		}
	}

	class RSAKeyValueHandler extends KeyInfoHandler {
		void handle(Element kie) {
			// Receives the RSAKeyValue element itself, and XRSAKeyValue takes its parent as the
			// enclosing KeyValue.
			keyValue = new XRSAKeyValue(kie);
		}
	}

	class HMACKeyValueHandler extends KeyInfoHandler {
		void handle(Element kie) {
			keyValue = new XHMACKeyValue(kie);
		}
	}

	// ====================================================================
	// constructor helpers
	// ====================================================================
	private void init() {
		handlers.put(TAG_KEYNAME, new KeyNameHandler());
		handlers.put(TAG_KEYVALUE, new KeyValueHandler());
		// SigningHardware is treated as a wrapper like KeyValue: its first element child is
		// dispatched, for example to the HardwareSigningKey handler.
		handlers.put("SigningHardware", new KeyValueHandler());
		handlers.put(TAG_RETRIEVALMETHOD, new RetrievalMethodHandler());
		handlers.put("RSAKeyValue", new RSAKeyValueHandler());
		handlers.put("X509Data", new X509DataHandler());
		handlers.put("HMACKeyValue", new HMACKeyValueHandler());
		handlers.put("HardwareSigningKey", new HWKeyValueHandler());
	}

	private void dispatch(Element kie) {
		String tag = ops.getLocalName(kie);
		// Names with no handler are skipped, so unrecognised children leave every field unchanged.
		KeyInfoHandler kih = (KeyInfoHandler) handlers.get(tag);
		if (kih != null) {
			kih.handle(kie);
		}
	}

	// ====================================================================
	// public method
	// ====================================================================
	public synchronized Element getElement() {
		// The check holds the lock too, so no caller sees the element while it is being rebuilt.
		if (keyInfo == null) {
			makeElement();
		}
		// The same element is returned on repeated calls until a setter, addX509 or clearX509s
		// clears the cache.
		return keyInfo;
	}

	// ====================================================================
	// methods for making element if not created yet
	// ====================================================================
	private synchronized void makeElement() {

		// Create KeyInfo element
		keyInfo = ops.createElem(doc, TAG_KEYINFO);

		// Get RetrievalMethod element
		if (retrievalMethod != null) {
			// Children go in a fixed order: RetrievalMethod, KeyName, KeyValue, then each X509Data
			// in insertion order. Per DOM, appendChild moves a node that already has a parent.
			Element retrieval = retrievalMethod.getElement();
			keyInfo.appendChild(retrieval);
		}

		// Get KeyName element
		if (keyName != null) {
			Element kn = ops.appendElem(keyInfo, TAG_KEYNAME);
			kn.appendChild(doc.createTextNode(keyName));
		}

		// Get KeyValue element
		if (keyValue != null) {
			// The key value supplies its whole element, such as a KeyValue wrapping RSAKeyValue,
			// and that element is moved under the new KeyInfo.
			Element val = keyValue.getElement();
			keyInfo.appendChild(val);
		}

		if (x509datas != null) {
			XMLResource resource = ResourceFactory.getXMLResource();
			for (int i = 0; i < x509datas.size(); i++) {
				Element val = ((X509Data) x509datas.elementAt(i)).getElement();
				// Unlike the other children, each X509Data element passes through cloneWithOwner
				// with keyInfo's owner document instead of being appended directly.
				keyInfo.appendChild(resource.cloneWithOwner(
						keyInfo.getOwnerDocument(), val, true));
			}
		}
	}

	// ====================================================================
	// get key value
	// ====================================================================
	public synchronized XKeyValue getKeyValue() {
		// Both getters return the same field, which is null when no key value was parsed or set.
		return keyValue;
	}

	public synchronized XKeyValue getXKeyValue() {
		return keyValue;
	}

	public synchronized java.security.PublicKey getAsPublicKey()
			throws NoSuchAlgorithmException, InvalidKeyException,
			InvalidKeySpecException {
		// Delegates to the held key value, so a key value must have been parsed or set first.
		return keyValue.getAsPublicKey();
	}

	public synchronized java.security.PrivateKey getAsPrivateKey()
			throws NoSuchAlgorithmException, InvalidKeyException,
			InvalidKeySpecException {
		return keyValue.getAsPrivateKey();
	}

	// ====================================================================
	// set key value
	// ====================================================================
	public synchronized void setKeyValue(XKeyValue keyValue) {
		this.keyValue = keyValue;
		// Clearing the cache makes the next getElement build a new KeyInfo element instead of
		// editing the one it returned before.
		this.keyInfo = null;
	}

	public synchronized void setKeyName(String keyName) {
		this.keyName = keyName;
		this.keyInfo = null;
	}

	// ====================================================================
	// set retrieval method
	// ====================================================================
	public synchronized void setRetrievalMethod(XRetrievalMethod method) {
		this.retrievalMethod = method;
		this.keyInfo = null;
	}

	// ====================================================================
	// get key name
	// ====================================================================
	public synchronized String getKeyName() {
		return this.keyName;
	}

	// ====================================================================
	// get and set X509 data
	// ====================================================================
	public synchronized void addX509(X509Certificate x509cert)
			throws CertificateException {
		if (x509datas == null) {
			x509datas = new Vector();
		}
		// New certificates follow any parsed X509Data entries. A CertificateException from
		// X509Data is thrown before the cache is cleared, so the cached element stays as it was.
		x509datas.addElement(new X509Data(x509cert));
		keyInfo = null;
	}

	public synchronized void clearX509s() {
		// Setting the list to null, not emptying it, makes enumX509Data fall back to its empty
		// enumeration.
		x509datas = null;
		keyInfo = null;
	}

	public synchronized Enumeration enumX509Data() {
		if (x509datas == null) {
			return new Enumeration() {
				public boolean hasMoreElements() {
					return false;
				}

				public Object nextElement() throws java.util.NoSuchElementException {
					throw new java.util.NoSuchElementException();
				}
			};
		} else {
			// Vector.elements walks the live list, so entries added later by addX509 can show up.
			// clearX509s only swaps in null, so an existing enumeration keeps the old list.
			return x509datas.elements();
		}
	}

	// ====================================================================
	// toString
	// ====================================================================
	public String toString() {
		// Not synchronized, and it shows only the key name, for example
		// [com.fentelor.digsig.keys.XKeyInfo: signer], or null when no name is set.
		StringBuffer sb = new StringBuffer();
		sb.append("[").append(getClass().getName()).append(": ").append(keyName)
				.append("]");
		return sb.toString();
	}

}
