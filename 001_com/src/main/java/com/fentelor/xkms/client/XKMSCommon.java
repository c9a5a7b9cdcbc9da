/*
 * Builds XKMS register, revoke and recover request documents and checks the responses to them. The
 * constructor assembles the request DOM, records a fresh transaction UUID and the client's key
 * name and value, and stores the finished document in request; signRequest can then sign a
 * document in a separate call. parseResults takes the reply and runs the checks in order. It
 * verifies the signature against a lazily loaded RSA key, matches the TransactionID against the
 * stored UUID and compares the returned key with the request key. It then decrypts any returned
 * private key with the shared secret and wraps the result in a response object chosen by
 * request_type. The static xpathScope element binds the xkms and dsig prefixes for every XPath
 * lookup here and in XKMSException.
 */
package com.fentelor.xkms.client;

import com.prinenex.resource.DOMOperations;
import com.prinenex.resource.ResourceFactory;
import com.prinenex.resource.XMLResource;
import com.prinenex.xpath.XPathAPI;
import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.digsig.keys.XRSAKeyValue;
import com.fentelor.digsig.ops.DigSigner;
import com.fentelor.digsig.ops.DigVerifier;
import com.fentelor.digsig.ops.IdRequiredException;
import com.fentelor.digsig.ops.InvalidAlgorithmException;
import com.fentelor.digsig.ops.XPathEnvelopedTransform;
import com.fentelor.digsig.ops.XTransform;
import com.fentelor.messaging.XmlRequest;
import com.fentelor.messaging.XmlResponse;
import com.fentelor.uuid.UUID;
import com.fentelor.xenc.EncryptedKey;
import com.fentelor.xenc.InitializationException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.interfaces.RSAKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static representation of common functionality between revocation,
 * recovery and key registration.
 *
 */
class XKMSCommon {
  /**
   * Unknown request type
   */
	static final int UNKNOWN		= -1;

  /**
   * Register request type
   */
  static final int REGISTER		= 0;

  /**
   * Revoke request type
   */
	static final int REVOKE		= 1;

  /**
   * Recover request type
   */
	static final int RECOVER		= 2;

  /**
   * Key used to verify response signatures
   */
	private static PublicKey responseVerifyingKey = null;

  /**
   * Resource path of the response verifying key
   */
	private static final String XKMS_VERIFYING_KEY = "/com/fentelor/xkms/client/XKMSVerifyingKey.dat";

  /**
   * The XMLResource
   */
	static XMLResource xml = ResourceFactory.getXMLResource();
  
  /**
   * DOM operations
   */
  static final DOMOperations ops = DOMOperations.getInstance();
  
  /**
   * xpath scope
   */
  static final Element xpathScope = ops.appendElementByExpandedName(xml.createDocument(),null,null,"x");
  
  static {
    // Binding the prefixes on this detached element lets every XPath expression evaluated with
    // xpathScope resolve xkms: and dsig: names; without these calls lookups such as //xkms:Respond
    // would not resolve.
    ops.setNamespace(xpathScope,"xkms","http://www.xkms.org/schema/xkms-2001-01-20");
    ops.setNamespace(xpathScope,"dsig","http://www.w3.org/2000/09/xmldsig#");	
  }
  
  /**
   * Transaction UUID
   */
  private String requestUUID;
  
  /**
   * Request 
   */
	Document       request    = null;
  
  /**
   * Authentication information
   */
	XKMSAuthInfo   ai         = null;
  
  /**
   * True if the private key is returned
   */
	boolean        returnPrivateKey = false;
  
  /**
   * Stores the request type
   */
	int            request_type = UNKNOWN;
  
  /**
   * The client's key name
   */
	private String requestKeyName;
  
  /**
   * The client's key value
   */
	private PublicKey requestKeyValue;
  
