/*
 * Orders DOM attributes for canonical output. Namespace declarations come before ordinary
 * attributes; among declarations the default xmlns comes first and prefixed ones follow by local
 * name. Ordinary attributes with no namespace come first by local name, and the rest follow by
 * namespace URI and then local name. For example, xmlns, xmlns:a, xmlns:b, c, then x:d in
 * namespace urn:q sort in that order.
 */
package com.prinenex.canonical;

import java.util.Comparator;

import org.w3c.dom.Attr;

/**
 * Raw Comparator: every element compared must be an Attr, or the casts in compare throw
 * ClassCastException.
 */
class AttrCompare2 implements Comparator {

    public int compare(Object obj1, Object obj2) {
        Attr attr1 = (Attr) obj1;
        Attr attr2 = (Attr) obj2;

        boolean form1NSAttr = this.isNamespacePrefix(attr1);
        boolean form2NSAttr = this.isNamespacePrefix(attr2);

        if (form1NSAttr && form2NSAttr) {
            // both are namespace attributes
            boolean form1isXmlns = attr1.getLocalName().equals("xmlns");
            boolean form2isXmlns = attr2.getLocalName().equals("xmlns");

            if (form1isXmlns && form2isXmlns) {
                return this.doAttrCompare(attr1, attr2);
            } else if (!form1isXmlns && !form2isXmlns) {
                // For prefixed declarations the local name is the declared prefix, so xmlns:a
                // sorts before xmlns:b.
                return attr1.getLocalName().compareTo(attr2.getLocalName());
            } else if (form1isXmlns) {
                return -1;
            } else if (form2isXmlns) {
                return 1;
            } else {
                System.out.println("we shouldn't be here!!");
                return 0;
            }
        } else if (!form1NSAttr && !form2NSAttr) {
            // both are normal attributes
            return this.doAttrCompare(attr1, attr2);
        } else if (!form1NSAttr) {
            // A mixed pair puts the namespace declaration first, so a plain attribute compared
            // with a declaration returns 1.
            return 1;
        } else if (!form2NSAttr) {
            return -1;
        } else {
            System.out.println("we shouldn't be here either!!");
            return 0;
        }
    }

    /**
     * Ordering for ordinary attributes: a null namespace URI ranks before any non-null one, and a
     * pair of non-null URIs compare as strings first.
     */
    private int doAttrCompare(Attr attr1, Attr attr2) {
        String attr1_nsuri = attr1.getNamespaceURI();
        String attr2_nsuri = attr2.getNamespaceURI();

        boolean isAttr1nsNull = this.hasEmptyNamespace(attr1);
        boolean isAttr2nsNull = this.hasEmptyNamespace(attr2);

        if (isAttr1nsNull && isAttr2nsNull) {
            String a1 = attr1.getLocalName();
            String a2 = attr2.getLocalName();
            // Null local names rank before non-null ones, so attributes without a local name sort
            // to the front of the no-namespace group.
            if (a1==null && a2==null) return 0;
            if (a1==null) return -1;
            if (a2==null) return 1;
            return attr1.getLocalName().compareTo(attr2.getLocalName());
        } else if (!isAttr1nsNull && !isAttr2nsNull) {
            // Attributes sharing a namespace URI are ordered by local name.
            int c = attr1_nsuri.compareTo(attr2_nsuri);
            return c != 0 ? c : attr1.getLocalName().compareTo(attr2.getLocalName());
        } else if (isAttr1nsNull) {
            return -1;
        } else if (isAttr2nsNull) {
            return 1;
        } else {
            System.out.println("we shouldn't be here!!");
            return 0;
        }
    }

    /**
     * True for the default declaration (local name xmlns) and for any attribute whose prefix
     * starts with xmlns. A null prefix with another local name is an ordinary attribute.
     */
    static boolean isNamespacePrefix(Attr a) {
        if ("xmlns".equals(a.getLocalName())) {
            return true;
        } else {
            String prefix = a.getPrefix();
            if (prefix == null) {
                return false;
            } else if (prefix.startsWith("xmlns")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only null counts as empty here; an empty-string URI is treated as a real namespace and
     * compared as a string.
     */
    private boolean hasEmptyNamespace(Attr attr) {
        return attr.getNamespaceURI() == null;
    }
}
