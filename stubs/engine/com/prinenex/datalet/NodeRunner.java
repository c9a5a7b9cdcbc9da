package com.prinenex.datalet;

import com.prinenex.resource.ResourceFactory;
import com.prinenex.resource.XMLResource;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Stand-in for the XML pipeline engine (not part of this project): does the
 * host's part for one node.
 * <pre>NodeRunner node-class [input.xml ...] [name=value ...]</pre>
 * Input files become inputs 1, 2, ...; name=value arguments become
 * parameters. The node is loaded, init, produceDocument, shutdown are called
 * and the result is printed.
 */
public class NodeRunner {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: NodeRunner node-class [input.xml ...] [name=value ...]");
            System.exit(2);
        }
        XMLResource xmlr = ResourceFactory.getXMLResource();
        List<Document> inputs = new ArrayList<Document>();
        inputs.add(null);
        Map<String, DataletParameter> params = new HashMap<String, DataletParameter>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (args[i].matches("\\w+=.*"))
                params.put(args[i].substring(0, eq), new DataletParameter(args[i].substring(eq + 1)));
            else
                inputs.add(xmlr.parseXML(new FileInputStream(args[i])));
        }
        JavaNode node = (JavaNode) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        node.init();
        try {
            Document out = node.produceDocument(new DataletContext(
                inputs.toArray(new Document[inputs.size()]), params));
            xmlr.publish(out, System.out, 1);
        } catch (Exception e) {
            System.err.println(node.getName() + " failed: " + e);
            System.exit(1);
        } finally {
            node.shutdown();
        }
    }
}
