/*
 * Name in this package for the com.fentelor XMLResource interface, with no added members.
 */
package com.prinenex.resource;

public interface XMLResource extends com.fentelor.resource.XMLResource{

}
