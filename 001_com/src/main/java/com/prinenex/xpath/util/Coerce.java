/*
 * Converts values between the XPath-style types used here: booleans, numbers, strings, and DOM
 * nodes held in a NodeSet or NodeList. Two shared formatters are built once with '.' and '-' set
 * explicitly. They drive both number printing in toString and string parsing in toNumber. A
 * node-set value becomes a string through stringValueOfNode on its first node. The path helpers
 * let getFirstNodeDocumentOrder find the earliest node of an unsorted NodeList.
 */
package com.prinenex.xpath.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Coerce {
  private static DecimalFormat dfInteger;
  private static DecimalFormat dfReal;


  static {
    DecimalFormatSymbols dfs = new DecimalFormatSymbols();
    dfs.setDecimalSeparator('.');
    dfs.setMinusSign('-');
    dfs.setZeroDigit('0');

    // Integral values print without a fraction, e.g. 3.0 gives "3" and -7.0 gives "-7".
    dfInteger = new DecimalFormat("0;-0", dfs);
    dfReal = new DecimalFormat("0.0;-0.0", dfs);
    // As many fraction digits as it takes to tell the double apart, so 0.125 gives "0.125".
    dfReal.setMaximumFractionDigits(340);
  }

  private Coerce() { }

  /**
   * Null, NaN, zero of either sign, an empty NodeSet and an empty string give false; any other
   * object, a NodeList included, gives true.
   */
  public static Boolean toBoolean(Object obj) {
    if (obj == null) {
      return Boolean.FALSE;
    } else if (obj instanceof Boolean) {
      return (Boolean) obj;
    } else if (obj instanceof Number) {
      double d = ((Number) obj).doubleValue();
      return new Boolean(!Double.isNaN(d) && d != 0.0);
    } else if (obj instanceof NodeSet) {
      return new Boolean(((NodeSet) obj).size() > 0);
    } else if (obj instanceof String) {
      return new Boolean(((String) obj).length() > 0);
    } else {
      return Boolean.TRUE;
    }
  }

  /**
   * Builds 1-based sibling positions from the root down to n: the recursion climbs to the top,
   * sizes the array to the depth there, and each frame fills its slot on the way back. The second
   * child of a document's only child gives [1, 1, 2].
   */
  private static int[] getNodePath(Node n, int level) {
    Node parent = n.getParentNode();
    int[] path = (parent == null) ? new int[level] : getNodePath(parent, level + 1);

    int index = 0;
    while (n != null) {
      index++;
      n = n.getPreviousSibling();
    }
    path[path.length - level] = index;
    return path;
  }

  public static int[] getNodePath(Node n) {
    return getNodePath(n, 1);
  }

  /**
   * Compares the two arrays lexicographically; a prefix (the ancestor) sorts first, e.g. [1,2]
   * before [1,2,1].
   */
  private static int compareNodePaths(int path1[], int path2[]) {
    for (int i = 0; i < path1.length && i < path2.length; i++) {
      if (path1[i] < path2[i]) {
        return -1;
      } else if (path1[i] > path2[i]) {
        return 1;
      }
    }
    if (path1.length < path2.length) {
      return -1;
    } else if (path1.length > path2.length) {
      return 1;
    } else {
      return 0;
    }
  }

  /**
   * Only a strictly smaller path replaces the current pick, so for equal paths the earlier entry
   * wins.
   */
  public static Node getFirstNodeDocumentOrder(NodeList nl) {
    int len = nl.getLength();
    if (len == 0) {
      return null;
    } else if (len == 1) {
      return nl.item(0);
    }

    Node result = nl.item(0);
    int[] resultPath = getNodePath(result);
    for (int i = 1; i < len; i++) {
      Node n = nl.item(i);
      int[] nPath = getNodePath(n);
      if (compareNodePaths(resultPath, nPath) > 0) {
        result = n;
        resultPath = nPath;
      }
    }
    return result;
  }

  /**
   * Only text and CDATA values are appended; other node types contribute only through their
   * children.
   */
  private static void collectText(Node n, StringBuffer buffer) {
    switch (n.getNodeType()) {
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
        buffer.append(n.getNodeValue());
        break;
      default:
        Node child = n.getFirstChild();
        while (child != null) {
          collectText(child, buffer);
          child = child.getNextSibling();
        }
    }
  }

  public static String stringValueOfNode(Node n) {
    if (n == null) {
      return "";
    }

    switch (n.getNodeType()) {
      case Node.ELEMENT_NODE:
      case Node.DOCUMENT_NODE:
      case Node.DOCUMENT_FRAGMENT_NODE: {
        StringBuffer buffer = new StringBuffer();
        collectText(n, buffer);
        return buffer.toString();
      }
      default:
        return n.getNodeValue();
    }
  }

  public static String toString(Object obj) {
    if (obj == null) {
      return "";
    } else if (obj instanceof String) {
      return (String) obj;
    } else if (obj instanceof Number) {
      double d = ((Number) obj).doubleValue();
      if (Double.isNaN(d)) {
        return "NaN";
      } else if (d == 0.0) {
        return "0";
      } else if (d == Double.POSITIVE_INFINITY) {
        return "Infinity";
      } else if (d == Double.NEGATIVE_INFINITY) {
        return "-Infinity";
      }

      // Equality with Math.rint picks integral values; 2.5 fails it and dfReal prints "2.5".
      NumberFormat df = (d == Math.rint(d)) ? dfInteger : dfReal;
      return df.format(d);
    } else if (obj instanceof Boolean) {
      return ((Boolean) obj).booleanValue() ? "true" : "false";
    } else if (obj instanceof NodeSet) {
      NodeSet ns = (NodeSet) obj;
      // A NodeSet iterates in document order, so this is its earliest node; a plain NodeList uses
      // its first listed entry.
      return (ns.size() > 0) ? stringValueOfNode((Node)ns.iterator().next()) : "";
    } else if (obj instanceof NodeList) {
      NodeList nodeList = (NodeList) obj;
      return (nodeList.getLength() > 0) ? stringValueOfNode(nodeList.item(0)) : "";
    }
    return obj.toString();
  }

  public static Number toNumber(Object obj) {
    if (obj instanceof Number) {
      return (Number) obj;
    } else if (obj instanceof Boolean) {
      return ((Boolean) obj).booleanValue() ? new Double(1) : new Double(0);
    } else if (obj instanceof String) {
      // Surrounding whitespace is allowed; any other text around the number gives NaN.
      String s = ((String) obj).trim();
      ParsePosition pos = new ParsePosition(0);
      // The parse must consume the whole trimmed text: "12abc" stops at index 2 of 5 and yields
      // NaN, as does an empty string.
      Number n = dfReal.parse(s, pos);
      return (n == null || pos.getIndex() != s.length()) ? new Double(Double.NaN) : n;
    } else {
      // Null and other values go through toString first, so null becomes the empty string and then
      // NaN.
      return toNumber(toString(obj));
    }
  }
}
