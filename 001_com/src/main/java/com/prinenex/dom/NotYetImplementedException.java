package com.prinenex.dom;

/**
 * Thrown by DOM methods that are not implemented; prints its stack trace when created.
*/
public class NotYetImplementedException
    extends NullPointerException {
  /**
   * Because this extends NullPointerException, handlers for that type also catch it. The stack
   * trace prints every time one is constructed.
   */
  public NotYetImplementedException(){
    super();
    this.printStackTrace();
  }
}
