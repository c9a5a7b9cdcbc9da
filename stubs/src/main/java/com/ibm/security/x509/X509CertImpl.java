package com.ibm.security.x509;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

/**
 * Stand-in for the X509CertImpl of another vendor's JDK, which can't be had here.
 * Parses DER (or PEM) bytes with the JDK's CertificateFactory "X.509" and hands every
 * X509Certificate member on to the certificate it returns.
 */
public class X509CertImpl extends X509Certificate
{
  private X509Certificate m_cert;

  public X509CertImpl(byte[] data) throws CertificateException
  {
    m_cert = (X509Certificate)CertificateFactory.getInstance("X.509")
               .generateCertificate(new ByteArrayInputStream(data));
  }

  public void checkValidity() throws CertificateExpiredException,
    CertificateNotYetValidException { m_cert.checkValidity(); }
  public void checkValidity(Date d) throws CertificateExpiredException,
    CertificateNotYetValidException { m_cert.checkValidity(d); }
  public int getVersion() { return m_cert.getVersion(); }
  public BigInteger getSerialNumber() { return m_cert.getSerialNumber(); }
  public Principal getIssuerDN() { return m_cert.getIssuerDN(); }
  public Principal getSubjectDN() { return m_cert.getSubjectDN(); }
  public Date getNotBefore() { return m_cert.getNotBefore(); }
  public Date getNotAfter() { return m_cert.getNotAfter(); }
  public byte[] getTBSCertificate() throws CertificateEncodingException
    { return m_cert.getTBSCertificate(); }
  public byte[] getSignature() { return m_cert.getSignature(); }
  public String getSigAlgName() { return m_cert.getSigAlgName(); }
  public String getSigAlgOID() { return m_cert.getSigAlgOID(); }
  public byte[] getSigAlgParams() { return m_cert.getSigAlgParams(); }
  public boolean[] getIssuerUniqueID() { return m_cert.getIssuerUniqueID(); }
  public boolean[] getSubjectUniqueID() { return m_cert.getSubjectUniqueID(); }
  public boolean[] getKeyUsage() { return m_cert.getKeyUsage(); }
  public int getBasicConstraints() { return m_cert.getBasicConstraints(); }
  public byte[] getEncoded() throws CertificateEncodingException
    { return m_cert.getEncoded(); }
  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
    InvalidKeyException, NoSuchProviderException, SignatureException { m_cert.verify(key); }
  public void verify(PublicKey key, String provider) throws CertificateException,
    NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException
    { m_cert.verify(key, provider); }
  public String toString() { return m_cert.toString(); }
  public PublicKey getPublicKey() { return m_cert.getPublicKey(); }
  public boolean hasUnsupportedCriticalExtension() { return m_cert.hasUnsupportedCriticalExtension(); }
  public Set getCriticalExtensionOIDs() { return m_cert.getCriticalExtensionOIDs(); }
  public Set getNonCriticalExtensionOIDs() { return m_cert.getNonCriticalExtensionOIDs(); }
  public byte[] getExtensionValue(String oid) { return m_cert.getExtensionValue(oid); }
}
