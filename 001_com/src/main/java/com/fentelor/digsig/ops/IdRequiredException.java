/*
 * Checked exception whose message is the string passed to the constructor.
 */
package com.fentelor.digsig.ops;

public class IdRequiredException extends Exception {
    public IdRequiredException(String which) {
	super(which);
    }
}
