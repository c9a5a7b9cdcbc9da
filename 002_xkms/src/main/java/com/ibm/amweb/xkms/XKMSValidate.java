/*
 * Declares the validator contract: init takes a properties file path, validate judges one base64
 * certificate with its DN and client address, and shutdown ends use.
 */
package com.ibm.amweb.xkms;

public interface XKMSValidate
{
  void    init(String qualified_pp_filename)
          throws XKMSValidateException;

  boolean validate(String base64cert,
                   String dn,
                   String clientipaddr)
          throws XKMSValidateException;

  void    shutdown()
          throws XKMSValidateException;

}
