/*
 * Implements the XPath 1.0 core functions behind the Function interface. The static block creates
 * one instance per entry of NAMES and keys each by its name in a shared map, where getFunction
 * looks them up. evaluate then switches on the instance's index to run that function on argument
 * values that have already been computed. Arguments are converted through Coerce; numbers come
 * back as Double, booleans as Boolean and node-sets as NodeSet.
 */
package com.prinenex.xpath;

import com.prinenex.xpath.util.Coerce;
import com.prinenex.xpath.util.NodeSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The XPath 1.0 core function library; one instance per function, told apart by its index in
 * NAMES.
 */
final class CoreFunctionLibrary implements Function {
    /**
     * The position of each name is its case number in evaluate, so inserting or reordering a name
     * shifts every later function. For example, "round" sits at index 26, which evaluate reaches
     * through its default branch.
     */
    private static final String[] NAMES = {
        "last", "position", "count", "id", "local-name", "namespace-uri", "name",
        "string", "concat", "starts-with", "contains", "substring-before", "substring-after",
        "substring", "string-length", "normalize-space", "translate",
        "boolean", "not", "true", "false", "lang",
        "number", "sum", "floor", "ceiling", "round",
    };

    private static Map functions = new HashMap();

    static {
        // This runs once, at class load, so every lookup shares the same instances.
        for (int i = 0; i < NAMES.length; i++) {
            functions.put(NAMES[i], new CoreFunctionLibrary(i));
        }
    }

    private int index;

    private CoreFunctionLibrary(int index) {
        this.index = index;
    }

    /**
     * Returns null for a name that is not a core function.
     */
    static Function getFunction(String name) {
        // HashMap.get returns null for an unknown name, which is how the not-a-core-function case
        // arises.
        return (Function) functions.get(name);
    }

    private static String string(Object o) {
        return Coerce.toString(o);
    }

    private static double number(Object o) {
        return Coerce.toNumber(o).doubleValue();
    }

    /**
     * The first argument as a string, or the string value of the context node when there is none.
     */
    private static String stringArg(Context context, List args) {
        return args.isEmpty() ? Coerce.stringValueOfNode(context.getNode()) : string(args.get(0));
    }

    /**
     * The first node of the node-set argument in document order, or the context node when there
     * is no argument; null for an empty node-set.
     */
    private static Node nodeArg(Context context, List args) {
        // A supplied argument must be a NodeList, or the cast throws ClassCastException.
        return args.isEmpty() ? context.getNode() : Coerce.getFirstNodeDocumentOrder((NodeList) args.get(0));
    }

    private static String localName(Node n) {
        switch (n.getNodeType()) {
        case Node.ELEMENT_NODE:
        case Node.ATTRIBUTE_NODE:
            // getLocalName is null for nodes built without namespace support. In that case the
            // part after the colon is used: "ds:Signature" gives "Signature". With no colon,
            // indexOf returns -1, so "Id" stays "Id".
            String name = n.getLocalName();
            if (name == null) {
                name = n.getNodeName();
                name = name.substring(name.indexOf(':') + 1);
            }
            return name;
        case Node.PROCESSING_INSTRUCTION_NODE:
            // The node name of a processing instruction is its target.
            return n.getNodeName();
        default:
            return "";
        }
    }

    /**
     * XPath rounding: halves round up, NaN and infinities stay.
     */
    private static double round(double d) {
        // For example, 2.5 gives 3 and -2.5 gives -2. NaN plus 0.5 stays NaN.
        return Math.floor(d + 0.5);
    }

    /**
     * Adds to the set the element of each whitespace-separated ID in ids.
     */
    private static void addIds(Document doc, String ids, NodeSet result) {
        StringTokenizer st = new StringTokenizer(ids, " \t\r\n");

        while (st.hasMoreTokens()) {
            // getElementById finds only elements whose ID attribute the DOM knows. An ID with no
            // match adds nothing.
            Element e = doc.getElementById(st.nextToken());
            if (e != null) {
                result.add(e);
            }
        }
    }

