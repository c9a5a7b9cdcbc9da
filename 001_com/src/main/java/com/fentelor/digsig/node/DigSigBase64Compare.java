package com.fentelor.digsig.node;

import com.prinenex.cadex.CADEXFactory;
import com.prinenex.datalet.DataletContext;
import com.prinenex.datalet.JavaNode;
import com.prinenex.resource.DOMOperations;
import com.prinenex.xmlengine.CannotProcessException;
import com.prinenex.xmlengine.MissingInputsException;
import com.fentelor.digsig.encode.EncodingHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This node will decode two base 64 documents and compare them.  If
 * the resulting blobs are the same, it returns "true"; otherwise
 * it returns false.
 *
 */
public class DigSigBase64Compare implements JavaNode, BooleanSchema
{
    /** A static helper for any DOM operations. */
    DOMOperations ops = DOMOperations.getInstance();

    /** The JavaNode name in the task flow. */
    public static final String NAME = "DigSigBase64Compare";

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
     * Decode two base64 documents and compare the results.
     *
     * @param appObj 		The DataletContext, the datalet application.
     * @return Document 		Contains a boolean Node indicating whether
     *                      the decoded blobs are the same.
     *	@excerpt	com/fentelor/digsig/node/DigSigBase64Compare.java:produceDocument
     */
    public Document produceDocument(DataletContext appObj) throws CannotProcessException,
            MissingInputsException
    {
		try
		{
			Document ownerDoc = appObj.getXMLResource().createDocument();

			byte[] blob1 = Base64SchemaHandler.getData(appObj.getInput(1));
			byte[] blob2 = Base64SchemaHandler.getData(appObj.getInput(2));

			boolean result = EncodingHelper.equalBlobs(blob1, blob2);
			Node boolNode = ownerDoc.createElement(TAG_BOOLEAN);
			ownerDoc.appendChild(boolNode);
			boolNode.appendChild(ownerDoc.createTextNode(new Boolean(result).toString()));
			return ownerDoc;
		}
		catch (Exception e)
		{
			return CADEXFactory.makeErrorXML(e);
		}
    }
}
