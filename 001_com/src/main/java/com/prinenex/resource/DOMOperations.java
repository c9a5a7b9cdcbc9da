/*
 * Forwards every DOM helper call to the singleton returned by
 * com.fentelor.resource.DOMOperations.getInstance(), offering it under this package. Call
 * getInstance first, because only it fills the static dom field that every instance method uses.
 */
package com.prinenex.resource;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMOperations
{
   /**
    * getInstance always hands back this one shared instance, whatever the state of dom.
    */
   static DOMOperations helper = new DOMOperations(); 
	static com.fentelor.resource.DOMOperations dom = null;
	public static DOMOperations getInstance(){		
		// Refetches the delegate on each call, so dom is set before any instance method runs.
		dom =  com.fentelor.resource.DOMOperations.getInstance();
		return helper;		
	}
	public Element firstElementChild(Node node){
		return dom.firstElementChild(node);
		
	}
	public Element nextElementSibling(Node node){
		return dom.nextElementSibling(node);
	}
	public String getLocalName(String qname){
		return dom.getLocalName(qname);		
	}
	
	public String getLocalName(Node node)
	{
		return dom.getLocalName(node);
	}
	
	public String getNamespaceURI(Node node)
	{
		return dom.getNamespaceURI(node);	
	}
	
	public String stringValueOfNode(Node node)
	{
		return dom.stringValueOfNode(node);
	}
	
	public void setNamespace(Element elem, String prefix, String namespaceURI)
	{
		dom.setNamespace(elem, prefix, namespaceURI);
	}
	
	public Element appendElementByExpandedName(Node     parent,
            String     namespaceURI,
            String     localName,
            String     qname)
	{
		return dom.appendElementByExpandedName(parent, namespaceURI, localName, qname);
	}
	
	public void setAttributeByExpandedName(Element     elem,
            String     namespaceURI,
            String     localName,
            String     qname,
            String     value)
	{
		dom.setAttributeByExpandedName(elem, namespaceURI, localName, qname, value);
	}

}
