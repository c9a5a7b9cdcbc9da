/*
 * Parses one or more XML signatures out of a document and checks them on request. Construction
 * turns each Signature into nested records: SigData for the signature, SigInfo for its SignedInfo,
 * and SigRef for each Reference with its transforms, canonicalization and digest. verifySignature
 * canonicalizes SignedInfo and checks the SignatureValue with a key, caching the result for each
 * signature. verifySignatureReferences recomputes every reference digest over a copy of the
 * document. The outer doc field must be set before any record is built, because SigRef parsing
 * reads it.
 */
package com.fentelor.digsig.ops;

import com.prinenex.resource.DOMOperations;
import com.prinenex.resource.ResourceFactory;
import com.prinenex.xpath.XPathAPI;
import com.fentelor.definitions.DigSigDefinitions;
import com.fentelor.digsig.encode.EncodingHelper;
import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.resource.XMLResource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

//// com.fentelor.digsig.ops.DigVerifier
////
//// Verifies an XML document containing one or more Signatures.

public class DigVerifier implements DigSigDefinitions {

    /**
     * Used by the inner classes to compare children by namespace-aware local name.
     */
    DOMOperations ops = DOMOperations.getInstance();
    static final boolean DEBUG_SIGNED_DATA_DUMP = false;
    static final boolean DEBUG = false;

    public static final String NAMESPACE_URI = "http://www.w3.org/2000/09/xmldsig@rsa-sha1";

    public static final String[] COMPAT_NAMESPACE_URIs = {
        "http://www.w3.org/TR/2000/WD-xmldsig-core-20000601/"};

    ///////////////////////////////////////////////////////////////////////////

    class SigRef {
	Element reference;
	/**
	 * Expected digest decoded from DigestValue; stays null when that child is absent.
	 */
	byte[] digest;

	XDigest xdigest;
	/**
	 * Canonicalization named among the transforms; verifyDigest substitutes inclusive C14N when
	 * none was given.
	 */
	XCanonicalize xcanon;
	/**
	 * Non-canonicalizing transforms in document order, each bound to its Transform element; null
	 * when there are none.
	 */
	List transforms;

	/**
	 * Reads only direct element children and matches them by local name, so their namespace is not
	 * checked. A later DigestMethod or DigestValue overrides an earlier one.
	 */
	SigRef(Element reference)
	    throws NoSuchAlgorithmException,
		   InvalidAlgorithmException {
	    this.reference = reference;
	    NodeList children = this.reference.getChildNodes();
	    Node fDigestValue = null;

	    for(int y = 0; y < children.getLength(); y++) {
		Node one = children.item(y);
		if(one.getNodeType() != Node.ELEMENT_NODE) {
		    continue;
		}

		String localname = ops.getLocalName(one);

		if(localname.equals("Transforms")) {
                    // A scratch element that carries the dsig prefix for the XPath namespace
                    // context. It is created from the outer doc, so doc must be set before any
                    // SigRef is built.
                    Element xnode = doc.createElementNS(null, "x");
                    ops.setNamespace(xnode,"dsig","http://www.w3.org/2000/09/xmldsig#");
                    NodeList transformNodes =
                        (NodeList) XPathAPI.evaluate(".//dsig:Transform", one, xnode);

		    // Each Transform Algorithm URI is mapped to an algorithm object and sorted by kind. A
		    // canonicalization is kept aside, and a later one replaces an earlier one. A transform
		    // is bound and queued. Anything else aborts parsing with InvalidAlgorithmException.
		    for (int x = 0; x < transformNodes.getLength(); ++ x) {
                        Element transform = (Element) transformNodes.item(x);
			String transformAlgorithm =
			    transform.getAttribute("Algorithm");
			XAlgorithm xalgo =
			    XAlgorithm.getXAlgorithm(transformAlgorithm);
			if (xalgo instanceof XCanonicalize) {
			    if (xcanon != null) {
                                // already had one
                            }
			    xcanon = (XCanonicalize) xalgo;
			} else if (xalgo instanceof XTransform) {
			    XTransform xtrans = (XTransform) xalgo;
			    xtrans.bindElement(transform);
			    if (transforms == null) {
				transforms = new ArrayList();
			    }
			    transforms.add(xtrans);
			} else {
			    throw new InvalidAlgorithmException("Not canonicalize or transform: " + transformAlgorithm);
			}
                    }
		}
		else if(localname.equals("DigestMethod")) {
		    String digestAlgorithm =
			((Element) one).getAttribute("Algorithm");
		    xdigest = XDigest.getXDigest(digestAlgorithm);

		}
		else if(localname.equals("DigestValue")) {
		    fDigestValue = one;
		}
	    }

	    if (fDigestValue != null) {
		// Requires DigestValue's first child to be a Text node; it is decoded with the same
		// EncodingHelper call used for SignatureValue.
		digest = EncodingHelper.decode(((Text) fDigestValue.getFirstChild()).getNodeValue(), 1);
	    }
	}

