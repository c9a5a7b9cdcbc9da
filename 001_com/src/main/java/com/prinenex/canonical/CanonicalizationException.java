package com.prinenex.canonical;

/**
 * CanonicalizationException signals an error raised during canonicalization.
 */
public class CanonicalizationException extends Exception {

    /**
     * No message; getMessage() returns null.
     */
    public CanonicalizationException() {
    }
  
    public CanonicalizationException( String msg ) {
        super( msg );
    }
}
