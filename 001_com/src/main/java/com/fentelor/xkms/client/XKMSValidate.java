package com.fentelor.xkms.client;

import com.prinenex.resource.DOMOperations;
import com.prinenex.xpath.XPathAPI;
import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.digsig.keys.XRSAKeyValue;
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
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//
// XKMSValidate
//

/**
 * Represents an XKMS validate request.
 *
 * <p><b>Warning:</b> The signed <code>Response</code> string must be appropriately
 * selected to match that signed by the XKMS service.  Some validation services
 * may not have the means to support certain library specific responses
 * (including the one checked by default by this library).  Therefore, <code>null</code>
 * may need to be specified for all <code>Response</code> strings to get validation.
 * </p>
 */
public final class XKMSValidate implements XmlRequest {
    /**
     * One DOMOperations instance, shared by every request, for walking response elements.
     */
    static final DOMOperations ops = DOMOperations.getInstance();

    /**
     * Set once per request in internalValidate; the reply's TransactionID is checked against it.
     */
    private String requestUUID;
    Document request = null;
    /**
     * Kept from construction. processValidateResult reads its length, so it must not be null when
     * a reply is parsed.
     */
    String[] responses = null;
    /**
     * Name and key value are remembered so the reply can be matched against what was asked.
     */
    private String requestKeyName;
    private PublicKey requestKeyValue;

    /**
     * Creates an <code>XKMSValidate</code> object that can be used to validate
     * a key binding.  An <code>XKMSIllegalArgumentException</code> is thrown if
     * the input parameters are bad. An <code>XKMSException</code> is thrown if
     * cannot generate the XML message for the request.
     *
     * <p><b>Warning:</b> The signed <code>Response</code> string must be appropriately
     * selected to match that signed by the XKMS service.  Some validation services
     * may not have the means to support certain library specific responses
     * (including the one checked by default by this library).  Therefore, <code>null</code>
     * may need to be specified for all <code>Response</code> strings to get validation.
     * </p>
     *
     * @param keyName      The key name of the previously obtained key binding
     *                 for which this request is made.
     * @param responses
     *                  An array of response strings to request for this
     *                  message.
     *
     * @throws XKMSIllegalArgumentException
     *         There is a problem with the supplied parameters.
     * @throws XKMSException
     *         Thrown if an exception occurs during housekeeping operations to
     *         create the XML request (should not occur).
     */
    public XKMSValidate(String keyName,
                        String[] responses)
    throws XKMSIllegalArgumentException, XKMSException {
        super();

        // Generate request string to send to the validation service
        request = internalValidate(keyName, null, responses, null);
    }

    /**
     * Creates an <code>XKMSValidate</code> object that can be used to validate
     * a key binding.  An <code>XKMSIllegalArgumentException</code> is thrown if
     * the input parameters are bad. An <code>XKMSException</code> is thrown if
     * cannot generate the XML message for the request.
     *
     * <p><b>Warning:</b> The signed <code>Response</code> string must be appropriately
     * selected to match that signed by the XKMS service.  Some validation services
     * may not have the means to support certain library specific responses
     * (including the one checked by default by this library).  Therefore, <code>null</code>
     * may need to be specified for all <code>Response</code> strings to get validation.
     * </p>
     *
     * @param keyName      The key name of the previously obtained key binding
     *                 for which this request is made.
     * @param responses
     *                  An array of response strings to request for this
     *                  message.
     * @param signingKey The key to use to sign the request.
     *
     * @throws XKMSIllegalArgumentException
     *         There is a problem with the supplied parameters.
     * @throws XKMSException
     *         Thrown if an exception occurs during housekeeping operations to
     *         create the XML request (should not occur).
     */
    public XKMSValidate(String keyName,
                        String[] responses,
                        KeyPair signingKey)
    throws XKMSIllegalArgumentException, XKMSException {
        super();

        // Generate request string to send to the validation service
        request = internalValidate(keyName, null, responses, signingKey);
    }

