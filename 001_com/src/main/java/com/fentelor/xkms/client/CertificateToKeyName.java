package com.fentelor.xkms.client;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * This class contains functions which convert a Certificate
 * into a KeyName using the scheme in Verisign's KeyName URLs
 */
class CertificateToKeyName
{

  static String certToKeyName(X509Certificate cert) throws XKMSIllegalArgumentException
  {
    StringBuffer urlBuf = new StringBuffer();
    urlBuf.append("http://");
    urlBuf.append("xkms.fentelor.com");
    urlBuf.append("/key");
    String s = getIssuerSerial(cert);
    if(s != null)
    {
      urlBuf.append("?issuer_serial=");
      urlBuf.append(s);
    }
    else
    {
      BigInteger serial = cert.getSerialNumber();
      if(serial == null)
        throw new XKMSIllegalArgumentException("Cert has no serial number");
      Principal p = cert.getSubjectDN();
      if(p == null || p.getName() == null)
        throw new XKMSIllegalArgumentException("Cert has no subject DN");
      s = p.getName();
      String dns[] = parseDN(s);
      String corp = getDNValue(dns, "O");
      if(corp == null)
        throw new XKMSIllegalArgumentException("Cert DN has no org (O)");
      String cn = getDNValue(dns, "CN");
      String mail = getDNValue(dns, "EmailAddress");
      urlBuf.append("?cert_serial=");
      urlBuf.append(serial.toString(16));
      urlBuf.append("&corp_company=");
      urlBuf.append(corp);
      if(cn != null)
      {
        s = cn.toUpperCase();
        urlBuf.append("&CN=");
        urlBuf.append(s);
      }
      if(mail != null)
      {
        urlBuf.append("&mail_email=");
        urlBuf.append(mail);
      }
    }
    return urlBuf.toString();
  }

  /**
   * Returns a the issuerserial query component of a keyname
   * consisting of a one way hash of the certificate's issuer
   * name concatenated with the certificate's serial number.
   */
  static String getIssuerSerial(X509Certificate cert)
  {
    BigInteger serial;
    Principal p;
    MessageDigest md;

    if((serial = cert.getSerialNumber()) == null)
      return null;
    if((p = cert.getIssuerDN()) == null)
      return null;
    try
    {
      md = MessageDigest.getInstance("MD5");
      md.update(cert.getIssuerX500Principal().getEncoded());
      byte md5hash[] = md.digest(serial.toByteArray());
      String result = new BigInteger(1, md5hash).toString(16);
      if(result.length() >= 32)
        return result;
      // Pad to 32 hex digits when the hash has leading zeros
      StringBuffer buf = new StringBuffer(32);
      for(int i = 32 - result.length(); i != 0; i--)
        buf.append('0');
      buf.append(result);
      result = buf.toString();
      return result;
    }
    catch(Throwable t)
    {
      return null;
    }
  }

  /**
   * Given an X500 DN String, this function returns the value of
   * a single instance of the X500 DN name component passed in
   * as the name parameter; if there was no match, the function
   * returns a null.
   *
   * @param name A recognized X500 name component abbreviation
   * "O", "CN", "EmailAddress" et al.
   */
  private static String getDNValue(String[] dns, String name)
  {
    for(int i = 0; i < dns.length; i += 2)
      if(dns[i].equals(name))
        return dns[i + 1];
    return null;
  }

  /**
   * This function parses an X500 DN, converting it to a string
   * array of (name, value) pairs.  Does not handle //, "\/", "\\",
   */
  private static String[] parseDN(String dnString)
    throws XKMSIllegalArgumentException
  {
    int offset;
    StringBuffer name;
    StringBuffer value;
    char dn[];
    List dnList;
    String dnArray[];

    name = new StringBuffer();
    value = new StringBuffer();
    dnList = new ArrayList();
    dn = dnString.toCharArray();
    offset = 0;
    while(offset < dn.length)
    {
      offset = parseDNName(dn, offset, name);
      offset = parseDNValue(dn, offset, value);
      dnList.add(name.toString());
      dnList.add(value.toString());
    }
    dnArray = new String[dnList.size()];
    dnList.toArray(dnArray);
    return dnArray;
  }

  /**
   * Reads the name characters before the next "=" into name and
   * returns the offset after the "="; throws if there is no "="
   * or the name is empty.
   */
  private static int parseDNName(char dn[], int offset, StringBuffer name)
    throws XKMSIllegalArgumentException
  {
    int length;

    name.setLength(0);
    length = dn.length;
    for(; offset < length; ++offset)
    {
      if(dn[offset] == '=')
        break;
      name.append(dn[offset]);
    }
    if(offset >= length)
    {
      throw new XKMSIllegalArgumentException
        ("No = following DN name DN=" + (new String(dn)) + " offset=" + offset);
    }
    if(name.length() == 0)
    {
      throw new XKMSIllegalArgumentException
        ("Empty DN name DN=" + (new String(dn)) + " offset=" + offset);
    }
    return offset + 1;
  }

  /**
   * Reads a value up to the next "," (or up to the closing quote of
   * a " quoted value) into value, skips following commas and spaces
   * and returns the new offset; throws on a missing end quote or an
   * empty value.
   */
  private static int parseDNValue(char dn[], int offset, StringBuffer value)
    throws XKMSIllegalArgumentException
  {
    int length;
    boolean isQuoted;

    value.setLength(0);
    length = dn.length;
    isQuoted = false;
    if(offset < length && dn[offset] == '"')
    {
      isQuoted = true;
      ++offset;
    }
    while(offset < length)
    {
      if(isQuoted)
      {
        if(dn[offset] == '"')
          break;
      }
      else if(dn[offset] == ',')
        break;
      value.append(dn[offset]);
      ++offset;
    }
    if(isQuoted)
    {
      if(offset >= length || dn[offset] != '"')
      {
        throw new XKMSIllegalArgumentException
          ("DN missing end quote DN=" + (new String(dn)) + " offset=" + offset);
      }
      ++offset;
    }
    if(value.length() == 0)
    {
      throw new XKMSIllegalArgumentException
        ("Empty DN name DN=" + (new String(dn)) + " offset=" + offset);
    }
    for(; offset < length; ++offset)
    {
      if(dn[offset] != ',' && dn[offset] != ' ')
        break;
    }
    return offset;
  }

}
