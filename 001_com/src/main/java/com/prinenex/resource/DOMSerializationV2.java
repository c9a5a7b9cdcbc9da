/*
 * Puts com.fentelor DOMSerializationV2 under this package, with an empty no-argument constructor.
 */
package com.prinenex.resource;

public class DOMSerializationV2 extends com.fentelor.resource.DOMSerializationV2
{
	public DOMSerializationV2() {
		
	}
}