	/**
	 * add an XKMS element to the instance document
	 *
	 */
	static Element addXKMSElement(Node item, String id) {
	  // Elements go into the xkms 2001-01-20 namespace with the prefix k, so a call with id
	  // "Respond" appends a k:Respond element as the last child of item.
	  return ops.appendElementByExpandedName(item,
                                      "http://www.xkms.org/schema/xkms-2001-01-20",
                                      "k",
                                      id);
	}

	/**
	 * Add an XKMS attribute to an element
	 *
	 */
	static void setXKMSAttribute(Element item, String id, String val) {
    // A null namespace and prefix make the attribute unqualified, matching the
    // getAttributeNS(null, ...) lookups used elsewhere.
    ops.setAttributeByExpandedName(item,
                                   null,
                                   null,
                                   id,
                                   val
                                   );
	}
  
	/**
	 * Get the XKMS validation key
	 *
	 */
	static PublicKey getResponseVerifyingKey()
		throws IOException, NoSuchAlgorithmException,
		InvalidKeySpecException {
		// The key is loaded once and cached in the static field; later calls return the same
		// object without reading the resource again.
		if (responseVerifyingKey == null) {
			InputStream keyInputStream
				= XKMSCommon.class.getResourceAsStream(XKMS_VERIFYING_KEY);
      
      // A missing resource raises the unchecked MissingResourceException instead of returning
      // null.
      if (keyInputStream==null) {
        throw new MissingResourceException(
          XKMS_VERIFYING_KEY,
          XKMSCommon.class.getName(),
          XKMS_VERIFYING_KEY
          );
      }
      
      // The resource holds an X.509 SubjectPublicKeyInfo encoding, which the RSA KeyFactory turns
      // into a PublicKey; an encoding it cannot parse surfaces as InvalidKeySpecException.
      byte[] encoding=keyInputStream.readAllBytes();
      keyInputStream.close();
      X509EncodedKeySpec pub
        = new X509EncodedKeySpec (encoding);
      KeyFactory factory = KeyFactory.getInstance("RSA");
      responseVerifyingKey = factory.generatePublic(pub);
        
		}
		return responseVerifyingKey;
	}

	/**
	 * Reads an X.509-encoded RSA public key from a file path; unlike the resource variant, the
	 * result is not cached.
	 */
	private static PublicKey getResponseVerifyingKey(String filename)
		throws FileNotFoundException, IOException, NoSuchAlgorithmException,
		InvalidKeySpecException {

		FileInputStream key_stream = new FileInputStream(new File(filename));
    
    byte[] encoding=new byte[key_stream.available()];
    key_stream.read(encoding);
    key_stream.close();
    X509EncodedKeySpec pub
      = new X509EncodedKeySpec (encoding);
    KeyFactory factory = KeyFactory.getInstance("RSA");
    return factory.generatePublic(pub);
	}

	/**
	 * Add the SignedResult respond string to the instance document
	 * if a response verifying key is available.
	 *
	 * @param document The instance document
	 */
	static void addSignedResultRespondString(Document document)
    throws XKMSIllegalArgumentException {

    // Any failure while loading the key, including a missing resource, is wrapped in
    // XKMSIllegalArgumentException, so request construction stops there.
    try {
      if (getResponseVerifyingKey() != null) {
        addRespondString(document, "SignedResult");
      }
    } catch (Exception e) {
      throw new XKMSIllegalArgumentException(e);
    }
	}

	/**
	 * Add a respond string to the instance document
	 *
	 * @param document The instance document
	 * @param val Respond string
	 */
	static void addRespondString(Document document, String val) {
    
    // The XPath picks the first Respond element in document order; when the document has none, the
    // call adds nothing and reports nothing.
    Element elt = 
      (Element)XPathAPI.evaluateToNode("//xkms:Respond",document,xpathScope);
    
    if (elt != null) {
      addXKMSElement(elt,"string").
        appendChild(document.createTextNode(val));
    }
	}