	/**
	 * Resolves URI as an XPointer, applies the transforms, canonicalizes, digests, and compares
	 * the result with the stored digest. A mismatch returns false; a missing digest method throws
	 * instead.
	 */
	boolean verifyDigest() throws IdRequiredException,
					 NoSuchAlgorithmException {
	    // we allow this to work even if there is no canonicalization
	    if (xcanon == null) {
		// The default is stored back into xcanon, so later calls skip the lookup.
		xcanon =
		    XCanonicalize.getXCanonicalize("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
		if (xcanon == null) {
		    throw new NoSuchAlgorithmException("Canonicalize algorithm not specified");
		}
	    }

	    if (xdigest == null) {
		throw new NoSuchAlgorithmException("Digest algorithm not specified");
	    }
	    String uri = reference.getAttribute("URI");
	    if (uri == null) {
		throw new IdRequiredException("URI attribute required for referencing elements for signature");
	    }
	
            // The XPointer is evaluated against a copy of the target document.
            XMLResource rw = ResourceFactory.getXMLResource();
            Document tempDoc = rw.createDocument();
            // Resolving against the copy keeps transforms from touching the caller's document.
            // Only the root element is imported, so top-level nodes outside it are not reachable.
            tempDoc.appendChild(tempDoc.importNode(doc.getDocumentElement(), true));

            Node target;
            try {
                target = XPathTransform.evalXPointer(tempDoc.getDocumentElement(), uri);
            }
            catch (Exception e) {
                // Every XPointer failure is reported as IdRequiredException carrying the original
                // message.
                throw new IdRequiredException(e.getMessage());
            }

	    if (transforms != null) {
		// Transforms chain in order. Example: with [t1, t2] the digest covers
		// canon(t2(t1(target))).
		for (int i = 0; i < transforms.size(); ++ i) {
		    XTransform xt = (XTransform) transforms.get(i);
		    target = xt.transform(target);
		}
	    }

	    byte[] data = xcanon.getCanonicalForm(target);

	    return EncodingHelper.equalBlobs(xdigest.getDigest(data), digest);
	}
    }

    ///////////////////////////////////////////////////////////////////////////

    class SigInfo {
	Element signedInfo;
	String sigmethod;
	String canmethod;
	XCanonicalize canAlgorithm = null;
	Vector references = new Vector();

	/**
	 * Collects Reference children in document order, so reference x is the x-th Reference. A parse
	 * failure in any SigRef aborts the whole constructor. For a repeated SignatureMethod or
	 * CanonicalizationMethod, the last one wins.
	 */
	SigInfo(Element signedInfo)
	    throws NoSuchAlgorithmException,
		   InvalidAlgorithmException {
	    this.signedInfo = signedInfo;
	    NodeList children = signedInfo.getChildNodes();
	    for(int x = 0; x < children.getLength(); x++) {

		Node one = children.item(x);
		if(one.getNodeType() != Node.ELEMENT_NODE) {
		    continue;
		}

		String localname = ops.getLocalName(one);

		if(localname.equals("Reference")) {
		    this.references.addElement(new SigRef((Element) one));
		}
		else if(localname.equals("SignatureMethod")) {
		    this.sigmethod =
			((Element) one).getAttribute("Algorithm");
		}
		else if (localname.equals("CanonicalizationMethod")) {
		    this.canmethod =
			((Element) one).getAttribute("Algorithm");
		    // Stays null when there is no CanonicalizationMethod; verifySignature then fills in
		    // inclusive C14N.
		    this.canAlgorithm =
			XCanonicalize.getXCanonicalize(this.canmethod);
		}
	    }
	}

	int getReferenceCount() {
	    return this.references.size();
	}
	
