/*
 * Takes all its behaviour from the com.fentelor Xerces resource and adds this package's
 * XMLResource type, which ResourceFactory returns.
 */
package com.prinenex.resource;

public class XercesXMLResource extends com.fentelor.resource.XercesXMLResource
implements XMLResource,com.fentelor.resource.XMLResource{

	
}