	/**
	 * Add a Respond element holding the given strings
	 *
	 */
	static void addRespondStrings(Node elt, String[] vals) {
		// Each call creates a new Respond under elt with one string child per value, in array
		// order; an empty array leaves an empty Respond.
		Element prop = addXKMSElement(elt, "Respond");
		for (int i=0; i<vals.length; i++) {
			addXKMSElement(prop, "string").
				appendChild(elt.getOwnerDocument().createTextNode(vals[i]));
		}
	}

	/**
	 * Sign a request document with the requesting client's private key
	 *
	 * @param document The request document to sign
	 * @param keypair The requesting client's keypair
	 */
	static void signRequest(Document document, KeyPair keypair)
    throws XKMSIllegalArgumentException {

    // Both halves of the key pair are wrapped as RSA KeyInfo structures: the private one signs,
    // and the public one is handed to the signer as the verifying key; the casts require RSA keys.
    try {
      XRSAKeyValue prv = 
        new XRSAKeyValue(document, (RSAKey)keypair.getPrivate());
      XKeyInfo prv_ki = 
        new XKeyInfo(document);
      prv_ki.setKeyValue(prv);
      XRSAKeyValue pub = 
        new XRSAKeyValue(document, (RSAKey)keypair.getPublic());
      XKeyInfo pub_ki = 
        new XKeyInfo(document);
      pub_ki.setKeyValue(pub);
      DigSigner signer 
        = new DigSigner(document.getDocumentElement());
      signer.setDigestAlgorithm("SHA1");
      signer.setSigningKey(prv_ki);
      signer.setVerifyingKey(pub_ki.getElement());
      // The reference covers the whole document through xpointer(/), and the enveloped transform
      // leaves the signature element itself out of the digest, so the signature can sit inside the
      // content it signs.
      signer.addReference("xpointer(/)",
                          new XTransform[] { new XPathEnvelopedTransform() }
                          );
      signer.sign();
      // This runs after sign() so the new Signature, now the last child of the document element,
      // carries copies of the namespace declarations in scope at the root.
      signatureNamespaceWorkaround(document.getDocumentElement());
    } catch (Exception e) {
      throw new XKMSIllegalArgumentException(e);
    }
	}

	/**
	 * Verify that the request UUID matches that of the response UUID
	 *
	 * @param document Document to verify the request UUID against
	 * @param request_uuid The request UUID
	 * @param path XPath of the response TransactionID element
	 */

	static void verifyTransactionID(Document document,
                                  String request_uuid,
                                  String path)
    throws XKMSMalformedResponseException {
    // With no document there is nothing to compare.
    if (document == null) {
      return;
    }
    Element tid_elt = 
      (Element)XPathAPI.evaluateToNode(path,document,xpathScope);
    
    // A response with no TransactionID at path passes; only a present value that differs from
    // request_uuid is rejected, so a request UUID "abc" against response text "abd" throws.
    if (tid_elt != null) {
      String response_uuid =
        ops.stringValueOfNode(tid_elt);
      if (!response_uuid.equals(request_uuid)) {
        throw new XKMSMalformedResponseException("TransactionID of request (" +
                                                request_uuid +
                                                ") does not match response (" +
                                                response_uuid + ")",
                                                document);
      }
    }
	}

