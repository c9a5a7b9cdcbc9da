/*
 * Supplies the XPath axes as static methods that map a context DOM node to a NodeArray of the
 * nodes on that axis, and hands them out as AxisEvaluator objects. getAxis finds the method
 * a_<name> by reflection, wraps it in an AxisEvaluatorImpl and caches it per name in a shared
 * synchronized map. Every axis array is built in document order, root-first, including the reverse
 * axes; isReverseAxis only records the axis kind. A private parent helper lets attribute nodes
 * climb to their owner element.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.util.NodeArray;
import com.prinenex.xpath.util.NodeListToNamedNodeMapAdapter;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class AxisLibrary {

    private AxisLibrary() {
        // Throwing here also blocks instances made through reflection, so the class is reached
        // only through its static members.
        throw new Error();
    }

    /**
     * In DOM an attribute has no parent node, so its owner element is used instead; this lets the
     * parent, ancestor, following and preceding axes start from an attribute.
     */
    private static Node parent(Node node) {
        if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
            return ((Attr)node).getOwnerElement();
        }

        return node.getParentNode();
    }

    /**
     * Returns the cached evaluator for an axis name, building it on first use. A name with no
     * matching a_ method gives null and is not cached, so each later lookup of that name tries
     * reflection again.
     */
    public static AxisEvaluator getAxis(String name) {
        AxisEvaluator axis = (AxisEvaluator)cache.get(name);

        if (axis == null) {
            try {
                axis = new AxisEvaluatorImpl(name);
                cache.put(name, axis);
            } catch (Exception e) {
                return null;
            }
        }

        return axis;
    }

    static class AxisEvaluatorImpl extends AxisEvaluator {
        String name;
        Method method;
        short principalNodeType;
        boolean isReverseAxis;

        /**
         * Throws NoSuchMethodException for an unknown name, which getAxis turns into null.
         * getMethod finds only public methods, so the a_ methods must stay public static.
         */
        AxisEvaluatorImpl(String name) throws NoSuchMethodException {
            this.name = name;

            // Axis "foo-bar" is implemented by the static method AxisLibrary.a_foo_bar(Node)
            this.method =
                AxisLibrary.class.getMethod("a_" + name.replace('-', '_'), Node.class);

            // Name tests on the attribute and namespace axes match attribute nodes; every other
            // axis matches elements.
            if (name.equals("attribute") || name.equals("namespace")) {
                this.principalNodeType = Node.ATTRIBUTE_NODE;
            } else {
                this.principalNodeType = Node.ELEMENT_NODE;
            }

            // Substring test: preceding, preceding-sibling, ancestor, ancestor-or-self and parent
            // count as reverse axes, and so would any new axis name containing one of these words.
            if (name.indexOf("preceding") != -1 || name.indexOf("ancestor") != -1 || name.indexOf("parent") != -1) {
                this.isReverseAxis = true;
            } else {
                this.isReverseAxis = false;
            }
        }

        public NodeArray evaluate(Node node) {
            try {
                // The axis methods are static, hence the null target. Any failure, including an
                // exception thrown inside the axis method, yields an empty array instead of
                // propagating.
                return (NodeArray) method.invoke(null, node);
            } catch (Exception e) {
                return new NodeArray();
            }
        }

        public short getPrincipalNodeType() {
            return principalNodeType;
        }

        public String toString() {
            return name;
        }

        public boolean isReverseAxis() {
            return isReverseAxis;
        }
    }

    /**
     * Shared by all threads: keys are axis names and values are AxisEvaluatorImpl instances.
     */
    static Map cache = Collections.synchronizedMap(new HashMap());

    public static NodeArray a_self(Node node) {
        NodeArray array = new NodeArray();
        array.add(node);
        return array;
    }

    public static NodeArray a_child(Node node) {
        return new NodeArray(node.getChildNodes());
    }

    /**
     * Pre-order walk: each child is added before its own descendants, so the array comes out in
     * document order. Recursion depth equals the depth of the subtree.
     */
    private static void collectDescendants(Node node, NodeArray array) {
        NodeList childNodes = node.getChildNodes();

        int childCnt = childNodes.getLength();
        for (int i = 0; i < childCnt; i++) {
            Node child = childNodes.item(i);
            array.add(child);
            collectDescendants(child, array);
        }
    }

    public static NodeArray a_descendant(Node node) {
        NodeArray array = new NodeArray();
        collectDescendants(node, array);
        return array;
    }

    /**
     * The context node comes first, ahead of its subtree.
     */
    public static NodeArray a_descendant_or_self(Node node) {
        NodeArray array = new NodeArray();
        array.add(node);
        collectDescendants(node, array);
        return array;
    }

    public static NodeArray a_parent(Node node) {
        NodeArray array = new NodeArray();
        Node parent = parent(node);

        if (parent != null) {
            array.add(parent);
        }

        return array;
    }

    /**
     * Recurses up to the root first and appends on the way back, so the root sits at index 0 and
     * the node itself last. Example: b inside a inside the document gives [document, a, b]. A null
     * node ends the recursion with an empty array.
     */
    public static NodeArray a_ancestor_or_self(Node node) {
        NodeArray array;

        if (node != null) {
            array = a_ancestor_or_self(parent(node));
            array.add(node);
        } else {
            array = new NodeArray();
        }

        return array;
    }

    /**
     * Starting from the parent leaves the node itself out; for a node without a parent the result
     * is empty.
     */
    public static NodeArray a_ancestor(Node node) {
        return a_ancestor_or_self(parent(node));
    }

    /**
     * Nearest sibling first, which is also document order.
     */
    public static NodeArray a_following_sibling(Node node) {
        NodeArray array = new NodeArray();

        while ((node = node.getNextSibling()) != null) {
            array.add(node);
        }

        return array;
    }

    /**
     * Recurses to the first sibling and appends on the way back, so the earliest sibling is at
     * index 0. Recursion depth grows with the number of preceding siblings.
     */
    public static NodeArray a_preceding_sibling(Node node) {
        Node prev = node.getPreviousSibling();
        NodeArray array;

        if (prev == null) {
            array = new NodeArray();
        } else {
            array = a_preceding_sibling(prev);
            array.add(prev);
        }

        return array;
    }

    /**
     * For the node and then each ancestor in turn, adds each later sibling followed by its
     * subtree. Ancestors and the node's own descendants are never added. Example: with root r
     * holding a (containing x) and then b, following of x gives [b].
     */
    public static NodeArray a_following(Node node) {
        NodeArray array = new NodeArray();

        while (node != null) {
            Node sib = node.getNextSibling();

            while (sib != null) {
                array.add(sib);
                collectDescendants(sib, array);
                sib = sib.getNextSibling();
            }

            node = parent(node);
        }

        return array;
    }

    /**
     * Collects the ancestors' preceding nodes first, then this node's preceding siblings, each
     * followed by its subtree, which keeps document order. Ancestors themselves are left out,
     * because at each level only siblings and their subtrees are added.
     */
    public static NodeArray a_preceding(Node node) {
        Node parent = parent(node);
        NodeArray array;

        if (parent != null) {
            array = a_preceding(parent);
        } else {
            array = new NodeArray();
        }

        NodeArray sib = a_preceding_sibling(node);

        int sibCnt = sib.getLength();
        for (int i = 0; i < sibCnt; i++) {
            Node n = sib.item(i);

            array.add(n);
            collectDescendants(n, array);
        }

        return array;
    }



    /**
     * A NamedNodeMap is not a NodeList, so it is wrapped in an adapter unless the implementation
     * object happens to be both.
     */
    public static NodeArray a_attribute(Node node) {
        NamedNodeMap attrs = node.getAttributes();
        NodeList nl;

        if (attrs instanceof NodeList) {
            nl = (NodeList) attrs;
        } else {
            nl = new NodeListToNamedNodeMapAdapter(attrs);
        }

        return new NodeArray(nl);
    }

    /**
     * Reuses the attribute array: attributes with the xmlns prefix are moved to the front in their
     * original order, and truncate cuts off the rest.
     */
    public static NodeList a_namespace(Node node) {
        NodeArray attrs = a_attribute(node);

        int namespaceCnt = 0;
        for (int i = 0; i < attrs.len; i++) {
            Node attr = attrs.nodes[i];
            String prefix = attr.getPrefix();

            if ("xmlns".equals(prefix)) {
                attrs.nodes[namespaceCnt++] = attr;
            }
        }

        attrs.truncate(namespaceCnt);

        return attrs;
    }
}
