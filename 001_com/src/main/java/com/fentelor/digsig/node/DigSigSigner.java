package com.fentelor.digsig.node;

import com.prinenex.cadex.CADEXFactory;
import com.prinenex.datalet.DataletContext;
import com.prinenex.datalet.DataletParameter;
import com.prinenex.datalet.JavaNode;
import com.prinenex.xmlengine.CannotProcessException;
import com.prinenex.xmlengine.MissingInputsException;
import com.fentelor.digsig.ops.DigSigner;
import com.fentelor.digsig.ops.XPathEnvelopedTransform;
import com.fentelor.digsig.ops.XTransform;
import com.fentelor.digsig.util.DOMHelper;
import com.fentelor.resource.XMLResource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>This is a DigSig specific node which processes the given XML snippet and
 * signs it. If the document contains a signature template, an enveloped
 * signature is created; otherwise the document is added as a target of a
 * new signature.</p>
 *
 * <p>This task accepts three optional signing parameters and three inputs.</p>
 *
 * <p>The first signing parameter is the input index of signing key to use. If
 * omitted, input 1 is used. If the signing key input has no element content,
 * nothing is signed.</p>
 *
 * <p>The second signing parameter is the input index of verifying key to
 * use. If omitted, input 2 is used. The verifying key is optional; an input
 * without element content means no verifying key.</p>
 *
 * <p>The third signing parameter is the payload. If the payload is not
 * specified, the document to sign gets the Id attribute "refId_0" (unless it
 * already has an Id) and is signed: through a reference with an enveloped
 * signature transform if it contains a signature template, or as a
 * signature target otherwise. If the payload is specified, no reference or
 * target is added for the document.</p>
 *
 * <p>The signature template is optional. If the document contains a
 * &lt;Signature&gt; block, the signer will be configured with this signature
 * template.</p>
 *
 * <p>The third input is the document which should be signed. It must be
 * the fragment element root.</p>
 *
 * <p>A template to sign the "mydoc" node would look like:
 * <pre>
 *&lt;ds:Signature&gt;
 *    &lt;ds:SignedInfo&gt;
 *        &lt;ds:CanonicalizationMethod
 *		Algorithm="http://www.w3.org/TR/2000/CR-xml-c14n-20001026"/&gt;
 *        &lt;ds:SignatureMethod
 *		Algorithm="http://www.w3.org/2000/09/xmldsig#dsa-sha1"/&gt;
 *        &lt;ds:Reference URI=""&gt;
 *            &lt;ds:Transforms&gt;
 *                &lt;ds:Transform
 *			Algorithm="http://www.w3.org/2000/09/xmldsig#enveloped-signature"/&gt;
 *            &lt;/ds:Transforms&gt;
 *            &lt;ds:DigestMethod
 *		Algorithm="http://www.w3.org/2000/09/xmldsig#sha1"/&gt;
 *            &lt;ds:DigestValue/&gt;
 *        &lt;/ds:Reference&gt;
 *    &lt;/ds:SignedInfo&gt;
 *    &lt;ds:SignatureValue/&gt;
 *&lt;/ds:Signature&gt;
 * </pre></p>
 *
 * <p><b>Inputs:</b><p>
 * SIGNING KEY info ... see parameters<br>
 * PUBLIC KEY info ... see parameters<br>
 * DATATOSIGN
 */
public class DigSigSigner implements JavaNode
{
	/** The helper object for utility functions, to perform DOM functions. */
	private static DOMHelper ops = DOMHelper.getInstance();

	/** The JavaNode name in the task flow. */
	public static final String NAME = "DigSigSigner";

	/** Parameter to hold the suffix of the signing key input. */
	public static final String SIGNINGKEYINFO_INPUT = "SigningKeyInfo_index";

	/** Parameter to hold the suffix of the verifying key input. */
	public static final String VERIFYINGKEYINFO_INPUT = "VerifyingKeyInfo_index";

	/** Parameter indicating what portions of the document should be signed. */
	public static final String PAYLOAD = "payload";

	/** General name for the index attribute. */
	public static final String ATTR_INDEX = "index";

	/** General name for the ID attribute. */
	public static final String ATTR_ID = "Id";

	/**
	 * Gets the launcher task name.
	 *
	 * @return 		the launcher task name.
	 */
	public String getName()
	{
		return NAME;
	}

	/** Do nothing for init. */
	public void init()
	{
	}

	/** Do nothing for shutdown. */
	public void shutdown()
	{
	}

