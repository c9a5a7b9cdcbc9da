/*
 * Puts com.fentelor DOMSerializationV1 under this package, with an empty no-argument constructor.
 */
package com.prinenex.resource;

public class DOMSerializationV1 extends com.fentelor.resource.DOMSerializationV1{

	public DOMSerializationV1() {
		
	}
}