    /**
     * Creates an <code>XKMSValidate</code> object that can be used to validate
     * a key binding.  An <code>XKMSIllegalArgumentException</code> is thrown if
     * the input parameters are bad. An <code>XKMSException</code> is thrown if
     * cannot generate the XML message for the request.
     *
     * <p><b>Warning:</b> The signed <code>Response</code> string must be appropriately
     * selected to match that signed by the XKMS service.  Some validation services
     * may not have the means to support certain library specific responses
     * (including the one checked by default by this library).  Therefore, <code>null</code>
     * may need to be specified for all <code>Response</code> strings to get validation.
     * </p>
     *
     * @param key      The public key of the previously obtained key binding
     *                 for which this request is made.
     * @param responses
     *                  An array of response strings to request for this
     *                  message.
     *
     * @throws XKMSIllegalArgumentException
     *         There is a problem with the supplied parameters.
     * @throws XKMSException
     *         Thrown if an exception occurs during housekeeping operations to
     *         create the XML request (should not occur).
     */
    public XKMSValidate(PublicKey key,
                        String[] responses)
    throws XKMSIllegalArgumentException, XKMSException {
        super();

        // Generate request string to send to the validation service
        request = internalValidate(null, key, responses, null);
    }

    /**
     * Creates an <code>XKMSValidate</code> object that can be used to validate
     * a key binding.  An <code>XKMSIllegalArgumentException</code> is thrown if
     * the input parameters are bad. An <code>XKMSException</code> is thrown if
     * cannot generate the XML message for the request.
     *
     * <p><b>Warning:</b> The signed <code>Response</code> string must be appropriately
     * selected to match that signed by the XKMS service.  Some validation services
     * may not have the means to support certain library specific responses
     * (including the one checked by default by this library).  Therefore, <code>null</code>
     * may need to be specified for all <code>Response</code> strings to get validation.
     * </p>
     *
     * @param key      The public key of the previously obtained key binding
     *                 for which this request is made.
     * @param responses
     *                  An array of response strings to request for this
     *                  message.
     * @param signingKey The key to use to sign the request.
     *
     * @throws XKMSIllegalArgumentException
     *         There is a problem with the supplied parameters.
     * @throws XKMSException
     *         Thrown if an exception occurs during housekeeping operations to
     *         create the XML request (should not occur).
     */
    public XKMSValidate(PublicKey key,
                        String[] responses,
                        KeyPair signingKey)
    throws XKMSIllegalArgumentException, XKMSException {
        super();

        // Generate request string to send to the validation service
        request = internalValidate(null, key, responses, signingKey);
    }

    /**
     * Creates an <code>XKMSValidate</code> object that can be used to validate
     * a key binding.  An <code>XKMSIllegalArgumentException</code> is thrown if
     * the input parameters are bad. An <code>XKMSException</code> is thrown if
     * cannot generate the XML message for the request.
     *
     * <p><b>Warning:</b> The signed <code>Response</code> string must be appropriately
     * selected to match that signed by the XKMS service.  Some validation services
     * may not have the means to support certain library specific responses
     * (including the one checked by default by this library).  Therefore, <code>null</code>
     * may need to be specified for all <code>Response</code> strings to get validation.
     * </p>
     *
     * @param cert The X509 certificate of the previously obtained key binding
     *                 for which this request is made.
     * @param responses
     *                  An array of response strings to request for this
     *                  message.
     * @param signingKey The key to use to sign the request.
     *
     * @throws XKMSIllegalArgumentException
     *         There is a problem with the supplied parameters.
     * @throws XKMSException
     *         Thrown if an exception occurs during housekeeping operations to
     *         create the XML request (should not occur).
     */
    public XKMSValidate(X509Certificate cert,
                        String[] responses,
                        KeyPair signingKey)
    throws XKMSIllegalArgumentException, XKMSException {
        super();

        // The certificate is reduced to a key name, so only the name is sent and the reply is
        // matched on name, not on the certificate or its key value.
        String certName = CertificateToKeyName.certToKeyName(cert);

        // Generate request string to send to the validation service
        request = internalValidate(certName, null, responses, signingKey);
    }

