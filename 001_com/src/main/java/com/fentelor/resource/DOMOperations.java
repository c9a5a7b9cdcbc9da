package com.fentelor.resource;

import com.fentelor.uuid.UUID;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 *	Operations against DOM 2 objects
 */
public class DOMOperations
{
	String NS_XML = "http://www.w3.org/XML/1998/namespace";
	String NS_XMLNS = "http://www.w3.org/2000/xmlns/";
	static DOMOperations defaultInstance = new DOMOperations();

	/**
	 * Gets the instance that is used to access certain XML routines
	 *
	 * @return the default DOMOperations object to use in the current ClassLoader context, never returns null.
	 */
	public static DOMOperations getInstance()
	{
		return defaultInstance;
	}

	// ----------------------- Operations on DOM structures --------------------

	// org.w3c.dom.Document is a subinterface of Node
	public DOMImplementation implementation(Node n)
	{
		Document doc;

		// A Document's owner document is null, so a Document is used directly.
		if (n.getNodeType() == Node.DOCUMENT_NODE)
			doc = (Document)n;
		else
			doc = n.getOwnerDocument();
		return doc.getImplementation();
	}

	public Element firstElementChild(Node parent)
	{
		for (Node kid = parent.getFirstChild(); kid != null; kid = kid.getNextSibling())
		{
			if (kid.getNodeType() == Node.ELEMENT_NODE)
				return (Element)kid;
		}
		return null;
	}
	
	public Element nextElementSibling(Node n)
	{
		for (Node kid = n.getNextSibling(); kid != null; kid = kid.getNextSibling())
		{
			if (kid.getNodeType() == Node.ELEMENT_NODE)
				return (Element)kid;
		}
		return null;
	}

	public Element lastElementChild(Node parent)
	{
		for (Node kid = parent.getLastChild(); kid != null; kid = kid.getPreviousSibling())
		{
			if (kid.getNodeType() == Node.ELEMENT_NODE)
				return (Element)kid;
		}
		return null;
	}
	
	public Element previousElementSibling(Node n)
	{
		for (Node kid = n.getPreviousSibling(); kid != null; kid = kid.getPreviousSibling())
		{
			if (kid.getNodeType() == Node.ELEMENT_NODE)
				return (Element)kid;
		}
		return null;
	}

	public Node parent(Node n)
	{
		if (n == null)
			throw new IllegalArgumentException("n is null");
		// DOM attributes have no parent node; the owner element needs DOM level 2.
		if (n.getNodeType() == Node.ATTRIBUTE_NODE)
		{
			if (implementation(n).hasFeature("Core", "2.0"))
				return ((Attr)n).getOwnerElement();
			else
				throw new IllegalArgumentException("parent(Attr) not supported on DOM level 1");
		}
		else
			return n.getParentNode();
	}

	public int depth(Node n)
	{
		// Starts at -1 so the node itself is not counted: a Document gives 0, its root element 1,
		// an attribute on that root 2. A null node gives -1.
		int i = -1;
		while (n != null)
		{
			n = parent(n);
			i++;
		}
		return i;
	}

	public Document document(Node n)
	{
		if (n.getNodeType() == Node.DOCUMENT_NODE)
			return (Document)n;
		else
			return n.getOwnerDocument();
	}

	public String getLocalName(String qname)
	{
		int i = qname.lastIndexOf(':');

		if (i == -1)
			return qname;
		else
			return qname.substring(i + 1, qname.length());
	}

	public String getLocalName(Node n)
	{
		String ret = null;

		switch (n.getNodeType())
		{
	        case Node.ELEMENT_NODE :
	        case Node.ATTRIBUTE_NODE :
				if (implementation(n).hasFeature("Core", "2.0"))
					ret = n.getLocalName();
	    // Falls back to parsing the node name when level 2 gives no local name, as for nodes made
	    // with createElement: "a:b" gives "b".
	    if (ret != null)
	        return ret;
				else
					return getLocalName(n.getNodeName());

			default :
				return null;
		}
	}

	public String getPrefix(String qname)
	{
		// Uses the last colon, so "a:b:c" has prefix "a:b" and local name "c".
		int i = qname.lastIndexOf(':');

		if (i == -1)
			return null;
		else
			return qname.substring(0, i);
	}

	public String getPrefix(Node n)
	{
		switch (n.getNodeType())
		{
			case Node.ELEMENT_NODE :
			case Node.ATTRIBUTE_NODE :
	    if (implementation(n).hasFeature("Core", "2.0"))
	    {
	        if (n.getLocalName() != null)
	        {
	  	  return n.getPrefix();
	        }
	    }
	    return getPrefix(n.getNodeName());
			default :
				return null;
		}
	}

