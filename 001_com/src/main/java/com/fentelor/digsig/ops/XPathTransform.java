/*
 * Implements an XPath filter transform whose filter text is compiled as a predicate over "(//. |
 * //@* | //namespace::*)", so it is tested against every node, attribute and namespace node of the
 * document. transform evaluates that expression in a MyContext, which supplies prefix bindings and
 * unprefixed id() and here() functions. nodeSetToNode then collapses the result. A single node is
 * returned as is; otherwise the DOM is pruned down to the selected nodes and the top-most
 * survivors are gathered into a DocumentFragment. evalXPointer resolves same-document references
 * by the same route, and bindElement and makeElement read and write the Transform/XPath element
 * form.
 */
package com.fentelor.digsig.ops;

import com.prinenex.xpath.BindingContext;
import com.prinenex.xpath.Context;
import com.prinenex.xpath.Expression;
import com.prinenex.xpath.Function;
import com.prinenex.xpath.InScopeNamespacesBindingContext;
import com.prinenex.xpath.XPathException;
import com.prinenex.xpath.XPathFactoryImpl;
import com.prinenex.xpath.util.NodeSet;
import com.fentelor.digsig.util.DOMHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeSet;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathTransform extends XTransform {

	/**
	 * Shared DOM helper used by both the instance methods and the static methods.
	 */
	private static DOMHelper ops = DOMHelper.getInstance();

	public static final String NAME = "XPath";
	public static final String NAMESPACE_URI = "http://www.w3.org/TR/1999/REC-xpath-19991116";
	/**
	 * Empty, so only NAMESPACE_URI identifies this transform.
	 */
	public static final String[] COMPAT_NAMESPACE_URIs = {
	};
	/**
	 * Flat prefix/URI pairs: each even index is a prefix and the next entry is its URI.
	 */
	private static final String[] DEFAULT_NAMESPACES = {
		"xkms", "http://www.xkms.org/schema/xkms-2001-01-20",
		"dsig", "http://www.w3.org/2000/09/xmldsig#",
		"xs",   "http://www.w3.org/2000/10/XMLSchema",
		"xsi",  "http://www.w3.org/2000/10/XMLSchema-instance",
	};

	/**
	 * Raw filter text is kept so makeElement can write it back; xPathExpr holds its compiled,
	 * wrapped form.
	 */
	private String xPathFilter;
	private Expression xPathExpr;
	private String[] namespaces = DEFAULT_NAMESPACES;

	/**
	 * Leaves the filter unset; getInstance uses it, and bindElement must run before transform.
	 */
	XPathTransform() {}

	public XPathTransform(Element elem) throws InvalidAlgorithmException {
		bindElement(elem);
	}
	public XPathTransform(String xpath) throws XPathException {
		this(xpath, DEFAULT_NAMESPACES);
	}
	/**
	 * A null ns_decls keeps DEFAULT_NAMESPACES.
	 */
	public XPathTransform(String xpath, String[] ns_decls) throws XPathException {
		if (ns_decls != null) {
			namespaces = ns_decls;
		}
		setFilter(xpath);
	}
	
	public XAlgorithm getInstance() { return new XPathTransform(); }
	public String getName() { return NAME; }
	public String getNamespaceURI() { return NAMESPACE_URI; }
	public String[] getCompatibleNamespaceURIs() { return COMPAT_NAMESPACE_URIs; }

	/**
	 * Expects the Transform element's first element child to have local name XPath (its namespace
	 * is not checked); that child's first child node supplies the filter text.
	 */
	public void bindElement(Element tmp) throws InvalidAlgorithmException {
		tmp = ops.firstElementChild(tmp);
		if (tmp == null || tmp.getNodeType() != Node.ELEMENT_NODE
		    || !tmp.getLocalName().equals("XPath"))
		{
			throw new InvalidAlgorithmException("Missing XPath element for "+this.getNamespaceURI());
		}
		try {
			setFilter(tmp.getFirstChild().getNodeValue());
		} catch (XPathException e) {
			throw new InvalidAlgorithmException("xpath invalid: "+tmp.getNodeValue()+' '+e.getMessage());
		}
	}

	/**
	 * Produces a Transform element with an Algorithm attribute and an XPath child holding the
	 * filter text, with each prefix pair declared on the XPath element.
	 */
	public Element makeElement(Document doc) {
		Element transform_elem = ops.createElem(doc, "Transform");
		ops.appendAttr(transform_elem, "Algorithm", this.getNamespaceURI());
		Element xpath_elem = ops.appendElem(transform_elem, "XPath");
		xpath_elem.appendChild(doc.createTextNode(xPathFilter));
		// i + 1 < length stops at the last complete pair, so a trailing unpaired entry is ignored.
		for (int i=0; i + 1 < namespaces.length; i+=2) {
			ops.setNamespace(xpath_elem, namespaces[i], namespaces[i+1]);
		}
		return transform_elem;
	}
	private void setFilter(String xpath) throws XPathException {
		xPathFilter = xpath;
		if (xPathFilter == null) throw new Error();
		// Filter "self::dsig:Signature" becomes "(//. | //@* |
		// //namespace::*)[self::dsig:Signature]", which selects every Signature element in the
		// document.
		xPathExpr = (new XPathFactoryImpl()).getExpression("(//. | //@* | //namespace::*)["+xpath+']');
	}

	public Node transform(Node input) {
		// The context's here() node is the input passed to transform.
		MyContext context = new MyContext(input, namespaces);

		NodeSet output_nodeList;
		// For a fragment, the expression is evaluated once per element child and the results are
		// merged; NodeSet is a TreeSet, so duplicate hits collapse.
		if (input.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
			output_nodeList = new NodeSet();
			for (Element node = ops.firstElementChild(input);
			     node != null;
			     node = ops.nextElementSibling(node))
			{
				output_nodeList.addAll(evalXPath(context, xPathExpr, input));
			}
		} else {
			output_nodeList = evalXPath(context, xPathExpr, input);
		}
		Document doc = input.getOwnerDocument();
		return nodeSetToNode(doc, output_nodeList);
	}

	/**
	 * Passing null makes the three-argument form use DEFAULT_NAMESPACES.
	 */
	static public Node evalXPointer(Element node, String uri)
	    throws NoSuchElementException
	{
		return evalXPointer(node, uri, null);
	}
	/**
	 * Accepts three forms. "" yields the document element. "#xpointer(...)" compiles the text
	 * after "#xpointer" (e.g. "(/)") and evaluates it against node. "#foo" finds the element with
	 * Id="foo". Anything else, such as "foo" or "#", throws NoSuchElementException.
	 */
	static public Node evalXPointer(Element node, String uri, String[] ns_decls)
	    throws NoSuchElementException
	{
		Expression expr;
		Node ret = null;

		// Trimmed first, so whitespace around the reference does not change which form is chosen.
		uri = uri.trim();

		Document doc = node.getOwnerDocument();
		if (uri.length() == 0) { // assume empty string is same as whole document
			ret = removeComments(doc.getDocumentElement());
		} else if (uri.charAt(0) != '#' || uri.length() <= 1) {
			throw new NoSuchElementException("Invalid reference URL: "+uri);
		} else if (uri.startsWith("#xpointer")) {
			String xpath_txt = uri.substring("#xpointer".length());
			try {
				expr = (new XPathFactoryImpl()).getExpression(xpath_txt);
			} catch (com.prinenex.xpath.XPathException xpe) {
				throw new NoSuchElementException("invalid xpath: "+uri);
			}
			if (ns_decls == null) { ns_decls = DEFAULT_NAMESPACES; }
			ret = nodeSetToNode(doc, evalXPath( new MyContext(node, ns_decls),
				                            expr, node));
		} else {
			// walk up to the topmost element ancestor
			Node cur = node;
			// Stops at a parent that is null or not an element, so the search starts from the root
			// element of the document or of a detached subtree.
			for (Node tmp;
			     (tmp=cur.getParentNode()) != null && tmp.getNodeType() == Node.ELEMENT_NODE;
			     cur = tmp);
			// substring(1) strips the leading '#'.
			ret = locateElementById((Element) cur, uri.substring(1));
			if (ret == null) {
				throw new NoSuchElementException("Id not found: "+uri);
			}
		}
		return ret;
	}

	/**
	 * Searches only node's own subtree, and drops the first character without checking that it is
	 * '#'.
	 */
	static public Node evalXPointer2(Element node, String uri)
	    throws NoSuchElementException
	{
		Element ret = null;

		uri = uri.trim();

		ret = locateElementById(node, uri.substring(1));
		if (ret == null) {
			throw new NoSuchElementException("Id not found: "+uri);
		}
		return ret;
	}

	/**
	 * Binds the expression, then evaluates it with node as the context node at position 1 of 1. A
	 * number, string or boolean result is rejected.
	 */
	private static NodeSet evalXPath(BindingContext ctx, Expression expr, Node node)
	    throws NoSuchElementException
	{
		Object result = expr.bind(ctx).evaluate(node, 1, 1);
		if (result instanceof NodeSet) {
			return (NodeSet) result;
		} else if (result instanceof NodeList) {
			return new NodeSet((NodeList) result);
		} else {
			throw new NoSuchElementException("xpath expression did not evaluate to a node list:"+result);
		}
	}

	/**
	 * Example: a set holding A, A's child B and A's sibling C is trimmed from A first, which
	 * removes B from the set; A and C are then returned in a fragment.
	 */
	private static Node nodeSetToNode(Document doc, NodeSet ns) {
		if (ns.size() == 1) return (Node) ns.first();

		int sz = ns.size();
		Node[] nodes = new Node[sz];
		// The set is copied to an array because trimNodeSet removes entries while this loop runs.
		ns.toArray(nodes);
		for (int i=0; i<sz; ++i) {
			Node node = nodes[i];
			if (ns.contains(node)) {
				trimNodeSet(node, ns);
			}
		}

		// Checked again because pruning can leave a single node.
		if (ns.size() == 1) return (Node) ns.first();

		DocumentFragment ret = doc.createDocumentFragment();
		Iterator iter = ns.iterator();
		Node item;
		short ntype;
		while (iter.hasNext()) {
			item = (Node) iter.next();
			ntype = item.getNodeType();
			// Attributes and documents cannot be fragment children and are skipped; appendChild
			// moves each kept node out of its original parent.
			if (ntype != Node.ATTRIBUTE_NODE
			    && ntype != Node.DOCUMENT_NODE
			)	{
				ret.appendChild(item);
			}
		}
		return ret;
	}
	/**
	 * Selected attributes stay on the element and unselected ones are detached. Selected children
	 * are removed from the set and recursed into, while an unselected child is detached with its
	 * whole subtree.
	 */
	private static void trimNodeSet(Node n, NodeSet ns) {
		short type = n.getNodeType();
		if (type == Node.ATTRIBUTE_NODE) {
			return;
		}  else if (type == Node.ELEMENT_NODE) {
			Element n_elem = (Element) n;
			NamedNodeMap attrs = n_elem.getAttributes();
			// Removals are collected first because the NamedNodeMap is live, and removing while
			// indexing would skip entries.
			List removed = null;
			Attr n_attr;
			for (int i=0; i<attrs.getLength(); ++i) {
				n_attr = (Attr) attrs.item(i); 
				if (ns.contains(n_attr)) {
					ns.remove(n_attr);
				} else {
					if (removed == null)
						removed = new ArrayList();
					removed.add(n_attr);
				}
			}
			if (removed != null) {
				Iterator iter = removed.iterator();
				while (iter.hasNext()) {
					n_elem.removeAttributeNode((Attr) iter.next());
				}
			}
		}

		Node tmp;
		for (Node child=n.getFirstChild(); child != null; child = tmp) {
			// The next sibling is read before removeChild, because a detached child no longer has
			// one.
			tmp = child.getNextSibling();
			if (ns.contains(child)) {
				ns.remove(child);
				trimNodeSet(child, ns);
			} else {
				n.removeChild(child);
			}
		}
	}

	private static Node removeComments(Node node) {
		return node;
	}

	/**
	 * Depth-first, pre-order search that returns the first element whose attribute named exactly
	 * "Id" equals id.
	 */
	private static final Element locateElementById(Element n, String id) {
		if (n.getAttribute("Id").equals(id)) return n;
	
		NodeList list = n.getChildNodes();
		for (int i = 0; i<list.getLength(); ++i) {
			Node child = list.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				// n is reused to hold the recursive result.
				if ((n = locateElementById((Element) child, id)) != null) {
					return n;
				}
			}
		}
		return null;
	}


	/**
	 * Resolves prefixes from the supplied pairs first and otherwise from the in-scope namespaces
	 * of the here node.
	 */
	private static class MyContext extends InScopeNamespacesBindingContext {

		Node here;
		Map namespaces;

		MyContext(Node here, String[] namespaces_in) {
			super(new XPathFactoryImpl().getDefaultBindingContext(), here);
			this.here = here;
			namespaces = new HashMap();
			// If a prefix appears twice, the later pair overwrites the earlier one.
			for (int i=0; i < namespaces_in.length; i+=2) {
				namespaces.put(namespaces_in[i], namespaces_in[i+1]);
			}
		}
		public String getNamespaceURI(String prefix) {
			String uri = (String) namespaces.get(prefix);
			if (uri != null) return uri;
			return super.getNamespaceURI(prefix);
		}
		public Function getFunction(String uri, String localName) {
			// Only calls with no namespace URI are intercepted; all others go to the default
			// binding context.
			if (uri == null && localName.equals("id")) return idFunction;
			if (uri == null && localName.equals("here")) return hereFunction;
			return super.getFunction(uri, localName);
		}

		/**
		 * Static because it needs no instance state. It searches the whole owner document, or the
		 * context node itself when that is a Document, and returns a set of zero or one element.
		 */
		private static Function idFunction = new Function() {
			public Object evaluate(Context context, List parameters) {
				String search_id = (String) parameters.get(0);
				Node here = context.getNode();
				Document doc = here.getOwnerDocument();
				if (doc == null) doc = (Document) here; 
				Element found = locateElementById(doc.getDocumentElement(), search_id);
	
				TreeSet hits = new NodeSet();
				if (found != null) hits.add(found);
				return hits;
			}
		};

		/**
		 * An instance field, because it returns this context's here node.
		 */
		private Function hereFunction = new Function() {
			public Object evaluate(Context context, List parameters) {
				TreeSet tree = new NodeSet();
				tree.add(here);
				return tree;
			}
		};

	}
}