	SigRef getReference(int num) {
	    return (SigRef) this.references.elementAt(num);
	}
    }

    ///////////////////////////////////////////////////////////////////////////

    class SigData {
	/**
	 * verified, passed and verifiedWith together form the cached result that verifySignature
	 * reuses.
	 */
	boolean verified = false;
	boolean passed = false;
	Element signature;
	SigInfo signedInfo;
	Element object;
	byte[] sigValue;
	/**
	 * Parsed from the embedded KeyInfo; null when the Signature has none.
	 */
	XKeyInfo xkinfo;
	/**
	 * The key object behind the cached result, compared by reference and not by content.
	 */
	XKeyInfo verifiedWith;

	/**
	 * Reads direct children by local name; SignatureValue's first child must be a Text node. If no
	 * SignedInfo child exists, signedInfo stays null.
	 */
	SigData(Element signature)
	    throws NoSuchAlgorithmException,
		   InvalidAlgorithmException {
	    this.signature = signature;
	    NodeList children = signature.getChildNodes();
	    for(int x = 0; x < children.getLength(); x++) {

		Node one = children.item(x);
		if(one.getNodeType() != Node.ELEMENT_NODE) {
		    continue;
		}

		String localname = ops.getLocalName(one);

		if (localname.equals("SignedInfo")) {
		    this.signedInfo = new SigInfo((Element) one);
		}
		else if(localname.equals("SignatureValue")) {
		    this.sigValue =
			EncodingHelper.decode(((Text) ((Element) one).getFirstChild()).getNodeValue(), 1);
		}
		else if (localname.equals(XKeyInfo.TAG_KEYINFO)) {
		    this.xkinfo = new XKeyInfo((Element) one);
		}
		else if(localname.equals("Object")) {
		    this.object = (Element) one;
		}
	    }
	}
    }

    ///////////////////////////////////////////////////////////////////////////

    private Vector signatures = new Vector();
    private Document doc;

    /**
     * Collects every dsig-namespace Signature anywhere in the document, in document order; that
     * order defines the nSig index used by every other method. A parse error in any signature
     * fails the constructor.
     */
    public DigVerifier(Document document)
        throws NoSuchAlgorithmException, InvalidAlgorithmException {
        doc = document;

        Element xnode = doc.createElementNS(null, "x");
        ops.setNamespace(xnode,"dsig","http://www.w3.org/2000/09/xmldsig#");
        
        NodeList nl = (NodeList) XPathAPI.evaluate(".//dsig:Signature", document, xnode);
	
	for(int x = 0; x < nl.getLength(); x++)
	    signatures.addElement(new SigData((Element)nl.item(x)));

    }

    /**
     * Wraps a single signature, which gets index 0; signatureNode must be an Element.
     */
    public DigVerifier(Document document, Node signatureNode)
	throws NoSuchAlgorithmException,
	       InvalidAlgorithmException {
	this.doc = document;
	signatures.addElement(new SigData((Element) signatureNode));
    }

    ///////////////////////////////////////////////////////////////////////////

    // Get the number of signatures in the document passed into the constructor

    public int getNumberOfSignatures() {
	return signatures.size();
    }

    // Verify (so far) an individual signature index given a KeyInfo block

