/*
 * Holds an XPath expression string and a prefix-to-URL namespace map, which can be filled from
 * alternating arrays, single pairs or a caller's map, and read back either way.
 */
package com.fentelor.xpath;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class XPath {
    private String exprString;
    private Map map = new HashMap();

    public XPath(String xpath) {
        setXPath(xpath);
    }

    public XPath(String xpath, String[] namespaces) {
        setXPath(xpath);

        addNamespace(namespaces);
    }

    public XPath(String xpath, Map map) {
        setXPath(xpath);

        // Keeps the caller's map object itself, so later additions here change that map.
        this.map = map;
    }

    // namespaces holds alternating prefix and url entries
    private void addNamespace(String[] namespaces) {
        // Requires an even-length array; an odd length makes namespaces[i + 1] throw.
        for (int i = 0; i < namespaces.length; i += 2) {
            addNamespace(namespaces[i], namespaces[i + 1]);
        }
    }

    public void setXPath(String xpath) {
        this.exprString = xpath;
    }

    public void setIdXPath(String id) {
        // For id "a1" this gives id('a1').
        this.exprString = "id('" + id + "')";
    }

    public String getXPath() {
        return exprString;
    }

    public void addNamespace(String prefix, String url) {
        // A repeated prefix replaces its earlier URL.
        map.put(prefix, url);
    }

    // Returns the namespaces flattened as alternating prefix and url entries
    public String[] getNamespaces() {
        Iterator it = map.entrySet().iterator();

        // Pair order follows the map's iteration order, which a HashMap does not fix.
        String[] list = new String[map.size() * 2];

        int i = 0;
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry)it.next();
            String key = (String)e.getKey();
            String value = (String)e.getValue();

            list[i] = key;
            list[i+1] = value;

            i += 2;
        }

        return list;
    }

    public Map getNamespaceMap() {
        return map;
    }

}
