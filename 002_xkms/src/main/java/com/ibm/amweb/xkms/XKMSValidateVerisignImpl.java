/*
 * Validates a client certificate against a remote XKMS service over SOAP. init first lets the base
 * class configure DebugLog, then rereads the same properties file for the service URL and keystore
 * settings. It loads a private key and the matching public key through getKeyPair, and keeps the
 * key pair and SOAP transport in instance fields. validate needs those fields, so init must
 * succeed first: it decodes the certificate, parses it as X.509, and sends a status-only Validate
 * request built from the certificate's public key and the stored pair. Failures are logged and
 * rethrown as XKMSValidateException with status -1.
 */
package com.ibm.amweb.xkms;

import com.ibm.misc.BASE64Decoder;
import com.ibm.security.x509.X509CertImpl;
import com.fentelor.messaging.InsecureTransportException;
import com.fentelor.messaging.XmlMessageException;
import com.fentelor.messaging.XmlTransport;
import com.fentelor.messaging.XmlTransportSOAP;
import com.fentelor.xkms.client.XKMSException;
import com.fentelor.xkms.client.XKMSIllegalArgumentException;
import com.fentelor.xkms.client.XKMSValidateResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;

public class XKMSValidateVerisignImpl extends XKMSValidateDefault implements XKMSValidate
{
  // private properties model
  private static final String PROP_XKMS_URL                = "xkms.verisignimpl.url";
  /**
   * Keystore file path and password, then the alias and password of the private key entry inside
   * it; all are read from the file passed to init.
   */
  private static final String PROP_KEYSTORE                = "xkms.verisignimpl.keystore";
  private static final String PROP_KEYSTORE_PASSWORD       = "xkms.verisignimpl.keystorePassword";
  private static final String PROP_PRIVATE_KEY_ALIAS       = "xkms.verisignimpl.privateKeyAlias";
  private static final String PROP_PRIVATE_KEY_PASSWORD    = "xkms.verisignimpl.privateKeyPassword";
  /**
   * validate compares this with the response's assertion status, ignoring case; any other value
   * makes validate return false.
   */
  private static final String VALID_ASSERTION_STATUS       = "Valid";

  // private instance variables
  private KeyPair m_kp = null;
  /**
   * Set by init and read by every validate call, which hands it to sendRequest.
   */
  private XmlTransport m_transport = null;

  public XKMSValidateVerisignImpl() {}

  public void init(String pp) throws XKMSValidateException
  {
    DebugLog.println(DebugLog.LOG_VERBOSE,
                     "XKMSValidateVerisignImpl.init( "+pp+" ) called.");
    // Runs before the reads below, so a configured log level or log file already applies to their
    // messages; an exception from it passes straight out, outside this method's catch.
    super.init(pp); // ...to load generic properties

    try
    {
      // Create properties object and load it from disk
      FileInputStream fis = new FileInputStream(pp);
      Properties props = new Properties();
      props.load(fis);
      fis.close();

      // Read the XKMS server url and keystore settings.
      // Missing properties are only logged.
      String xkms_url = null;
      // A missing property is only logged here; the null value then reaches getKeyPair or the URL
      // constructor, and the exception raised there ends in the catch block below.
      xkms_url = props.getProperty(PROP_XKMS_URL);
      if (xkms_url == null)
      {
        String errmsg =
          "Unable to find property: "+PROP_XKMS_URL+" in file: "+pp;
        DebugLog.println(DebugLog.LOG_ERR, errmsg);
      }
      String key_store = null;
      key_store = props.getProperty(PROP_KEYSTORE);
      if (key_store == null)
      {
        String errmsg =
          "Unable to find property: "+PROP_KEYSTORE+" in file: "+pp;
        DebugLog.println(DebugLog.LOG_ERR, errmsg);
      }
      String key_store_pw = null;
      key_store_pw = props.getProperty(PROP_KEYSTORE_PASSWORD);
      if (key_store_pw == null)
      {
        String errmsg =
          "Unable to find property: "+PROP_KEYSTORE_PASSWORD+" in file: "+pp;
        DebugLog.println(DebugLog.LOG_ERR, errmsg);
      }
      String private_key_alias = null;
      private_key_alias = props.getProperty(PROP_PRIVATE_KEY_ALIAS);
      if (private_key_alias == null)
      {
        String errmsg =
          "Unable to find property: "+PROP_PRIVATE_KEY_ALIAS+" in file: "+pp;
        DebugLog.println(DebugLog.LOG_ERR, errmsg);
      }

      String private_key_pw = null;
      private_key_pw = props.getProperty(PROP_PRIVATE_KEY_PASSWORD);
      if (private_key_pw == null)
      {
        String errmsg =
          "Unable to find property: "+PROP_PRIVATE_KEY_PASSWORD+" in file: "+pp;
        DebugLog.println(DebugLog.LOG_ERR, errmsg);
      }

      // Get Key and Cert
      m_kp = getKeyPair(key_store, key_store_pw, private_key_alias, private_key_pw);

      // Setup the location of the XKMS server
      m_transport = new XmlTransportSOAP(new URL(xkms_url));

      // Reached only when both the key pair and the transport were created.
      DebugLog.println(DebugLog.LOG_VERBOSE,
                       "XKMSValidateVerisignImpl initialized.");
    }
    catch(Exception e)
    {
      // Catches any exception from reading the file, loading keys or building the URL. If the URL
      // step fails, m_kp has already been replaced while m_transport keeps its earlier value.
      String errmsg = "Unable to initialize XKMSValidateVerisignImpl: "
                      +e.getMessage();
      DebugLog.println(DebugLog.LOG_ERR, errmsg);
      throw new XKMSValidateException(errmsg,-1);
    }
    return;
  }