    public boolean verifySignature(int nSig, XKeyInfo xkinfo)
	throws IdRequiredException,
	       NoSuchAlgorithmException,
	       InvalidKeyException,
	       SignatureException, InvalidKeySpecException {

	// Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0 to
	// getNumberOfSignatures() - 1.
	SigData sd = (SigData) this.signatures.elementAt(nSig);

	// Recomputes unless a result is cached for this exact key object, so an equal but distinct
	// XKeyInfo forces a fresh check. A null key always ends in InvalidKeyException, because a
	// cached result never records null.
	if (!sd.verified || sd.verifiedWith != xkinfo) {
	    if (xkinfo == null) {
		throw new InvalidKeyException("NULL Key");
	    }

	    if (sd.signedInfo.canAlgorithm == null) {
		// The default is stored in SigInfo, so it is looked up only once.
		sd.signedInfo.canAlgorithm =
		    XCanonicalize.getXCanonicalize("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
	    }
	    if (sd.signedInfo.canAlgorithm == null) {
		throw new NoSuchAlgorithmException("Canonicalize algorithm not specified");
	    }

	    // Only the canonical SignedInfo is checked here; reference digests are left to
	    // verifySignatureReferences.
	    byte[] toverify = sd.signedInfo.canAlgorithm.getCanonicalForm(sd.signedInfo.signedInfo);
	    boolean passed = xkinfo.getKeyValue().verifySignature(toverify, sd.sigValue);
	    sd.verifiedWith = xkinfo;
	    if (!passed) {
		sd.passed = passed;
		sd.verified = true;
	    } else {
		sd.passed = passed;
		sd.verified = true;
	    }

	}

	return sd.passed;
    }

    // Verify (so far) an individual signature index with the embedded key

    public boolean verifySignature(int num)
	throws IdRequiredException,
	       NoSuchAlgorithmException,
	       InvalidKeyException,
	       SignatureException,
               InvalidKeySpecException {
	SigData sd = (SigData) this.signatures.elementAt(num);
	// With no embedded KeyInfo, sd.xkinfo is null and the delegate throws InvalidKeyException.
	if (!sd.verified || sd.verifiedWith != sd.xkinfo) {
	    return verifySignature(num, sd.xkinfo);
	}
	return sd.passed;
    }

    // Verify a signature plus the references of that signature against
    // data.  Uses a supplied keyinfo block for verification.

    public boolean verifySignatureAndReferences(int nSig, XKeyInfo xkinfo)
	throws IdRequiredException,
	       NoSuchAlgorithmException,
	       InvalidKeyException,
	       SignatureException, InvalidKeySpecException {
	// The && short-circuits, so references are digested only after the signature value passes.
	return (verifySignature(nSig, xkinfo) &&
		verifySignatureReferences(nSig));
    }

    // Verify a signature plus the references of that signature against
    // data.  Uses the embedded keyinfo block for verification.

    public boolean verifySignatureAndReferences(int nSig)
	throws IdRequiredException, NoSuchAlgorithmException,
               InvalidKeyException, SignatureException, InvalidKeySpecException {
	// Uses the embedded key, so it fails the same way as verifySignature(int) when the Signature
	// has no KeyInfo.
	return verifySignatureAndReferences(nSig,
		((SigData)this.signatures.elementAt(nSig)).xkinfo);
    }

    // verify the references of an individual signature

    public boolean verifySignatureReferences(int nSig)
	throws IdRequiredException, NoSuchAlgorithmException {
	SigData sd = (SigData) this.signatures.elementAt(nSig);
	boolean refValidity = true;
	// Stops at the first failing reference, and no references at all yields true. Example: with
	// [ok, bad, ok] the third reference is never digested.
	for (int x = 0; x < sd.signedInfo.getReferenceCount(); ++ x) {
	    SigRef sref = sd.signedInfo.getReference(x);
	    refValidity = sref.verifyDigest();
	    if (!refValidity) break;
	}
	return refValidity;
    }

    ////////////////////////////////////////////////////////////////////////////

    public Element getSignatureElement(int nSig) {
	SigData sd = (SigData) this.signatures.elementAt(nSig);
	return sd.signature;
    }

    ////////////////////////////////////////////////////////////////////////////

    public XKeyInfo getKeyInfo(int nSig) {
	SigData sd = (SigData) this.signatures.elementAt(nSig);
	return sd.xkinfo;
    }

    ////////////////////////////////////////////////////////////////////////////

    static void dump(String which, Node node, byte[] rawData, byte[] digest) {
	// Writes a labeled dump of the node, the raw canonical bytes, and the encoded canonical bytes
	// and digest to a file whose name ends in which. I/O errors are printed, not thrown.
	try {
	    XMLResource rw = ResourceFactory.getXMLResource();
	    FileOutputStream fos =
	     	new FileOutputStream("/tmp/digsig." + which);
	    PrintStream ps = new PrintStream(fos, true);
	    ps.println("---- " + which);
	    rw.publish(node, ps, 1);
	    ps.println("-- canon raw");
	    ps.println(new String(rawData));
	    ps.println("-- canon");
	    ps.println(EncodingHelper.encode(rawData, 1));
	    ps.println("-- digest");
	    ps.println(EncodingHelper.encode(digest, 1));
	    fos.close();
	}
	catch(IOException e) {
	    e.printStackTrace(System.err);
	}
    }

    ///////////////////////////////////////////////////////////////////////////

}