    /**
     * True when the xml:lang in scope at the node is lang or a sub-language of it.
     */
    private static boolean lang(Node n, String lang) {
        // The walk goes from an attribute to its owner element and otherwise to the parent. It
        // stops at the nearest xml:lang, and that attribute alone decides the result.
        for (; n != null; n = (n.getNodeType() == Node.ATTRIBUTE_NODE) ? ((Attr) n).getOwnerElement() : n.getParentNode()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && ((Element) n).hasAttribute("xml:lang")) {
                String l = ((Element) n).getAttribute("xml:lang");
                // With xml:lang "en-US" and lang "en", the length 5 exceeds 2, the character at
                // index 2 is '-', and "en" matches ignoring case, so the result is true. With
                // "english", the character at index 2 is 'g', so the result is false.
                return l.equalsIgnoreCase(lang)
                    || (l.length() > lang.length() && l.charAt(lang.length()) == '-' && l.substring(0, lang.length()).equalsIgnoreCase(lang));
            }
        }
        return false;
    }

    public Object evaluate(Context context, List args) {
        Node n;
        String s;
        int i;

        switch (index) {
        case 0: // last
            // XPath numbers are doubles, so the context size and position are boxed as Double.
            return new Double(context.getSize());
        case 1: // position
            return new Double(context.getPosition());
        case 2: // count
            return new Double(((NodeList) args.get(0)).getLength());
        case 3: { // id
            Node node = context.getNode();
            // The owner document of a Document is null, so a document context node is used as it
            // stands.
            Document doc = (node.getNodeType() == Node.DOCUMENT_NODE) ? (Document) node : node.getOwnerDocument();
            NodeSet result = new NodeSet();
            Object arg = args.get(0);

            // For a node-set, the string value of each node is split into IDs separately. Any
            // other value is converted to one string first.
            if (arg instanceof NodeList) {
                NodeList nl = (NodeList) arg;
                for (i = 0; i < nl.getLength(); i++) {
                    addIds(doc, Coerce.stringValueOfNode(nl.item(i)), result);
                }
            } else {
                addIds(doc, string(arg), result);
            }
            return result;
        }
        case 4: // local-name
            n = nodeArg(context, args);
            return (n == null) ? "" : localName(n);
        case 5: // namespace-uri
            n = nodeArg(context, args);
            s = (n == null) ? null : n.getNamespaceURI();
            // A node with no namespace, or a missing node, yields the empty string.
            return (s == null) ? "" : s;
        case 6: // name
            n = nodeArg(context, args);
            if (n == null) {
                return "";
            }
            short type = n.getNodeType();
            return (type == Node.ELEMENT_NODE || type == Node.ATTRIBUTE_NODE || type == Node.PROCESSING_INSTRUCTION_NODE)
                ? n.getNodeName() : "";
        case 7: // string
            return stringArg(context, args);
        case 8: { // concat
            StringBuffer buffer = new StringBuffer();
            for (i = 0; i < args.size(); i++) {
                buffer.append(string(args.get(i)));
            }
            return buffer.toString();
        }
        case 9: // starts-with
            // An empty second string always gives true, because every string starts with "".
            return new Boolean(string(args.get(0)).startsWith(string(args.get(1))));
        case 10: // contains
            return new Boolean(string(args.get(0)).indexOf(string(args.get(1))) != -1);
        case 11: // substring-before
            s = string(args.get(0));
            // An empty second string is found at index 0, so substring-before returns "" and
            // substring-after returns the whole string.
            i = s.indexOf(string(args.get(1)));
            return (i == -1) ? "" : s.substring(0, i);
        case 12: { // substring-after
            s = string(args.get(0));
            String t = string(args.get(1));
            i = s.indexOf(t);
            return (i == -1) ? "" : s.substring(i + t.length());
        }
        case 13: { // substring: the characters at positions p with start <= p < start + length
            s = string(args.get(0));
            double start = round(number(args.get(1)));
            // The offsets are compared as doubles, so NaN needs no special case. Any comparison
            // with NaN is false, and the result is empty. For substring("12345", 1.5, 2.6), start
            // is 2 and end is 2+3=5, so positions 2 to 4 give "234". For substring("12345", 0, 3),
            // only positions 1 and 2 pass, giving "12".
            double end = (args.size() > 2) ? start + round(number(args.get(2))) : Double.POSITIVE_INFINITY;
            StringBuffer buffer = new StringBuffer();
            for (i = 1; i <= s.length(); i++) {
                if (i >= start && i < end) {
                    buffer.append(s.charAt(i - 1));
                }
            }
            return buffer.toString();
        }
        case 14: // string-length
            // String.length counts UTF-16 chars, so a supplementary character counts as 2.
            return new Double(stringArg(context, args).length());
        case 15: { // normalize-space
            // The tokenizer drops leading and trailing whitespace, and the loop joins the tokens
            // with single spaces. For example, " a  b " becomes "a b".
            StringTokenizer st = new StringTokenizer(stringArg(context, args), " \t\r\n");
            StringBuffer buffer = new StringBuffer();
            while (st.hasMoreTokens()) {
                buffer.append(st.nextToken());
                if (st.hasMoreTokens()) {
                    buffer.append(' ');
                }
            }
            return buffer.toString();
        }
        case 16: { // translate: characters of from become those at the same place in to, or go
            s = string(args.get(0));
            String from = string(args.get(1));
            String to = string(args.get(2));
            StringBuffer buffer = new StringBuffer();
            for (i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // indexOf takes the first occurrence, so a repeated character in from uses its
                // first mapping. In translate("--aaa--", "abc-", "ABC"), '-' sits at index 3, past
                // the end of to, so it is dropped, and the result is "AAA".
                int j = from.indexOf(c);
                if (j == -1) {
                    buffer.append(c);
                } else if (j < to.length()) {
                    buffer.append(to.charAt(j));
                }
            }
            return buffer.toString();
        }
        case 17: // boolean
            return Coerce.toBoolean(args.get(0));
        case 18: // not
            // Coerce.toBoolean returns a Boolean, which is unwrapped here to negate it.
            return new Boolean(!Coerce.toBoolean(args.get(0)).booleanValue());
        case 19: // true
            return Boolean.TRUE;
        case 20: // false
            return Boolean.FALSE;
        case 21: // lang
            return new Boolean(lang(context.getNode(), string(args.get(0))));
        case 22: // number
            // With no argument, the string value of the context node is converted to a number.
            return new Double(args.isEmpty() ? number(Coerce.stringValueOfNode(context.getNode())) : number(args.get(0)));
        case 23: { // sum
            NodeList nl = (NodeList) args.get(0);
            double sum = 0;
            for (i = 0; i < nl.getLength(); i++) {
                // Each node's string value is converted on its own. One NaN makes the whole sum
                // NaN.
                sum += number(Coerce.stringValueOfNode(nl.item(i)));
            }
            return new Double(sum);
        }
        case 24: // floor
            return new Double(Math.floor(number(args.get(0))));
        case 25: // ceiling
            return new Double(Math.ceil(number(args.get(0))));
        // The default branch covers index 26, round, as well as any index not listed above.
        default: // round
            return new Double(round(number(args.get(0))));
        }
    }
}