    /**
     * Creates an <code>XKMSValidate</code> object that can be used to validate
     * a key binding. An <code>XKMSIllegalArgumentException</code> is thrown if
     * the input parameters are bad. An <code>XKMSException</code> is thrown if
     * cannot generate the XML message for the request.
     *
     * <p><b>Warning:</b> The signed <code>Response</code> string must be appropriately
     * selected to match that signed by the XKMS service.  Some validation services
     * may not have the means to support certain library specific responses
     * (including the one checked by default by this library).  Therefore, <code>null</code>
     * may need to be specified for all <code>Response</code> strings to get validation.
     * </p>
     *
     * @param keyInfo The keyInfo element of the previously obtained key binding
     *                 for which this request is made.
     * @param responses
     *                  An array of response strings to request for this
     *                  message.
     *
     * @throws XKMSIllegalArgumentException
     *         There is a problem with the supplied parameters.
     * @throws XKMSException
     *         Thrown if an exception occurs during housekeeping operations to
     *         create the XML request (should not occur).
     *
     * @see com.fentelor.digsig.keys.XKeyInfo
     * @see XKMSKeyBinding#getKeyInfo()
     */
     public XKMSValidate(XKeyInfo keyInfo,
                          String[] responses)
     throws XKMSIllegalArgumentException, XKMSException {
           super();
           PublicKey key;
           // Any failure while extracting the key, including a null keyInfo or a missing key
           // value, is rethrown as XKMSIllegalArgumentException.
           try {
               key = keyInfo.getKeyValue().getAsPublicKey();  
           } catch (Exception e) {
            throw new XKMSIllegalArgumentException(e);
           }

           // Generate request string to send to the validation service
           request = internalValidate(null, key, responses, null);
     }

    //
    // Java dependent elements
    //

    /**
     * @undocumented
     */
    public boolean isSecureTransportRequired() {
        // Always false for validate requests.
        return false;
    }

    /**
     * @undocumented
     */
    public Document getXML() {
        return request;
    }

    /**
     * @undocumented
     */
    public XmlResponse makeResponse(Document msg)
    throws XKMSMalformedResponseException,
    XKMSSignatureVerificationException, XKMSServiceFailureException,
    XKMSException {
        // See processValidateResult for the order of checks on the reply.
        return processValidateResult(this, msg);
    }


    /**
     * Send the transport message and return the response to the request.
     *
     *
     * @param transport The transport object to use for the request.
     * @return          The <code>XKMSValidateResponse</code> for the request.
     *
     * @throws IOException
     *         Thrown if a basic communications error occurs.
     * @throws InsecureTransportException
     *         Thrown if the message is sent using an insecure transport.
     * @throws XKMSMalformedResponseException
     *         Thrown if the response message is ill-formed.
     * @throws XKMSServiceFailureException
     *         Thrown if operation cannot be completed.
     * @throws XKMSSignatureVerificationException
     *         Thrown if the server signing certificate if present cannot
     *         be verified.
     * @throws XKMSException
     *         Thrown if an exception occurs during housekeeping operations to
     *         create the XML request or to parse the response.
     * @see com.fentelor.xkms.client.Validator
     */
    public XKMSValidateResponse send(XmlTransport transport)
    throws IOException, XKMSMalformedResponseException,
    XKMSSignatureVerificationException, XKMSServiceFailureException,
    XKMSIllegalArgumentException, InsecureTransportException, XKMSException,
    Exception {
        // Same call as sendRequest; the two differ only in declared exceptions, and the cast fails
        // with ClassCastException if the transport returns another type.
        return (XKMSValidateResponse)transport.sendRequest(this);
    }

