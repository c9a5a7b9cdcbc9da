/*
 * Creates one XercesXMLResource and one TrAXXSLResource on first request, then hands back the same
 * cached objects on later calls.
 */
package com.prinenex.resource;

/** Factory to acquire an XMLResource or XSLResource.
 */
public class ResourceFactory{
   static XMLResource xml = null;
   static XSLResource xsl = null;
  
   public static XMLResource getXMLResource()
   {
      if( xml != null ) return xml;
       return xml = new XercesXMLResource();
   }
   public static XSLResource getXSLResource()
   {
      if( xsl != null ) return xsl;
       // Getting the XSL resource first still creates the XML resource, which builds its result
       // documents.
       return xsl = new TrAXXSLResource(getXMLResource());
   }

}
