/*
 * Abstract name in this package for the com.fentelor PollingInputStream; concrete subclasses
 * supply the rest.
 */
package com.prinenex.resource;

public abstract class PollingInputStream extends com.fentelor.resource.PollingInputStream
{

}
