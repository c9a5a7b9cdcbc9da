package com.fentelor.digsig.node;

import com.prinenex.cadex.CADEXFactory;
import com.prinenex.datalet.DataletContext;
import com.prinenex.datalet.JavaNode;
import com.prinenex.resource.DOMOperations;
import com.prinenex.xmlengine.CannotProcessException;
import com.prinenex.xmlengine.MissingInputsException;
import com.fentelor.digsig.encode.EncodingHelper;
import com.fentelor.digsig.ops.XCanonicalize;
import com.fentelor.digsig.ops.Xw3cCanonicalizer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
* This is a DigSig specific node which performs canonicalization on the given
* document and returns the result encoded in a &lt;base64&gt; tag.
*
* Currently this always performs the W3C canonicalization algorithm.
*
* If a new algorithm is needed, add an additional node in a similar format
* (or provide separate parameters to this node to encode the URI of what
* algorithm is desired...)
*
*/
public class DigSigCanonicalizer implements JavaNode, Base64Schema
{
    /** A static helper for any DOM operations. */
    DOMOperations ops = DOMOperations.getInstance();

    /** The JavaNode name in the task flow. */
    public static final String NAME = "DigSigCanonicalizer";

    /**
     * Gets the name.
     *
     * @return 		the name.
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
     * Perform a canonical dump of the document.
     *
     * @param appObj 		The DataletContext, the datalet application.
     * @return Document 		Contains Node with the result Node.
     * @exception com.prinenex.xmlengine.CannotProcessException
     * 					if there is a error processing the Node
     * @exception com.prinenex.xmlengine.MissingInputsException
     * 					if a required input is missing
     *	@excerpt	com/fentelor/digsig/node/DigSigCanonicalizer.java:produceDocument
     */
    public Document produceDocument(DataletContext appObj) throws CannotProcessException,
            MissingInputsException
    {
		try
		{
			Document ownerDoc = appObj.getXMLResource().createDocument();

			Document docFragment = appObj.getInput(1);

			// canonicalize
			XCanonicalize canonicalizer = new Xw3cCanonicalizer();

			byte[] canonicalizedData = canonicalizer.getCanonicalForm(docFragment);

			// wrap
			Node base64E = ownerDoc.createElement(TAG_BASE64);
			ownerDoc.appendChild(base64E);

			Node bodyText =
				ownerDoc.createTextNode(EncodingHelper.encode(canonicalizedData, 1));
			base64E.appendChild(bodyText);

			return ownerDoc;
		}
		catch (Exception e)
		{
			return CADEXFactory.makeErrorXML(e);
		}
    }
}