	public String resolvePrefix
	(String prefix, Node contextNode, boolean defaultNS)
	{
		if (!defaultNS && prefix == null)
			return null;
		if ("xml".equals(prefix))
			return NS_XML;
		if ("xmlns".equals(prefix))
			return NS_XMLNS;
		for (Node n = contextNode; n != null; n = parent(n))
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
	    Attr a;
				Element e = (Element)n;
				if (prefix == null)
					a = e.getAttributeNode("xmlns");
				else
					a = e.getAttributeNode("xmlns:" + prefix);
				if (a != null)
				{
		  String u = a.getValue();
		  // An empty xmlns value undeclares the namespace, so the search stops here and yields
		  // null instead of going on to outer declarations.
		  return "".equals(u) ? null : u;
				}
			}
		}
		return null;
	}

	public String reverseResolvePrefix
	(String nsURI, Node n)
	{
		if (nsURI == null)
			throw new IllegalArgumentException("namespaceURI is null");
		if (n == null)
			throw new IllegalArgumentException("n is null");
		if (NS_XML.equals(nsURI))
			return "xml";
		if (NS_XMLNS.equals(nsURI))
			return "xmlns";
		for ( ; n != null; n = parent(n))
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				NamedNodeMap nnm = ((Element)n).getAttributes();
				for (int i = 0; i < nnm.getLength(); i++)
				{
					Attr a = (Attr)nnm.item(i);
	      String anm = a.getNodeName();
					// Only prefixed declarations count, so a URI bound only as the default
					// namespace gives null. "xmlns:foo" yields "foo".
					if (anm.startsWith("xmlns:")
					 && a.getNodeValue().equals(nsURI))
	        return anm.substring(6);
				}
			}
		}
	    return null;
	}

	public String getNamespaceURI(Node n)
	{
		short t = n.getNodeType();

		if (t != Node.ELEMENT_NODE && t != Node.ATTRIBUTE_NODE)
			return null;
	    if (implementation(n).hasFeature("Core", "2.0"))
	    {
    	// Nodes created by level 1 methods have a null local name even under level 2, so the name
    	// is parsed from the qualified name.
    	if (n.getLocalName() != null)
        {
	       return n.getNamespaceURI();
	    }
    }
		String qname = n.getNodeName();
		String prefix = getPrefix(qname);
		// Namespace declarations always belong to the xmlns namespace. The bare "xmlns" attribute
		// has no prefix, so resolvePrefix could not find this.
		if (t == Node.ATTRIBUTE_NODE
		 && (qname.equals("xmlns") || qname.startsWith("xmlns:")))
		{
	    return NS_XMLNS;
		}
	    // Only elements take the default namespace; unprefixed attributes are in no namespace.
	    return resolvePrefix(prefix, n, t == Node.ELEMENT_NODE);
	}

	public boolean matchName(Node n, String nsURI, String localName)
	{
		String ln = getLocalName(n);

		if ((ln == null ? localName != null : !ln.equals(localName)))
			return false;
		String nsu = getNamespaceURI(n);
		if ((nsu == null ? nsURI != null : !nsu.equals(nsURI)))
			return false;
		return true;
	}

	// path of a node from the document root; a missing parent is shown as "#no-parent"
	public String getNodePath(Node n)
	{
		// A null node maps to -1, so a detached chain ends in "#no-parent". For example, attribute
		// id on root r gives "/r/@id". Processing instructions and unknown types throw.
		switch (n != null ? n.getNodeType() : -1)
		{
			case Node.ELEMENT_NODE:
				return getNodePath(n.getParentNode()) + "/" + n.getNodeName();
			case Node.ATTRIBUTE_NODE:
				// Attributes have no parent node, so parent() steps to the owner element instead.
				return getNodePath(parent(n)) + "/@" + n.getNodeName();
			case Node.CDATA_SECTION_NODE:
			case Node.TEXT_NODE:
				return getNodePath(n.getParentNode()) + "/text()";
			case Node.COMMENT_NODE:
				return getNodePath(n.getParentNode()) + "/comment()";
	            case Node.DOCUMENT_FRAGMENT_NODE:
			return "#fragment";
	    case Node.DOCUMENT_NODE:
			return "";
			case -1:
				return "#no-parent";
			case Node.PROCESSING_INSTRUCTION_NODE:
			default:
			
			throw new IllegalArgumentException();
		}
	}

	// ----------------------- methods dealing with text --------------------

	private static void collectText(Node n, StringBuffer into)
	{
	    switch (n.getNodeType())
		{
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				into.append(n.getNodeValue());
				break;
			default:
				for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
					collectText(c, into);
		}
	}

	// get the text content of a node, like the XPath string value; DOM2 has no such operation.
	public String stringValueOfNode(Node n)
	{
		if (n == null)
			return "";

		switch (n.getNodeType())
		{
			case Node.DOCUMENT_FRAGMENT_NODE:
			case Node.DOCUMENT_NODE:
			case Node.ELEMENT_NODE:
			case Node.ATTRIBUTE_NODE:
			{
				StringBuffer sb = new StringBuffer();
				collectText(n, sb);
				return sb.toString();
			}
			default:
				return n.getNodeValue();
		}
	}

	// replace tabs, newlines, and carriage returns by space, but don't bother with other kinds of white space.
	public String replaceWhiteSpace(String s)
	{
		if (s == null)
			throw new IllegalArgumentException();
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
			case '\r': case '\n': case '\t':
				sb.append(' ');
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	// XML Schema whiteSpace=="collapse"
	public String collapseWhiteSpace(String s)
	{
		if (s == null)
			throw new IllegalArgumentException();
		StringBuffer sb = new StringBuffer(s.length());
		// Starting as true drops leading white space; the check after the loop drops the single trailing space. "
		// a \n b  " becomes "a b".
		boolean lastWasWS = true;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
			case '\r': case '\n': case '\t': case ' ':
				if (lastWasWS)
					break;
				sb.append(' ');
				lastWasWS = true;
				break;
			default:
				lastWasWS = false;
				sb.append(c);
			}
		}
		if (lastWasWS && sb.length() > 0)
			sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	// ------------------------------- Methods dealing with namespaces -----------------------

	public Element createElementNS(Document doc, String nsUri, String qname)
	{
		if (implementation(doc).hasFeature("Core", "2.0"))
			return doc.createElementNS(nsUri, qname);
		else
			return doc.createElement(qname);
	}

	public void setAttributeNS(Element e, String nsUri, String ln, String value)
	{
		if (implementation(e).hasFeature("Core", "2.0"))
			e.setAttributeNS(nsUri, ln, value);
		else
			// This hack handles the xmlns:foo attributes.
			e.setAttribute(ln, value);
	}

	public void removeAttributeNS(Element e, String nsUri, String ln)
	{
		if (implementation(e).hasFeature("Core", "2.0"))
			e.removeAttributeNS(nsUri, ln);
		else
			e.removeAttribute(ln);		// This hack handles the xmlns:foo attributes.
	}

	public Attr getAttributeNodeNS(Element e, String nsUri, String nm)
	{
		if (implementation(e).hasFeature("Core", "2.0"))
	return e.getAttributeNodeNS(nsUri, nm);
		else
			return e.getAttributeNode(nm);		// This hack handles the xmlns:foo attributes.
	}

	public void setNamespace(Element elt, String pfx, String nsURI)
	{
		if (elt == null)
			throw new IllegalArgumentException("elt is null");
		if ("".equals(pfx))
			throw new IllegalArgumentException("prefix is the empty string");
		if ("".equals(nsURI))
			throw new IllegalArgumentException("namespaceURI is the empty string");
		// Only the default namespace can be undeclared, by passing null for both prefix and URI.
		if (pfx != null && nsURI == null)
			throw new IllegalArgumentException("cannot undeclare a prefix");
		if ("xmlns".equals(pfx))
			throw new IllegalArgumentException("cannot remap prefix xmlns");
		// "xml" may only be bound to its fixed namespace URI.
		if ("xml".equals(pfx) && !NS_XML.equals(nsURI))
			throw new IllegalArgumentException("cannot remap prefix xml");
		String virtualAttrQName = (pfx == null ? "xmlns" :  "xmlns:" + pfx);
		if (nsURI == null)
			nsURI = "";
		// "" undeclares the default namespace
	setAttributeNS(elt, NS_XMLNS, virtualAttrQName, nsURI);
	}

	// Append to parent a child element <pfx:localName/> in namespace nsURI,
	//	 declaring a prefix when none is in scope for nsURI.
	//		 desiredPfx may be null; "ns" is then used if a new prefix is needed
	// XXX: should allow passing in the node name as a QName;
	//	if it has an unmapped prefix, set that mapping
	//	if it is unprefixed, use the default namespace
	public Element appendElementByExpandedName(Node parent, String nsURI, String desiredPfx, String localName)
	{
		if (parent == null)
			throw new IllegalArgumentException("parent is null");
		if (localName == null)
			throw new IllegalArgumentException("localName is null");
		if ("".equals(desiredPfx))
			throw new IllegalArgumentException("desiredPrefix is the empty string");
		if ("xmlns".equals(desiredPfx))
			throw new IllegalArgumentException("element prefix is xmlns");

		String pfx;
		boolean declareIt = false;

	pfx = resolvePrefix(desiredPfx, parent, true);
		if (pfx == null ? nsURI == null : pfx.equals(nsURI))	// using same prefix 
			pfx = desiredPfx;
		else
		if (nsURI == null)				// no namespace
		{
			pfx = null;
			declareIt = true;
		}
		else
		if ((pfx = reverseResolvePrefix(nsURI, parent)) != null)
			;
		else
	{
			declareIt = true;
		if (desiredPfx == null)
			desiredPfx = "ns";
		// Picks the first prefix not yet bound in scope: if "ns" is bound, tries "ns0", "ns1" and
		// so on.
		if (resolvePrefix(desiredPfx, parent, false) != null)
	{
			for (int i = 0; ; i++)
		{
			pfx = desiredPfx + i;
			if (resolvePrefix(pfx, parent, false) == null)
			break;
			}
		}
		else
		pfx = desiredPfx;
	}
	String qName = pfx == null ? localName : (pfx + ':' + localName);
		Element e = createElementNS(document(parent), nsURI, qName);
		// The declaration goes on the new element itself, so it is in scope for that element and
		// its descendants.
		if (declareIt)
	setNamespace(e, pfx, nsURI);
		parent.appendChild(e);
		return e;
	}

	// Set on owner an attribute pfx:localName="value" in namespace nsURI,
	//	 declaring a prefix when none is in scope for nsURI.
	//		 desiredPfx may be null; "ns" is then used if a new prefix is needed
	// XXX: should allow passing in the localName as a QName;
	//	if it has an unmapped prefix, set that mapping
	//	if it is unprefixed, use the default namespace
	public void setAttributeByExpandedName(Element owner, String nsURI, String desiredPfx, String localName, String value)
	{
		if (owner == null)
			throw new IllegalArgumentException("owner is null");
		if (localName == null)
			throw new IllegalArgumentException("localName is null");
		if ("xmlns".equals(desiredPfx))
			throw new IllegalArgumentException("desiredPrefix is xmlns");
		if ("".equals(desiredPfx))
			throw new IllegalArgumentException("desiredPrefix is the empty string");
		if ("xmlns".equals(localName))
			throw new IllegalArgumentException("localName is xmlns");

		String pfx;
		boolean declareIt = false;

		// Attributes with no namespace stay unprefixed. resolvePrefix is called with defaultNS
		// false, so a null desiredPfx never matches here.
		if (nsURI == null)
			pfx = null;
		else
		if (nsURI.equals(resolvePrefix(desiredPfx, owner, false)))
			pfx = desiredPfx;
		else
		if ((pfx = reverseResolvePrefix(nsURI, owner)) != null)
			;
		else
	{
			declareIt = true;
		if (desiredPfx == null)
			desiredPfx = "ns";
		if (resolvePrefix(desiredPfx, owner, false) != null)
	{
			for (int i = 0; ; i++)
		{
			pfx = desiredPfx + i;
			if (resolvePrefix(pfx, owner, false) == null)
			break;
			}
		}
		else
		pfx = desiredPfx;
	}
	String qName = pfx == null ? localName : (pfx + ':' + localName);
		setAttributeNS(owner, nsURI, qName, value);
		if (declareIt)
	setNamespace(owner, pfx, nsURI);
	}

	// Create an orphan element under a freshly generated prefix
	// Used to create new nodes for a result tree before appending to tree
	public Element createElementByExpandedName(Document d, String nsURI, String localName)
	{
		if (localName == null)
			throw new IllegalArgumentException("localName is null");
		// The prefix is "jh" plus characters 3 to 6 of a fresh UUID string. The declaration sits
		// on the element, so it travels with it when the element is appended.
		String pfx = "jh" + UUID.generate().toString().substring(3, 7);
		Element e = createElementNS(d, nsURI, pfx + ':' + localName);
	    setNamespace(e, pfx, nsURI);
		return e;
	}

	// returns inscope namespaces at the current level of DOM Node
	// OUT keys are prefix, content is namespace, prefix==null means default namespace
	public Map getInScopeNamespaces(Element elt)
	{
		Map into = new HashMap();
		for (Element e = elt; e != null; )
		{
			NamedNodeMap as = e.getAttributes();
			for (int i = 0; i < as.getLength(); i++)
			{
				Attr a = (Attr)as.item(i);
				String an = a.getNodeName();
				// The charAt check skips names that merely start with "xmlns", such as "xmlnsx".
				if (an.startsWith("xmlns"))
				{
					String pfx;
					if (an.length() == 5)
						pfx = null;
					else if (an.charAt(5) == ':')
						pfx = an.substring(6);
					else
						continue;
					// The walk goes outward, so the innermost declaration of a prefix wins.
					if (!into.containsKey(pfx))
						into.put(pfx, a.getNodeValue());
				}
		}
			Node p = e.getParentNode();
			if (p != null && p.getNodeType() == Node.ELEMENT_NODE)
				e = (Element)p;
			else
				e = null;
		}
		// With no default declaration in scope, the default maps to "", meaning no namespace.
		if (!into.containsKey(null))
			into.put(null, "");
		return into;
	}

	public void transferInScopeNamespaces(Element dst, Element src)
	{
		transferNamespaces(dst, getInScopeNamespaces(src));
	}

	public void transferNamespaces(Element dst, Map src)
	{
		// When the parent is not an element, the map stays empty and every namespace in src is
		// declared on dst.
		Map dstIn = Collections.EMPTY_MAP;
			Node p = dst.getParentNode();
		if (p.getNodeType() == Node.ELEMENT_NODE)
			dstIn = getInScopeNamespaces((Element)p);

		dst.getOwnerDocument();
		for (Iterator i = src.entrySet().iterator(); i.hasNext(); )
		{
			Map.Entry me = (Map.Entry)i.next();
			String pfx = (String)me.getKey();
			String vAttr;
			if (pfx == null)
				vAttr = "xmlns";
			else
				vAttr = "xmlns:" + pfx;
			String nsURI = (String)me.getValue();
			String dstNSURI = (String)dstIn.get(pfx);
			// remove any existing declaration, then declare unless the parent
			//	 already maps the prefix to the same namespace
			dst.removeAttribute(vAttr);
			// Declares only what the new parent does not already bind to the same URI, which keeps
			// redundant declarations off dst. An empty URI (no default namespace) undeclares the
			// parent's default.
			if (dstNSURI == null ? !"".equals(nsURI)
			 : !nsURI.equals(dstNSURI))
	    setNamespace(dst, pfx, "".equals(nsURI) ? null : nsURI);
	}
	}

	public Element graft(Node parent, Element e)
	{
		Document d = document(parent);
		Element ne = (Element)d.importNode(e, true);
		parent.appendChild(ne);
		// The copy loses declarations made on e's ancestors; they are redeclared against the new
		// parent's scope. This must follow appendChild, because transferNamespaces reads that
		// parent.
		transferInScopeNamespaces(ne, e);
		return ne;
	}

	// in DOM 2, there is no AdoptNode
	public void transplant(Node parent, Element e)
	{
		Node oldp = e.getParentNode();
		// An element whose parent is a Document or fragment is refused.
		if (oldp.getNodeType() != Node.ELEMENT_NODE)
			throw new IllegalArgumentException("can't move the top element");
		// Scope is captured before removal, while e's old ancestors are still reachable.
		Map m = getInScopeNamespaces(e);
		oldp.removeChild(e);
		parent.appendChild(e);
		transferNamespaces(e, m);
	}

	// ------------------------------- Removing whole structures --------------------

	public void removeAllChildren(Node n)
	{
		Node l;
	while ((l = n.getLastChild()) != null)
	{
	  n.removeChild(l);
	    }
	}

	// ------------------------------- Date time values  --------------------
	private static TimeZone tzUTC = TimeZone.getTimeZone("UTC");
	/**
	 * 'Z' is a literal, which is correct only because the zone is set to UTC below. 1500 ms past
	 * the epoch ends in ":01.500Z".
	 */
	private static DateFormat dfISOZ = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'");
	static
	{
		dfISOZ.setTimeZone(tzUTC);
	}

	public String formatISODate(Date d)
	{
		return dfISOZ.format(d);
	}

	public String formatISODate(long when)
	{
		return formatISODate(new Date(when));
	}

	public Date parseISODate(String isoDate)
	{
		Date lastMod;

		try
		{
			// Text that fails to parse gives null rather than an exception.
			lastMod = dfISOZ.parse(isoDate);
		}
		catch (ParseException e)
		{
			lastMod = null;
		}
		return lastMod;
	}
}