	/**
	 * Verify a response signature, throwing a SignatureVerificationException
	 * if the signature does not verify or cannot be checked, or a
	 * MalformedResponseException for a malformed signature.
	 *
	 * @param document Document to verify the signature on
	 */
	static void verifyResponseSignature(Document document)
		throws XKMSMalformedResponseException, XKMSSignatureVerificationException {
    if (document == null) { // no reply to verify
      return;
    }
    try {
      // The rearranged copy is built before the key is checked, so a document whose last root
      // child is not a Signature fails here and is wrapped by the final catch as a verification
      // failure.
      Document old_document=
        signatureVerificationNamespaceWorkaround(document);
      PublicKey key = getResponseVerifyingKey();
      if (key == null) { // if we don't have the key, we can't verify; assume it's valid...
        return;
      }
      XKeyInfo verifying_key =
        new XKMSKeyInfoImpl(key).getAsXKeyInfo();
      DigVerifier verifier = new DigVerifier(document);
      // Only the last signature is checked: with two signatures that is index 1.
      final int num_sigs=verifier.getNumberOfSignatures();
      if (num_sigs==0) {
        throw new XKMSMalformedResponseException("Expected 1 signature in signed response but got "+num_sigs,document);
      }
      // The first attempt verifies the document as received.
      if (verifier.verifySignatureAndReferences(num_sigs-1,
                                                verifying_key))
      {
        return;
      }
      // Retry on the rearranged copy of the document
      verifier = new DigVerifier(old_document);
      // The second attempt uses the copy in which the Signature sits beside the signed content
      // instead of inside it; success in either attempt returns normally.
      int old_num_sigs=verifier.getNumberOfSignatures();
      if (old_num_sigs > 0 &&
          verifier.verifySignatureAndReferences(old_num_sigs-1,
                                                verifying_key)) {
        return;
      }
    } catch (IdRequiredException x) {
      // Structural problems in the signature map to malformed-response errors, while the key and
      // algorithm failures below map to verification errors.
      throw new XKMSMalformedResponseException("Id required",document);
    } catch (InvalidAlgorithmException x) {
      throw new XKMSMalformedResponseException("Invalid algoritm",document);
    } catch (NoSuchAlgorithmException x) {
      throw new XKMSSignatureVerificationException(x,document);
    } catch (InvalidKeySpecException x) {
      throw new XKMSSignatureVerificationException(x,document);
    } catch (InvalidKeyException x) {
      throw new XKMSSignatureVerificationException(x,document);
    } catch (SignatureException x) {
      throw new XKMSSignatureVerificationException(x,document);
    } catch (Exception x) {
      throw new XKMSSignatureVerificationException(x,document);
    }
    // This is reached only when neither form of the document verified, so the error carries no
    // cause.
    throw new XKMSSignatureVerificationException(document);
	}

	/**
	 * Return the stack trace from the given throwable
	 *
	 * @param exception Throwable to return the stack trace of
	 */
	static String getStackTrace(Throwable exception) {
		// 500 is only the initial buffer size and the stream grows as needed; toString decodes the
		// bytes with the platform default charset.
		ByteArrayOutputStream baos
			= new ByteArrayOutputStream(500);
		PrintStream ps = new PrintStream(baos, true);
		exception.printStackTrace(ps);
		ps.flush();
		return baos.toString();
	}

