/*
 * Builds an XKMS Locate request as a DOM document and checks the server's LocateResult against it.
 * A public constructor records the queried key name or RSA public key, generates a fresh
 * transaction ID and optionally signs the request. The transport then takes the request from
 * getXML and hands the reply to makeResponse. A reply is accepted only after its signature and
 * transaction ID are checked, its structure is as expected, and every returned KeyInfo matches the
 * name or key that was asked for.
 */
package com.fentelor.xkms.client;

import com.prinenex.resource.DOMOperations;
import com.prinenex.xpath.XPathAPI;
import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.digsig.keys.XRSAKeyValue;
import com.fentelor.digsig.keys.XRetrievalMethod;
import com.fentelor.messaging.InsecureTransportException;
import com.fentelor.messaging.XmlMessageException;
import com.fentelor.messaging.XmlRequest;
import com.fentelor.messaging.XmlResponse;
import com.fentelor.messaging.XmlTransport;
import com.fentelor.uuid.UUID;

import java.io.IOException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class  XKMSLocate implements XmlRequest
{
    /**
     * Shared DOM helper used to read local names and to walk the element children of the reply.
     */
    static final DOMOperations ops = DOMOperations.getInstance();

    public static final String KeyName = "KeyName";
    public static final String KeyValue = "KeyValue";
    public static final String MgmtData = "MgmtData";
    public static final String OCSP = "OCSP";
	public static final String PGP = "PGP";
	public static final String PGPWeb = "PGPWeb";
    public static final String Multiple = "Multiple";
    public static final String Private = "Private";
    public static final String RetrievalMethod = "RetrievalMethod";
    public static final String SPKI = "SPKI";
    public static final String X509Chain = "X509Chain";
    public static final String X509CRL = "X509CRL";
    public static final String X509Cert = "X509Cert";

    /**
     * These fields are written when the request is built and read when the reply is processed, so
     * a reply must go to makeResponse on the same instance that produced the request.
     */
    private String requestUUID;
    private String requestKeyName;
    private PublicKey requestKeyValue;


    Document request = null;
    String[] responses = null;

	private XKMSLocate(XKMSRetrievalMethod method, String[] responses)
	{
		this.request = XKMSCommon.xml.createDocument();
		this.responses = responses;
		request.createProcessingInstruction("xml", "version=\"1.0\" encoding=\"UTF-8\"");

		Element locate = XKMSCommon.addXKMSElement(request, "Locate");
		Node query = XKMSCommon.addXKMSElement(locate, "Query");
		XKeyInfo kinfo = new XKeyInfo(request);
		XRetrievalMethod rm = new XRetrievalMethod(request, method.getURL(), method.getType());
		kinfo.setRetrievalMethod(rm);
		query.appendChild(kinfo.getElement());
		XKMSCommon.addRespondStrings(locate, responses);
	}

	/**
	 * Query by name only; every returned KeyInfo must then carry a key name that matches keyName.
	 */
	public XKMSLocate(String keyName, String[] responses)
		throws XKMSIllegalArgumentException, XKMSException
	{
		this.request = this.internalLocate(null, keyName, responses, null);
	}

	public XKMSLocate(String keyName, String[] responses, KeyPair kp)
		throws XKMSIllegalArgumentException, XKMSException
	{
		this.request = this.internalLocate(null, keyName, responses, kp);
	}

    /**
     * Query by public key only; each returned KeyInfo must carry a key with the same encoded
     * bytes.
     */
    public XKMSLocate(PublicKey publicKey, String[] responses)
        throws XKMSIllegalArgumentException, XKMSException
    {
        this.request = this.internalLocate(publicKey, null, responses, null);
    }

    public XKMSLocate(PublicKey publicKey, String[] responses,
        KeyPair kp)
            throws XKMSIllegalArgumentException, XKMSException
    {
        this.request = this.internalLocate(publicKey, null, responses, kp);
    }

    /**
     * The certificate is reduced to a key name by CertificateToKeyName, so both the query and the
     * later name check use that derived name, not the certificate.
     */
    public XKMSLocate(X509Certificate cert, String[] responses)
        throws XKMSIllegalArgumentException, XKMSException
    {
        this.request = this.internalLocate(null, CertificateToKeyName.certToKeyName(cert), responses, null);
    }

    public XKMSLocate(X509Certificate cert, String[] responses,
        KeyPair kp)
            throws XKMSIllegalArgumentException, XKMSException
    {
        this.request = this.internalLocate(null, CertificateToKeyName.certToKeyName(cert), responses, kp);
    }


    /**
     * Makes the same transport call as sendRequest; the two differ only in their declared
     * exceptions.
     */
    public XKMSLocateResponse send(XmlTransport m)
        throws IOException, XKMSMalformedResponseException,
        XKMSServiceFailureException, XKMSIllegalArgumentException, XKMSSignatureVerificationException,
        InsecureTransportException, XKMSException, Exception
    {
        return (XKMSLocateResponse)m.sendRequest(this);

    }

    public XKMSLocateResponse sendRequest(XmlTransport m)
    throws IOException, XKMSMalformedResponseException,
        XKMSServiceFailureException, XKMSIllegalArgumentException, XKMSSignatureVerificationException,
        InsecureTransportException, XKMSException, XmlMessageException
    {
        return (XKMSLocateResponse)m.sendRequest(this);
    }


    public boolean isSecureTransportRequired() {
        return false;
    }

    public Document getXML() {
        return request;
    }

    public XmlResponse makeResponse(Document result) throws XKMSMalformedResponseException,
        XKMSServiceFailureException, XKMSIllegalArgumentException, XKMSSignatureVerificationException,
        XKMSException
    {
        return processLocateResult(this, result);
    }

	/**
	 * Assembles Locate with TransactionID and Query children, a KeyInfo holding the key value
	 * and/or name, the caller's respond strings and the signed-result respond string. The fields
	 * are set first so that processLocateResult can compare the reply against them.
	 */
	private Document internalLocate(PublicKey requestKeyValue, String requestKeyName,
                                   String[] responses, KeyPair keyPairToSign)
        throws XKMSIllegalArgumentException
    {
        Document request = XKMSCommon.xml.createDocument();

        this.responses = responses;
        this.requestKeyName = requestKeyName;
        this.requestKeyValue = requestKeyValue;

        request.createProcessingInstruction("xml", "version=\"1.0\" encoding=\"UTF-8\"");

        Element locate = XKMSCommon.addXKMSElement(request, "Locate");

        Node transactionID = XKMSCommon.addXKMSElement(locate, "TransactionID");
        Node query = XKMSCommon.addXKMSElement(locate, "Query");
        // A new UUID is made for each request and is later passed, with the reply's TransactionID
        // path, to verifyTransactionID.
        requestUUID = UUID.generate().toString();
        transactionID.appendChild(request.createTextNode(requestUUID));

        XKeyInfo kinfo = new XKeyInfo(request);
        if (requestKeyValue != null) {
            // Only RSA keys can be written as a key value; any other algorithm aborts construction
            // here.
            if (!requestKeyValue.getAlgorithm().equals("RSA")) {
                throw new XKMSIllegalArgumentException("Cannot handle keys of '" + requestKeyValue.getAlgorithm() + "' algorithm");
            }
            XRSAKeyValue kv = new XRSAKeyValue(request, (RSAKey)requestKeyValue);
            kinfo.setKeyValue(kv);
        }
        if (requestKeyName != null) {
            kinfo.setKeyName(requestKeyName);
        }
		query.appendChild(kinfo.getElement());

        XKMSCommon.addRespondStrings(locate, responses);
        XKMSCommon.addSignedResultRespondString(request);

        // Signing is the last step, after every element of the request has been added; with no key
        // pair, the request goes unsigned.
        if (keyPairToSign != null) {
            XKMSCommon.signRequest(request, keyPairToSign);
        }
        return request;
    }

    /**
     * Returns a response only when the reply passes every check below; each structural problem
     * becomes an XKMSMalformedResponseException that carries the reply document.
     */
    private XmlResponse processLocateResult(XKMSLocate xkmsLocate, Document result) throws XKMSMalformedResponseException,
                XKMSServiceFailureException, XKMSIllegalArgumentException, XKMSSignatureVerificationException
    {
        XKMSCommon.verifyResponseSignature(result);
        XKMSCommon.verifyTransactionID(result, requestUUID, "/xkms:LocateResult/xkms:TransactionID");

		boolean success = true;
		String errorPrefix = "Malformed response from server: ";

		// If the document didn't successfully parse (i.e. if it wasn't XML)
		// then the results must be failure.
		if (result == null) {
			return new XKMSLocateResponse(xkmsLocate, false, result);
		}
		Element response = result.getDocumentElement();

		// Validate the outer tag
		String tag = ops.getLocalName(response);
		if (!"LocateResult".equals(tag)) {
			throw new XKMSMalformedResponseException(errorPrefix + "no LocateResult", result);
		}

		String resultMajor = XPathAPI.evaluateToString("xkms:Result/text()", response, XKMSCommon.xpathScope);
		// Check to make sure a resultMajor code was actually found!
		if (resultMajor == null) {
			throw new XKMSMalformedResponseException(errorPrefix + "no Result tag", result);
		}
		// If the response is not success then return the result.
		if (!"Success".equals(resultMajor)) {
			// The response constructor throws XKMSServiceFailureException when success is false
			// and a reply exists. Any Result text other than Success therefore leaves here as that
			// exception, not as a returned object.
			return new XKMSLocateResponse(xkmsLocate, false, result);
		} else {
			// Response was successful - retrieve the Answer element holding the key infos
			Element answer = (Element)XPathAPI.evaluateToNode("xkms:Answer", response, XKMSCommon.xpathScope);

			// Check to make sure a answer was actually found!
			if (answer == null) {
				throw new XKMSMalformedResponseException(errorPrefix + "no Answer tag", result);
			}
			XKMSLocateResponse locateResponse = new XKMSLocateResponse(xkmsLocate, success, result);
			// Every element child of Answer must be KeyInfo, and the first other element aborts
			// the whole reply. An Answer with no element children yields a successful response
			// holding no key infos.
			for (Element kinfoElement = ops.firstElementChild(answer); kinfoElement != null;
						 kinfoElement = ops.nextElementSibling(kinfoElement)) {
				if (!"KeyInfo".equals(ops.getLocalName(kinfoElement))) {
						throw new XKMSMalformedResponseException("Unknown response " + kinfoElement.getNodeName() + " returned.", result);
				}
				locateResponse.appendKeyInfo(new XKeyInfo(kinfoElement));
			}
			// Each returned KeyInfo is checked against the request: by name through
			// compareKeyNames, and by key through its encoded bytes. Example: a request built from
			// a public key gets back a KeyInfo whose key differs in one encoded byte;
			// Arrays.equals is false, and the entire response is rejected.
			List kinfos = locateResponse.getXKMSKeyInfos();
			for (int i = 0; i < kinfos.size(); i++) {
				XKMSKeyInfo xk = (XKMSKeyInfo)kinfos.get(i);
				if (requestKeyName != null) {
					if (!XKMSCommon.compareKeyNames(requestKeyName,xk.getKeyName())) {
						throw new XKMSMalformedResponseException("request key name (" + requestKeyName + ") " +
																				 "response key name (" + xk.getKeyName() + ')', result);
					}
				}
				if (requestKeyValue != null) {
					// If getPublicKey returns null, the KeyInfo is rejected as well; a conversion
					// error instead propagates from getPublicKey as XKMSIllegalArgumentException.
					if (xk.getPublicKey() == null || !Arrays.equals(requestKeyValue.getEncoded(),xk.getPublicKey().getEncoded())) {
						throw new XKMSMalformedResponseException("request key value (" + requestKeyValue + ") " +
																						"response key value (" + xk.getPublicKey() + ')', result);
					}
				}
			}
			return locateResponse;
		}
    }

}
