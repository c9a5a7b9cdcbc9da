package com.fentelor.digsig.node;

import com.prinenex.cadex.CADEXFactory;
import com.prinenex.datalet.DataletContext;
import com.prinenex.datalet.JavaNode;
import com.prinenex.resource.DOMOperations;
import com.prinenex.resource.ResourceFactory;
import com.prinenex.xmlengine.CannotProcessException;
import com.prinenex.xmlengine.MissingInputsException;
import com.prinenex.xpath.XPathAPI;
import com.fentelor.resource.XMLResource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This node will extract the XML defined by the input 2, applied to input 1.
 */
public class RawExtract implements JavaNode, Base64Schema
{
	/** The JavaNode name in the task flow. */
	public static final String NAME = "RawExtract";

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
     * Evaluates the XPath expression held by input 2 against input 1 and
     * returns a copy of the matched element.
     *
     * @param appObj 		The DataletContext, the datalet application.
     * @return Document 		Contains the matched element.
     *	@excerpt	com/fentelor/digsig/node/RawExtract.java:produceDocument
     */
    public Document produceDocument(DataletContext appObj)
            throws CannotProcessException, MissingInputsException
    {
		try
		{
			DOMOperations ops = DOMOperations.getInstance();

			XMLResource docFactory = ResourceFactory
					.getXMLResource();

			Document body = appObj.getInput(1);
			Element xPathInput = appObj.getInput(2).getDocumentElement();
			String xPath = ops.stringValueOfNode(xPathInput);

			Element foundElement = (Element) XPathAPI.evaluateToNode(
				xPath, body, xPathInput);
			if (foundElement == null)
			{
				throw new CannotProcessException("XPath expression ("
						+ xPath + ") did not match anything for " + NAME + ".");
			}
			else
			{
				Document resultDocument = docFactory.createDocument();

				resultDocument.appendChild(resultDocument
						.importNode(foundElement, true));

				return resultDocument;
			}
		}
		catch (Exception e)
		{
			return CADEXFactory.makeErrorXML(e);
		}
    }
}
