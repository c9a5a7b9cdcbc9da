/*
 * Puts com.fentelor DOMSerializationV3 under this package, with an empty no-argument constructor.
 */
package com.prinenex.resource;

public class DOMSerializationV3 extends com.fentelor.resource.DOMSerializationV3
{
	public DOMSerializationV3() {
		
	}
}
