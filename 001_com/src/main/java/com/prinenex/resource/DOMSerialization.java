/*
 * Puts the com.fentelor DOMSerialization under this package and adds nothing to it.
 */
package com.prinenex.resource;

public class DOMSerialization extends com.fentelor.resource.DOMSerialization
{
}
