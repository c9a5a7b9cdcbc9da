package com.fentelor.digsig.node;

import com.prinenex.resource.DOMOperations;
import com.prinenex.xmlengine.CannotProcessException;
import com.fentelor.digsig.encode.EncodingHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads the data of a document of type &lt;base64&gt;, as the Base64Schema
 * nodes write it.
 */
public class Base64SchemaHandler implements Base64Schema
{
	/**
	 * Decodes the text of the &lt;base64&gt; root element of the document.
	 *
	 * @param doc 		a document of type &lt;base64&gt;
	 * @return byte[] 		the decoded data
	 * @exception com.prinenex.xmlengine.CannotProcessException
	 * 					if the root element is not &lt;base64&gt;
	 */
	public static byte[] getData(Document doc) throws CannotProcessException
	{
		Element root = doc.getDocumentElement();
		if (root == null || !TAG_BASE64.equals(root.getNodeName()))
		{
			throw new CannotProcessException("Input is not of type <" + TAG_BASE64 + ">");
		}
		return EncodingHelper.decode(
			DOMOperations.getInstance().stringValueOfNode(root), 1);
	}
}
