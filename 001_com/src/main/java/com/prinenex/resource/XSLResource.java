/*
 * Name in this package for the com.fentelor XSLResource interface, with no added members.
 */
package com.prinenex.resource;

public interface XSLResource extends com.fentelor.resource.XSLResource{

}