  /**
   * Loads the keystore, takes the private key under the alias, and pairs it with the public key of
   * the first certificate in that alias's chain.
   */
  public KeyPair getKeyPair(String keyStorePath, String storePasswd, String keyAlias, String keyPasswd)
    throws KeyStoreException, FileNotFoundException, CertificateException, UnrecoverableKeyException, Exception
  {
    PrivateKey pkey = null;
    PublicKey pubkey = null;
    KeyStore ks = null;
    // The default type comes from the keystore.type security property, so the file must be in that
    // format.
    ks = KeyStore.getInstance(KeyStore.getDefaultType());
    FileInputStream in = new FileInputStream(new File(keyStorePath));
    try
    {
      // The finally block closes the stream even when a wrong password or damaged file makes load
      // throw.
      ks.load(in, storePasswd.toCharArray());
    }
    finally
    {
      in.close();
    }

    // getKey returns null for an unknown alias, which fails the instanceof test and raises the
    // not-found exception; a wrong key password throws from getKey itself.
    Key key = ks.getKey(keyAlias, keyPasswd.toCharArray());
    if (key instanceof PrivateKey)
    {
      pkey = (PrivateKey)key;
      // Entry 0 of a key entry's chain is the certificate for that private key; a missing or empty
      // chain is rejected.
      Certificate ctc[] = ks.getCertificateChain(keyAlias);
      if (ctc != null)
      {
        if ( ctc.length > 0 )
        {
          pubkey = ctc[0].getPublicKey();
        }
        else
          throw new Exception("Certificate chain for key: "+keyAlias+
          " has zero length in keystore: "+keyStorePath);
      }
      else
        throw new Exception("Certificate chain for key: "+keyAlias+
          " not found in keystore: "+keyStorePath);
    }
    else
      throw new Exception("PrivateKey not found under alias: "+keyAlias+
        " in keystore: "+keyStorePath);
    // KeyPair takes the public key first, then the private key.
    return new KeyPair(pubkey, pkey);
  }