    /**
     * @undocumented
     */
    public XKMSValidateResponse sendRequest(XmlTransport transport)
    throws IOException, XKMSMalformedResponseException,
    XKMSSignatureVerificationException, XKMSServiceFailureException,
    XKMSIllegalArgumentException, InsecureTransportException, XKMSException,
    XmlMessageException {
        return (XKMSValidateResponse)transport.sendRequest(this);
    }

    /**
     * Builds Validate containing Query (TransactionID, Status, KeyInfo), then the Respond strings,
     * then signs. The fields are stored before any check can throw, and a null signingKey is
     * rejected only after the whole document is built.
     */
    private Document internalValidate(String name,
                              PublicKey key,
                              String[] responses,
                              KeyPair signingKey)
    throws XKMSIllegalArgumentException {
        // Create new empty request
        Document req = XKMSCommon.xml.createDocument();
        req.createProcessingInstruction("xml",
                                        "version=\"1.0\" encoding=\"UTF-8\"");
        this.responses = responses;
        this.requestKeyName = name;
        this.requestKeyValue = key;

        // Create elements
        Element reg = XKMSCommon.addXKMSElement(req, "Validate");
        Element q = XKMSCommon.addXKMSElement(reg, "Query");
        Node transID = XKMSCommon.addXKMSElement(q, "TransactionID");
        Node status = XKMSCommon.addXKMSElement(q, "Status");
        status.appendChild(req.createTextNode("Indeterminate"));
        // A fresh UUID per request, later compared with the TransactionID in the reply.
        this.requestUUID = UUID.generate().toString();
        transID.appendChild(req.createTextNode(this.requestUUID));

        // Put key as KeyName or KeyValue
        XKeyInfo dsKeyInfo = new XKeyInfo(req);
        if (key != null) {
            // Only RSA keys are accepted. The algorithm is checked before the cast to RSAKey, so
            // other keys fail with XKMSIllegalArgumentException instead of ClassCastException.
            if (!key.getAlgorithm().equals("RSA")) {
                throw new XKMSIllegalArgumentException(
                    "Cannot handle keys of '" +
                    key.getAlgorithm() + "' algorithm");
            }
            dsKeyInfo.setKeyValue(new XRSAKeyValue(req, (RSAKey)key));
        }
        // Name and key value can both be set. The constructors pass one or the other, and with
        // neither the KeyInfo goes out empty.
        if (name != null)
            dsKeyInfo.setKeyName(name);
        q.appendChild(dsKeyInfo.getElement());

        // Insert the Respond tags
        XKMSCommon.addRespondStrings(reg, responses);
        // The signed-result Respond string is always added, on top of the caller's responses.
        XKMSCommon.addSignedResultRespondString(req);

        // Signing comes last so the signature is computed over the finished document.
        if (signingKey != null) {
            XKMSCommon.signRequest(req, signingKey);
        } else {
            throw new XKMSIllegalArgumentException(
                "Validate messages must be signed -- please pass a " +
                "signingKey to the XKMSValidate contructor");
        }
        return req;
    }