	/**
	 * Compare two key names. Identical names match; names given as URLs
	 * match when protocol, host, port and path do, as does every query
	 * field present in both.
	 *
	 * @param key1 The first key name
	 * @param key2 The second key name
	 */
	static boolean compareKeyNames(String key1, String key2) {
		// Any exception, for example a name that does not parse as a URL, makes the names unequal.
		try {
			if (key2==null) return false;
			if (key2.equals(key1)) return true;
			URL r_url = new URL(key1);
			URL s_url = new URL(key2);
			if (!equals(r_url.getProtocol(),s_url.getProtocol())) return false;
			if (!equals(r_url.getHost(),s_url.getHost())) return false;
			if (r_url.getPort() != s_url.getPort()) return false;
			if (!equals(r_url.getPath(),s_url.getPath())) return false;
			HashMap r_map = getKeyNameFieldMap(r_url);
			HashMap s_map = getKeyNameFieldMap(s_url);
			for (Iterator iter = r_map.keySet().iterator();iter.hasNext();) {
				String field = (String)iter.next();
				String r_value = (String)r_map.get(field);
				String s_value = (String)s_map.get(field);
				if (r_value==null || s_value==null) continue;
				if (!r_value.equals(s_value)) return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
  
  /**
   * Compares two objects
   */
  static boolean equals(Object obj1, Object obj2) {
    // Two nulls are equal, while a null against a non-null is not.
    if (obj1==null) {
      return obj2==null;
    }
    
    return obj1.equals(obj2);
  }

	/**
	 * Return a map of the URL fields
	 *
	 * @param url The URL to map
	 */
	static HashMap getKeyNameFieldMap(URL url) {
		String query = url.getQuery();
		// Splitting on both & and = turns "a=1&b=2" into the tokens a, 1, b, 2, which are read as
		// name/value pairs. Empty tokens are dropped, so "a&b=2" pairs a with b and leaves 2
		// alone.
		StringTokenizer st = new StringTokenizer(query == null ? "" : query,"&=");
		HashMap map = new HashMap();
		while(st.hasMoreTokens()) {
			String f_name = st.nextToken();
			String f_value;
			if (st.hasMoreTokens()) {
				f_value = st.nextToken();
			} else {
				// A trailing name with no value ends parsing and is dropped.
				break;
			}
			// company and department are stored under the aliases corp_company and org_unit, so
			// either spelling compares equal; a repeated field keeps its last value.
			if (f_name.equals("company")) {
				f_name="corp_company";
			}
			if (f_name.equals("department")) {
				f_name="org_unit";
			}
			map.put(f_name,f_value);
		}
		return map;
	}

  /**
   * Copy the namespace declarations in scope at the document element
   * onto its last Signature child.
   *
   * @param document_element document element for signature
   */
  static void signatureNamespaceWorkaround(Element document_element)
    throws XKMSIllegalArgumentException {

    // getLastSigChild throws unless the last element child is a Signature.
    Element sig_elt=getLastSigChild(document_element);
    // This local DOMOperations from com.fentelor.resource shadows the shared ops field and
    // supplies getInScopeNamespaces.
    com.fentelor.resource.DOMOperations ops =
      new com.fentelor.resource.DOMOperations();
    
    Map ns_decls=ops.getInScopeNamespaces(document_element);
 
    Iterator ns_decls_it=ns_decls.entrySet().iterator();

    while (ns_decls_it.hasNext()) {
      Map.Entry nsentry=(Map.Entry)ns_decls_it.next();
      String key=(String)nsentry.getKey();
      String value=(String)nsentry.getValue();
      // Entries with a null or empty namespace value are skipped. Copying the other bindings onto
      // the Signature keeps its prefixes resolvable when signatureVerificationNamespaceWorkaround
      // lifts it out of the root.
      if (value!=null && value.length() > 0) {
        ops.setNamespace(
          sig_elt,
          key,
          value
          );
      }
    }
  }
  
  /**
   * Return a new document whose dummy root element holds a copy of the
   * document element without its last Signature child, followed by a
   * copy of that Signature element.
   */
  static Document signatureVerificationNamespaceWorkaround(Document document)
    throws XKMSIllegalArgumentException {
    final Element document_element=
      document.getDocumentElement();
    
    final Element sig_elt=
      getLastSigChild(document_element);
    
    final Document new_document=
      xml.createDocument();
    
    Element new_document_element=
      ops.appendElementByExpandedName(
        new_document,
        null,
        null,
        "XXX"
        );
    
    // Both nodes are deep-copied into the new document before the Signature is removed from the
    // copy, so the input document is left unchanged.
    Element new_doc_elt=
      (Element)new_document.importNode(
        document_element,
        true);
    
    Element new_sig_elt=
      (Element)new_document.importNode(
        sig_elt,
        true);
    
    // The lookup runs on the copy, because the original Signature node is not a child of
    // new_doc_elt.
    new_doc_elt.removeChild(getLastSigChild(new_doc_elt));
    
    // The result is XXX holding the stripped root copy followed by the Signature copy, the form
    // used by the second verification attempt.
    new_document_element.appendChild(new_doc_elt);
    new_document_element.appendChild(new_sig_elt);
    return new_document;
  }
  
  /**
   * Return last signature child of an element
   */
  private static Element getLastSigChild(Element document_element)
    throws XKMSIllegalArgumentException {
    // The loop walks element siblings until none follows, and only the final one is tested, so a
    // Signature earlier among the children does not count.
    Element sig_elt=ops.firstElementChild(document_element);
    while (true) {
      Element cur_sig_elt=ops.nextElementSibling(sig_elt);
      if (cur_sig_elt==null) {
        if (!"Signature".equals(ops.getLocalName(sig_elt))) {
          throw new XKMSIllegalArgumentException(
            "Signature expected"
            );
        }
        return sig_elt;
      }
      sig_elt=cur_sig_elt;
    }
  }

	/**
	 * Create an XKMS register, revoke or recover request
	 *
	 * @param request_type The type of request (Recover, Revoke or Register)
	 * @param key_data The client's key data
	 * @param ai Authentication information
	 * @param pi Process information
	 * @param enc_key True to include the encrypted private key
	 * @exception XKMSIllegalArgumentException The request could not be built
	 */
	XKMSCommon(int request_type, 
                               XKMSKeyData key_data,
                               XKMSAuthInfo ai,
                               XKMSProcessInfo pi, 
                               boolean enc_key)
    throws XKMSIllegalArgumentException		
  {
		Document document = xml.createDocument();

		document.createProcessingInstruction("xml",
																				 "version=\"1.0\" encoding=\"UTF-8\"");

		this.ai = ai;
		this.request_type = request_type;
		// The key name and public key kept here are compared later by parseResults against the key
		// returned in the response.
		this.requestKeyName = key_data.getKeyName();
		this.requestKeyValue = key_data.getPublicKey();
		Element request = addXKMSElement(document, "Register");

		Element prototype = addXKMSElement(request, "Prototype");

		Node transaction_id = addXKMSElement(prototype, "TransactionID");
		Node status_elt = addXKMSElement(prototype, "Status");

		// A fresh UUID per request is written into TransactionID and also kept for
		// verifyTransactionID.
		this.requestUUID=UUID.generate().toString();
		transaction_id.appendChild(document.createTextNode(requestUUID));

		// The Status text depends on the type: REGISTER gives Valid, REVOKE Invalid and RECOVER
		// Indeterminate; any other type throws the unchecked IllegalArgumentException before a
		// document is stored.
		switch (request_type) {
		case REGISTER:
			// For registration the private key is returned only when the key data says so, while
			// recovery always asks for it.
			this.returnPrivateKey=key_data.returningPrivateKey();

			status_elt.appendChild
				(document.createTextNode("Valid"));
			break;
		case REVOKE:
			status_elt.appendChild
				(document.createTextNode("Invalid"));
			break;
		case RECOVER:
			this.returnPrivateKey=true;
			status_elt.appendChild
				(document.createTextNode("Indeterminate"));
			break;
		default:
			throw new IllegalArgumentException("internal error");
		}

		String prototype_id=
                    prototype.getAttributeNS(null,"Id");

		// The Prototype gets the fixed identifier refId_1 when it carries no Id.
		if (prototype_id==null || prototype_id.length()==0) {
			ops.setAttributeByExpandedName(prototype,
                                       null,
                                       null,
                                       "Id",
                                       "refId_1"
                                       );
		}

		XKeyInfo key_info = 
    key_data.getKeyInfo(document);
    
		prototype.appendChild(key_info.getElement());

		// The last flag tells setPassPhraseXML whether this is a registration.
		ai.setPassPhraseXML(document,
		                    prototype,
				                request_type==REGISTER);
		
		// The private key is encrypted under the shared secret from ai, and the encrypted
		// structure is cloned into this document inside a Private element with version 1. An
		// initialization failure becomes XKMSIllegalArgumentException carrying the encryption XML.
		if (enc_key) {
			EncryptedKey key = new EncryptedKey
				(key_data.getKeyPair().getPrivate());
			key.setAuth(this.ai.getSharedSecret());
			try {
				key.encrypt();
			} catch (InitializationException exception) {
				throw new XKMSIllegalArgumentException("Could not encrypt private key",
                                               exception.getXML(),
                                               exception);
			}
			Element keyElt = key.getXML().getDocumentElement();
			Node enc_key_elt = ResourceFactory.getXMLResource().cloneWithOwner(document,
                                            keyElt,
                                            true);
			Element private_key = addXKMSElement(prototype,"Private");
			private_key.setAttributeNS(null,"version","1");
			private_key.appendChild(enc_key_elt);
		}

		Element auth_info = addXKMSElement(request, "AuthInfo");
		
		Element user_info = null;
		// If the key pair is not generated locally
		// do not add proof of possession
		if (!key_data.returningPrivateKey()) {
			// Proof of possession is built from the prototype and key info added above, so it has
			// to follow them.
			user_info = addXKMSElement(auth_info,"AuthUserInfo");
			ai.setProofOfPossession(xml,
                              document,
			                        user_info,
                              prototype,
                              new XKMSKeyInfoImpl(key_info),
			                        pi, 
                              key_data.getSpkiData(),
			                        key_data);
		} else {
			// Otherwise REGISTER uses AuthServerInfo, and the other types use AuthUserInfo.
			user_info = addXKMSElement(auth_info,
                                 (request_type==REGISTER) ?
			                           "AuthServerInfo" : "AuthUserInfo");
		}

		if (ai != null) {
			// The shared secret goes into whichever info element was chosen above.
			ai.setSharedSecretXML(xml,
                            document,
                            user_info,
                            prototype);
		}

		// KeyName and KeyValue are always requested. Private is added when returnPrivateKey is
		// set, and SignedResult when the verifying key loads; for a recovery this gives KeyName,
		// KeyValue, Private, SignedResult.
		Element element = addXKMSElement(request, "Respond");

		addXKMSElement(element,"string").
			appendChild(document.createTextNode("KeyName"));
		addXKMSElement(element,"string").
			appendChild(document.createTextNode("KeyValue"));

		if (this.returnPrivateKey) {
			addXKMSElement(element,"string").
				appendChild(document.createTextNode("Private"));
		}
		// This must follow the creation of Respond, because addRespondString silently adds nothing
		// when no Respond exists.
		XKMSCommon.addSignedResultRespondString(document);

		// The document is stored only after every step above has succeeded.
		this.request=document;
	}
  
	/**
	 * Parse a response, returning a Response object that encapsulates the
	 * response.
	 *
	 * @param document The response to parse.
	 */
	XmlResponse parseResults(XmlRequest request, Document document)
    throws XKMSMalformedResponseException, XKMSIllegalArgumentException,
    XKMSServiceFailureException, XKMSSignatureVerificationException {
		// Verify the signature
		verifyResponseSignature(document);

		// Verify the transaction ID
		verifyTransactionID(document, requestUUID,
                            "/xkms:RegisterResult/xkms:Answer/xkms:KeyBinding/xkms:TransactionID");

		String malformed = "Malformed response: ";

		// ai must be set, since the shared secret is read before the document is examined.
		String sharedSecret = ai.getSharedSecret();

		boolean status = true;

		String result=null;

		// A null document is not an error here: status becomes false, and a failed response of the
		// matching type is returned.
		if (document==null) {
			status = false;
		} else {
      Element rootElt=document.getDocumentElement();
      // The Result must be the first element child of the root; anything else is rejected as
      // malformed.
      Element child=ops.firstElementChild(rootElt);
      if (child==null ||
          !"Result".equals(ops.getLocalName(child))) {
        throw new XKMSMalformedResponseException(
          malformed + 
          "No Result element from registration server",
          document
          );
      } else {
      	result=ops.stringValueOfNode(child);
      }
		}
    
		XmlResponse response = null;
    
		// The result text compares case-insensitively, so "success" also counts; any other value
		// leads to the failure branch with no key data.
		if (status && result.equalsIgnoreCase("Success")) {
			Element key_info_elt = null;

			PrivateKey dec_private = null;
			XKeyInfo key_info = null;

			// The first dsig:KeyInfo anywhere in the response is used.
			key_info_elt = 
        (Element)XPathAPI.evaluateToNode("//dsig:KeyInfo",document,xpathScope);
      
			if (key_info_elt == null) {
				throw new XKMSMalformedResponseException(
					malformed + "not exactly one KeyInfo element",
					document
					);
			}
        try {
          key_info = new XKeyInfo(
            key_info_elt
            );
          final String keyName=
            key_info.getKeyName();

          // The cast expects an RSA key value; a missing KeyName or KeyValue makes the response
          // malformed.
          XRSAKeyValue xrsa_key_value=(XRSAKeyValue)key_info.getKeyValue();

          if (keyName == null || xrsa_key_value==null) {
            throw new XKMSMalformedResponseException(
              malformed + "missing KeyName or KeyValue element",
              document
              );
          }
          final Key key=
            xrsa_key_value.getAsRSAPublicKey();

          // Key names are compared only for revoke and recover, and only when the request had a
          // name; compareKeyNames lets URL names match despite extra or reordered query fields.
          if (requestKeyName!=null &&
              !compareKeyNames(requestKeyName,keyName) &&
              request_type != REGISTER) {
            throw new XKMSMalformedResponseException("request key name (" + 
                                       requestKeyName + 
                                       ") response key name (" + 
                                       keyName+")",
                                       document);
          }
          final PublicKey requestKeyValue=this.requestKeyValue;
          // When the request carried a public key, the returned key must have identical encoded
          // bytes.
          if (requestKeyValue!=null &&
              (key==null ||
               !Arrays.equals(requestKeyValue.getEncoded(),
                              key.getEncoded()))
             ) {
            
            throw new XKMSMalformedResponseException("request key value (" +
                                       requestKeyValue + 
                                       ") response key value (" + 
                                       key+")",
                                       document);
          }
        } catch (NoSuchAlgorithmException noAlgException) {
          throw new XKMSIllegalArgumentException(
            noAlgException
            );
        } catch (InvalidKeySpecException noAlgException) {
          throw new XKMSIllegalArgumentException(
            noAlgException
            );
        }
			// Decryption uses the shared secret read above, and any failure, including a missing
			// EncryptedKey, is rethrown as XKMSMalformedResponseException.
			if (returnPrivateKey) {
				try {
					EncryptedKey enc_private 
						= EncryptedKey.fromDOM(document);
					if (enc_private==null) {
						throw new XKMSMalformedResponseException(
                malformed + 
                "not exactly one EncryptedKey element",
                document
                );

					}
					enc_private.setAuth(sharedSecret);
					enc_private.decrypt();
					dec_private = enc_private.getPrivateKey();
				} catch (Exception e) {
					throw new XKMSMalformedResponseException(e,document);
				}
			}
			// Revoke responses carry no key data; a type outside the three cases leaves response
			// null.
			switch (request_type) {
				case REGISTER:
					response = 
						new XKMSRegisterResponse(request,
                                     status, 
                                     document,
                                     dec_private, 
                                     key_info);

					break;

				case REVOKE:
					response = 
						new XKMSRevokeResponse(request, 
                                       status, 
                                       document);
					break;

				case RECOVER:
					response = 
						new XKMSRecoverResponse(request, 
                                        status, 
                                        document,
                                        dec_private, 
                                        key_info.getKeyName());
					break;
			}
		} else {
			// The failure branch builds the same response type with status false and null key
			// data.
			switch (request_type) {
				case REGISTER:
					response = 
						new XKMSRegisterResponse(request,
                                     false, 
                                     document,
                                     null, 
                                     null);
					break;

				case REVOKE:
					response = 
						new XKMSRevokeResponse(request, 
                                       false, 
                                       document);
					break;

				case RECOVER:
					response = 
						new XKMSRecoverResponse(request, 
                                        false, 
                                        document,
                                        null, null);
					break;
			}

		}
		return response;
	}
}
