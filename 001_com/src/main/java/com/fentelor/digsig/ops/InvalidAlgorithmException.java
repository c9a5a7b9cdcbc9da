/*
 * A SignatureException subtype carrying a message, thrown when a transform algorithm is neither
 * canonicalization nor transform.
 */
package com.fentelor.digsig.ops;

import java.security.SignatureException;

public class InvalidAlgorithmException extends SignatureException {
    public InvalidAlgorithmException(String which) {
	super(which);
    }
}
