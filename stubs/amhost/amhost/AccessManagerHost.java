package amhost;

import com.ibm.amweb.xkms.XKMSValidate;
import com.ibm.amweb.xkms.XKMSValidateException;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Stand-in for the access-manager host that loads the certificate-validation plug-in, which
 * can't be had here. It does the host's part and no more: creates the class named in its
 * arguments as an XKMSValidate, calls init with the properties file, validate for each
 * certificate file given (PEM or bare base64; the subject DN read from it, client 127.0.0.1),
 * then shutdown, and prints each result.
 */
public class AccessManagerHost
{
  public static void main(String args[]) throws Exception
  {
    if (args.length < 2)
    {
      System.out.println("usage: AccessManagerHost <plug-in class> <properties file> [cert file...]");
      return;
    }
    XKMSValidate v = (XKMSValidate)Class.forName(args[0]).getDeclaredConstructor().newInstance();
    try
    {
      v.init(args[1]);
      for (int i = 2; i < args.length; i++)
      {
        byte[] data = Files.readAllBytes(Paths.get(args[i]));
        String base64cert = new String(data, "US-ASCII").replaceAll("-----[^-]*-----", "");
        String dn = "";
        try
        {
          dn = ((X509Certificate)CertificateFactory.getInstance("X.509")
                 .generateCertificate(new ByteArrayInputStream(data))).getSubjectDN().getName();
        }
        catch(Exception e) {} // not a certificate: the plug-in is asked all the same
        try
        {
          System.out.println(args[i]+": "+v.validate(base64cert, dn, "127.0.0.1"));
        }
        catch(XKMSValidateException e)
        {
          System.out.println(args[i]+": "+e);
        }
      }
      v.shutdown();
    }
    catch(XKMSValidateException e)
    {
      System.out.println(e);
    }
  }
}