    private XmlResponse processValidateResult(XmlRequest req, Document msg)
    throws XKMSMalformedResponseException,
    XKMSSignatureVerificationException, XKMSServiceFailureException {
        // Signature and transaction ID are checked before any field of the reply is read.
        XKMSCommon.verifyResponseSignature(msg);
        XKMSCommon.verifyTransactionID(msg, this.requestUUID, "/xkms:ValidateResult/xkms:Answer/xkms:KeyBinding/xkms:TransactionID");

        int proplen = responses.length;
        String errMsg = "Ill-formed response from the validation server";
        String errMsg3 = "Ill-formed validity interval in response from validation server";

        // Parse the response code
        if (msg == null) {
            // No reply: a response with a false status.
            return new XKMSValidateResponse(req, false, msg);
        }

        Element root = msg.getDocumentElement();

        // The root element's local name must be ValidateResult.
        if (!"ValidateResult".equals(ops.getLocalName(root))) {
            throw new XKMSMalformedResponseException(errMsg + ": no ValidateResult", msg);
        }

        // This is the text of the Result child. Anything other than exactly "Success" is handled
        // as a service failure.
        String status = XPathAPI.evaluateToString(
            "xkms:Result/text()", root, XKMSCommon.xpathScope);
        if (status == null) {
            throw new XKMSMalformedResponseException(errMsg + ": no Result tag", msg);
        }

        if (!"Success".equals(status)) {
            // As above, this surfaces as XKMSServiceFailureException.
            return new XKMSValidateResponse(req, false, msg);
        }

        // Operation was successful, extract the trust attributes
        // Built with status true before the bindings are read; the fields below are filled into it
        // as they are found.
        XKMSValidateResponse resp =
            new XKMSValidateResponse(req, true, msg);

        // Every KeyBinding is read into the same response. Status, key info and validity from a
        // later binding overwrite earlier ones, while key usages accumulate.
        NodeList keyBindingList = (NodeList) XPathAPI.evaluate("xkms:Answer/xkms:KeyBinding", root,
            XKMSCommon.xpathScope);
        if (keyBindingList == null) {
            throw new XKMSMalformedResponseException(errMsg + ": no KeyBinding tags", msg);
        }
        for (int i = 0; i < keyBindingList.getLength(); i++) {
            Element keyBind = (Element) keyBindingList.item(i);

            // Children are matched by local name; any name not listed below makes the whole reply
            // malformed.
            for (Element el = ops.firstElementChild(keyBind); el != null; el = ops.nextElementSibling(el)) {
                String elName = ops.getLocalName(el);
                if (elName.equals("Status")) {
                    String keyStatus = ops.stringValueOfNode(el);
                    if (keyStatus == null || keyStatus.length() == 0) {
                        throw new XKMSMalformedResponseException(errMsg, msg);
                    }
                    resp.setAssertionStatus(keyStatus);
                } else if (elName.equals("KeyID")) {
                    String keyID = ops.stringValueOfNode(el);
                    if (keyID == null || keyID.length() == 0) {
                        throw new XKMSMalformedResponseException(errMsg, msg);
                    }
                    resp.keyID = keyID;
                } else if (elName.equals("KeyInfo")) {
                    XKeyInfo keyInf = new XKeyInfo(el);
                    resp.setKeyInfo(new XKMSKeyInfoImpl(keyInf));
                } else if (elName.equals("ValidityInterval")) {
                    // Time 0 marks a bound as absent, so a bound of exactly the epoch is treated
                    // as not given.
                    Date notBefore = new Date(0);
                    Date notAfter = new Date(0);
                    Element child = ops.firstElementChild(el);
                    // Order matters. NotBefore is read only as the first child, and NotAfter only
                    // first or right after it. If NotAfter comes first, a following NotBefore is
                    // ignored; extra children are ignored too.
                    if ("NotBefore".equals(ops.getLocalName(child))) {
                        String checkDate = ops.stringValueOfNode(child);
                        if (checkDate == null || checkDate.length() == 0) {
                            throw new XKMSMalformedResponseException(errMsg3, msg);
                        }
                        try {
                            notBefore = parseIsoDate(checkDate);
                        } catch (java.text.ParseException e) {
                            throw new XKMSMalformedResponseException(e, msg);
                        }
                        child = ops.nextElementSibling(child);
                    }

                    if ("NotAfter".equals(ops.getLocalName(child))) {
                        String checkDate = ops.stringValueOfNode(child);
                        if (checkDate == null || checkDate.length() == 0) {
                            throw new XKMSMalformedResponseException(errMsg3, msg);
                        }
                        try {
                            notAfter = parseIsoDate(checkDate);
                        } catch (java.text.ParseException e) {
                            throw new XKMSMalformedResponseException(e, msg);
                        }
                    }
                    // Only real dates are stored, so a null getter result means the bound was
                    // absent; the interval check below relies on this.
                    if (notBefore.getTime() != 0)
                        resp.setNotBefore(notBefore);
                    if (notAfter.getTime() != 0)
                        resp.setNotAfter(notAfter);
                } else if (elName.equals("KeyUsage")) {
                    String usage = ops.stringValueOfNode(el);
                    if (usage == null || usage.length() == 0) {
                        throw new XKMSMalformedResponseException(errMsg, msg);
                    }
                    resp.addKeyUsage(usage);
                } else if (elName.equals("TransactionID")) {
                    // Already checked against the request by verifyTransactionID above.
                } else {
                    throw new XKMSMalformedResponseException(
                        "Unknown response " + el.getNodeName() + " returned.", msg);
                }
            }
        }

        // The returned key must match the key that was asked about
        if ((requestKeyName != null) &&
                !XKMSCommon.compareKeyNames(requestKeyName, resp.getKeyName())) {
            throw new XKMSMalformedResponseException(
                "request key name (" + requestKeyName +
                ") response key name (" + resp.getKeyName() + ')',
                msg);
        }

        // Keys are compared by their encoded bytes. A returned key that cannot be extracted comes
        // back null and counts as a mismatch.
        if (requestKeyValue != null) {
            PublicKey returnedKey = resp.getPublicKey();
            if 
                (returnedKey == null || 
                !Arrays.equals(requestKeyValue.getEncoded(), returnedKey.getEncoded())) {
                throw new XKMSMalformedResponseException(
                    "request key value (" + requestKeyValue +
                    ") response key value (" + resp.getPublicKey() + ')',
                    msg);
            }
        }

        // getStatus is always true here, since a false status already threw; only a "Valid"
        // assertion gets the interval check. Missing bounds are open: with only NotAfter set, any
        // time up to it passes, and a NotAfter one second in the past throws.
        if (resp.getStatus() && "Valid".equals(resp.getAssertionStatus())) {
            // According to spec, status does not indicate anything about date embedded in XML.
            // But we must check the date to avoid replay attacks.
            // Businesses may wish to also perform more stringent date checking as well.
            java.util.Date now = new java.util.Date();
            java.util.Date notBefore = resp.getNotBefore();
            java.util.Date notAfter = resp.getNotAfter();
            if (
                (notBefore != null && now.before(notBefore)) ||
                (notAfter != null && now.after(notAfter))
               ) {
                throw new XKMSMalformedResponseException(
                   "Key was reported as valid by the service but the validity interval " +
                   "does not contain the current time (now=" + now +
                   " NotBefore=" + notBefore + " NotAfter=" + notAfter +
                   ") - possible replay attack",
                   msg);
            }
        }

        return resp;
    }


    /**
     * Created on first use and then shared by all instances; parseIsoDate uses it under the class
     * lock, since a DateFormat is not thread-safe.
     */
    static java.text.DateFormat isoDateFormat = null;

    private static synchronized Date parseIsoDate(String dateStr)
    throws java.text.ParseException {
        // Parse as GMT; a single trailing "Z" is stripped first.
        if (isoDateFormat == null) {
            isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            isoDateFormat.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        }
        // Strips one trailing Z. A lone "Z" (pos 0) is left as is and fails to parse.
        int pos = dateStr.length() - 1;
        if (pos > 0 && dateStr.charAt(pos) == 'Z') {
            dateStr = dateStr.substring(0, pos);
        }
        // DateFormat.parse(String) stops at the first character it cannot use, so fractional
        // seconds or a numeric offset after the seconds are ignored and the time is read as GMT.
        // The format is lenient by default, so out-of-range fields roll over instead of failing.
        return isoDateFormat.parse(dateStr);
    }
}