  public boolean validate(String base64cert, String dn, String clientipaddr)
                          throws XKMSValidateException
  {
    XKMSValidateResponse xvresponse = null;
    byte[] rawCert = null;
    X509Certificate certificate = null;

    DebugLog.println(DebugLog.LOG_VERBOSE,
                     "XKMSValidateVerisignImpl.validate( "+dn+" ) called.");

    // Decode base64cert into raw bytes.
    try
    {
      BASE64Decoder decoder = new BASE64Decoder();
      // The decoded bytes are what X509CertImpl parses below; a decoding IOException becomes
      // status -1.
      rawCert = decoder.decodeBuffer(base64cert);
    }
    catch(IOException e)
    {
      String errmsg = "Unable to decode base64 cert data: "+e.getMessage();
      DebugLog.println(DebugLog.LOG_ERR, errmsg);
      throw new XKMSValidateException(errmsg,-1);
    }
    // Dump rawCert bytes to log file
    HexTrace ht = null;
    // The hex dump string is built even when verbose logging is off, because DebugLog.println
    // checks the level only after its argument is made. A 20-byte input gives two lines: 16 bytes,
    // then 4 bytes padded with 12 blank columns.
    ht = new HexTrace(rawCert);
    DebugLog.println(DebugLog.LOG_VERBOSE,
                     "Decoded bytes from base64cert (length: "+rawCert.length+":\r\n"+ht.toString());
    // Transform decoded base64 data into X509Certificate
    try
    {
      // Only the certificate's public key goes to the service; its subject DN is just logged.
      certificate = new X509CertImpl(rawCert);
      DebugLog.println(DebugLog.LOG_VERBOSE,
                     "Decoded DN from cert: "+certificate.getSubjectDN());
    }
    catch(CertificateException e)
    {
      String errmsg = "Unable to create X509Certificate from decoded base64 cert data: "+e.getMessage();
      DebugLog.println(DebugLog.LOG_ERR, errmsg);
      throw new XKMSValidateException(errmsg,-1);
    }

    // Validate Certificate via XKMSValidate request
    try
    {
      com.fentelor.xkms.client.XKMSValidate
        xvrequest = null;
      String[] pd = {"Status"}; // we are requesting only the status element
      // The request is built from the certificate's public key, the one-element Status list and
      // the key pair from init.
      xvrequest = new com.fentelor.xkms.client.XKMSValidate(certificate.getPublicKey(),
                                                            pd,
                                                            m_kp);
      // The exchange uses the transport from init; each exception type caught below is logged and
      // rethrown with status -1.
      xvresponse = xvrequest.sendRequest(m_transport);

      DebugLog.println(DebugLog.LOG_VERBOSE,
                       "XMKSValidateResponse status: "+xvresponse.getStatus());
      // A false response status throws instead of returning false, so false from validate means
      // the service answered with a non-Valid assertion.
      if (!xvresponse.getStatus())
      {
        String errmsg = "XKMSValidateResponse status is false.";
        DebugLog.println(DebugLog.LOG_ERR, errmsg);
        throw new XKMSValidateException(errmsg,-1);
      }
      DebugLog.println(DebugLog.LOG_VERBOSE,
                       "XMKSValidateResponse assertion status: "+xvresponse.getAssertionStatus());

      boolean isvalid = false;
      // For example, Valid or VALID returns true, while Invalid or any other string returns false.
      if (xvresponse.getAssertionStatus().equalsIgnoreCase(VALID_ASSERTION_STATUS))
      {
        isvalid = true;
      }
      return isvalid;
    }
    catch(IOException e)
    {
       String errmsg = "Unable to receive XKMS response: "+e.getMessage();
       DebugLog.println(DebugLog.LOG_ERR, errmsg);
       throw new XKMSValidateException(errmsg,-1);
    }
    catch(InsecureTransportException e)
    {
      String errmsg = "Unable to validate cert due to insecure transport: "+e.getMessage();
      DebugLog.println(DebugLog.LOG_ERR, errmsg);
      throw new XKMSValidateException(errmsg,-1);
    }
    catch(XKMSIllegalArgumentException e)
    {
      String errmsg = "Unable to build XKMSValidate request due to illegal arguments: "+e.getMessage();
      DebugLog.println(DebugLog.LOG_ERR, errmsg);
      throw new XKMSValidateException(errmsg,-1);
    }
    catch(XKMSException e)
    {
      String errmsg = "Unable to validate cert: "+e.toString()+" Msg:"+e.getMessage();
      DebugLog.println(DebugLog.LOG_ERR, errmsg);
      throw new XKMSValidateException(errmsg,-1);
    }
    catch(XmlMessageException e)
    {
      String errmsg = "Unable to validate cert due to xml message exception: "+e.getMessage();
      DebugLog.println(DebugLog.LOG_ERR, errmsg);
      throw new XKMSValidateException(errmsg,-1);
    }
  }

  public void shutdown() throws XKMSValidateException
  {
    // Holds nothing to release; it prints to standard output instead of going through DebugLog.
    System.out.println("XKMSValidateVerisignImpl.shutdown() called.");
    return;
  }

  /**
   * Echoes its arguments as a comma-separated list, so arguments a and b print
   * "XKMSValidateTestImpl.main( a, b ) called."; no validation runs.
   */
  public static void main(String args[])
  {
    System.out.print("XKMSValidateTestImpl.main( ");
    for(int i=0; i<args.length; i++)
    {
      System.out.print(args[i]);
      if (i < (args.length-1))
      {
        System.out.print(", ");
      }
    }
    System.out.println(" ) called.");
    return;
  }
 
}
