/*
 * Subclass of the com.fentelor GenericDOMWriter that code outside this class cannot create.
 */
package com.prinenex.resource;

public class GenericDOMWriter extends com.fentelor.resource.GenericDOMWriter
{

private GenericDOMWriter() throws Exception
{
	// Passes null and two false flags to the parent's constructor.
	super(null, false, false);
}

}