	/**
	 * Sign the document of input 3 with the configured keys.
	 *
	 * @param appObj 		The DataletContext, the datalet application.
	 * @return Document 		Contains the signed document.
	 */
	public Document produceDocument(DataletContext appObj)
			throws CannotProcessException, MissingInputsException
	{
		try
		{
			// Prepare the various helpers necessary ...
			XMLResource docHelper = appObj.getXMLResource();
			Document ownerDoc = docHelper.createDocument();

			// Retrieve the payload from the task ... this is an optional set
			// of nodes.  If it is missing, the document to sign is referenced
			// through its ID attribute, which is set by this method.
			NodeList payload = null;
			DataletParameter payloadParam = appObj.getParameter(PAYLOAD);
			if (payloadParam != null)
			{
				payload = payloadParam.getElements();
			}

			// Retrieve the index of the input document that contains the signing
			// key. If it is not provided, 1 will be used.
			int signingKeyIndex = 1;
			DataletParameter signingKeyParam = appObj.getParameter(SIGNINGKEYINFO_INPUT);
			if (signingKeyParam != null)
			{
				signingKeyIndex =
					Integer.parseInt(signingKeyParam.getValue());
			}

			// Retrieve the index of the input document that contains the
			// verifying key. If it is not provided, 2 will be used.
			int verifyKeyIndex = 2;
			DataletParameter verifyKeyParam =
				appObj.getParameter(VERIFYINGKEYINFO_INPUT);
			if (verifyKeyParam != null)
			{
				verifyKeyIndex = Integer.parseInt(verifyKeyParam.getValue());
			}

			// Retrieve the document that we will be processing.  The document
			// is straight xml with the signature template element.
			Element documentToSign =
				(Element) docHelper.cloneWithOwner(ownerDoc,
					appObj.getInput(3).getDocumentElement(), true);

			// locate the signature template, we will use this later to configure
			// the signer.
			Element signature = locateSignature(documentToSign);

			// If we have a signature template, we will need to append the
			// node we are signing to the document ... otherwise we will use
			// this node as ad-hoc object to sign.
			DigSigner signer;
			if (signature != null)
			{
				ownerDoc.appendChild(documentToSign);
				signer = new DigSigner(signature);
			}
			else
			{
				signer = new DigSigner(ownerDoc);
			}

			// Set the signing and verifying public keys.
			Element signingKey = appObj.getInput(signingKeyIndex).getDocumentElement();
			Element verifyingKey = appObj.getInput(verifyKeyIndex).getDocumentElement();

			// No keys ... so set them to null explicitely.
			if (ops.firstElementChild(signingKey) == null)
			{
				signingKey = null;
			}
			if (ops.firstElementChild(verifyingKey) == null)
			{
				verifyingKey = null;
			}

			// Set up the signing and verifying keys
			if (signingKey != null)
			{
				signer.setSigningKey((Element) docHelper.cloneWithOwner(ownerDoc, signingKey, true));
			}
			if (verifyingKey != null)
			{
				signer.setVerifyingKey((Element) docHelper.cloneWithOwner(ownerDoc, verifyingKey, true));
			}

			// Please use the value "SHA1" for the digest method
			signer.setDigestAlgorithm("SHA1");

			// Without payload nodes, the document itself is referenced.
			if (payload == null)
			{
				// Insure that we have an Id and it  is stable.
				String id = documentToSign.getAttribute(ATTR_ID);
				if (id == null || id.length() == 0)
					documentToSign.setAttribute(ATTR_ID, "refId_0");

				// If no signature template was found, this means that we only
				// add the document as an object to the resulting message.
				if (signature != null)
				{
					// we sign the document to sign ... so update the references
					XTransform[] envelopeURI;
					envelopeURI = new XTransform[1];
					envelopeURI[0] = new XPathEnvelopedTransform();
					signer.addReference(documentToSign.getAttribute(ATTR_ID), envelopeURI, documentToSign);
				}
				else
				{
					// add an object to the document to sign
					signer.addSigTarget(documentToSign);
				}
			}

			if (signingKey != null)
			{
				signer.sign();
			}

			// Return the signed document.
			return ownerDoc;
		}
		catch (Exception e)
		{
			return CADEXFactory.makeErrorXML(e);
		}
	}

	/**
	 * Do depth first processing to identify the signature template.
	 *
	 * @param n		Node
	 * @return Signature
	 */
	private static Element locateSignature(Node n)
	{
		if (n == null)
		{
			return null;
		}

		// Determine if the current node is a signature
		if (n.getNodeType() == Node.ELEMENT_NODE
				&& "Signature".equals(ops.getLocalName(n)))
		{
			return (Element) n;
		}

		// Search the children, returning the first signature found.
		NodeList children = n.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Element tmp = locateSignature(children.item(i));
			if (tmp != null)
			{
				return tmp;
			}
		}

		return null;
	}
}
