/*
 * Signs an XML document with a private key taken from a KeyInfo, and can replace the signature's
 * own KeyInfo with a supplied public one. The datalet entry point fills empty input slots from the
 * context and hands the array to the static produceDocument. That method resolves the keys from
 * input 2 and builds a Signer. It applies the Location and Reference options from input 3, signs,
 * then finds the new signature element through the same location XPath so it can swap in the
 * public KeyInfo. main feeds files into the same static method.
 */
package com.fentelor.xmlsig.node;

import com.prinenex.datalet.DataletContext;
import com.prinenex.datalet.JavaNode;
import com.prinenex.resource.ResourceFactory;
import com.prinenex.xmlengine.CannotProcessException;
import com.prinenex.xmlengine.MissingInputsException;
import com.fentelor.digsig.keys.X509Data;
import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.resource.XMLResource;
import com.fentelor.xmlsig.Signer;
import com.fentelor.xpath.XPath;

import java.io.FileInputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Enumeration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SignerNode implements JavaNode {
    public static final String NODE_NAME = "SignerNode";

    /**
     * This is the default location, the document element; it applies when no Location option is
     * given.
     */
    private static final String SIGNATURE_PATH = "/*";
    private static final String PRIVATE_KEY_INFO_PATH =
        "//Private/*[local-name()='KeyInfo']";
    private static final String KEY_INFO_PATH = "//*[local-name()='KeyInfo']";
    private static final String PUBLIC_KEY_INFO_PATH =
        "//Public/*[local-name()='KeyInfo']";
    private static final String MISSING_INPUT_MESSAGE=
        "All 3 Inputs are required for Signer";
    private static final String VERIFY_FAILED_MESSAGE =
        "Verification Failed";

    public String getName() {return NODE_NAME; }
    public void init(){}
    public void shutdown(){}
    public Document produceDocument(DataletContext ctx)
        throws CannotProcessException, MissingInputsException {
        // Slot 0 is never read; slots from 1 onward that the context did not supply up front are
        // fetched one by one.
        Document[] inDocs = ctx.getInputs();
        for (int i=1; i<inDocs.length; i++)
            if (inDocs[i] == null)
                inDocs[i] = ctx.getInput(i);
       return produceDocument(inDocs);
    }

    /**
     * This is the core function to produce the produceDocument
     * component of the SignerNode JavaNode.
     * The inputs start at index 1:
     *  - XML to be signed
     *  - Keys: a KeyInfo with the private key, or an element with a
     *    PrivateKey child and an optional PublicKey child, each holding a KeyInfo
     *
     * The Optional third input is an XML document with the options.
     * The optional Signature Location (an opitonal XPath expression)
     * may appear as:
     *  <pre>
     *  &lt;Options&gt;
     *    &lt;Reference  ... /&gt;
     *    &lt;Location&gt;xpath-expr&lt;/Location&gt;
     *  &lt;/Options&gt;
     *  </pre>
     */
    public static Document produceDocument(Document[] nodes)
        throws CannotProcessException {

        // Index 0 is unused, so the message (slot 1) and the keys (slot 2) need at least three
        // slots, while the options in slot 3 may be absent.
        if (nodes.length<3)
            throw new IllegalArgumentException(MISSING_INPUT_MESSAGE);
            Document soapMessage= nodes[1];
            Document keysDoc   = nodes[2];
            Document locDoc    = (nodes.length<4) ? null : nodes[3];

            boolean insertBefore = false;
            try {
                Element keysElemDoc = keysDoc.getDocumentElement();
                Element privKey;
                Element pubKey = null;

                // Elements are matched by local name, so any prefix works. A bare KeyInfo serves
                // only as the private key and gives no public key. Otherwise PrivateKey and
                // PublicKey children each wrap a KeyInfo.
                if ("KeyInfo".equals(NodeUtils.getLocalName(keysElemDoc))) {
                    privKey = keysElemDoc;
                } else {
                    privKey = NodeUtils.matchChildElement(keysElemDoc, "PrivateKey");
                    if (privKey==null)
                        throw new CannotProcessException("Input 3 must contain a PrivateKey elment");
                    privKey = NodeUtils.matchChildElement(privKey, "KeyInfo");
                    Element _pubKey = NodeUtils.matchChildElement(keysElemDoc, "PublicKey");
                    if (_pubKey!=null)
                        pubKey = NodeUtils.matchChildElement(_pubKey, "KeyInfo");
                }
                Signer signer;
                PrivateKey priv = (new XKeyInfo(privKey)).getAsPrivateKey();
                // With no public KeyInfo, the signer gets the private key alone. With one, the
                // first X509Data's certificate is used in preference to a bare public key value.
                if (pubKey==null)
                    signer = new Signer(soapMessage, priv);
                else {
                    XKeyInfo pubInfo = new XKeyInfo(pubKey);
                    Enumeration x509s = pubInfo.enumX509Data();
                    if (x509s.hasMoreElements()) {
                        X509Data x509 = (X509Data) x509s.nextElement();
                        signer = new Signer(soapMessage,
                                            priv, x509.getCertificate());
                    } else {
                        PublicKey pub = pubInfo.getAsPublicKey();
                        signer = new Signer(soapMessage, priv, pub);
                    }
                }

                // Each Location element overwrites loc and insertBefore, so the last one wins.
                // insertBefore is set only when the attribute is exactly "true".
                XPath loc = new XPath(SIGNATURE_PATH);
                if (locDoc!=null) {
                    for(Node child = locDoc.getDocumentElement().getFirstChild();
                        child!=null; child = child.getNextSibling()) {
                        if (child.getNodeType()==Node.ELEMENT_NODE) {
                            String tag = NodeUtils.getLocalName(child);
                            if ("Location".equals(tag)) {
                                Element locElem = (Element) child;
                                insertBefore = "true".equals(locElem.getAttribute("insertBefore"));
                                loc = NodeUtils.newXpath(locElem);
                            } else if ("Reference".equals(tag)) {
                                // A Reference's text becomes an XPath carrying every namespace
                                // declared on it and its ancestors, and references are added in
                                // document order.
                                signer.addReference(NodeUtils.newXpath(child));
                            }
                        }
                    }
                }

                Document signedMessage = signer.sign(loc, insertBefore);
                // The location XPath is evaluated again on the signed document to find the node
                // the signature was placed against. A document-node result is mapped to its root
                // element.
                Node locNode = NodeUtils.evalXPath(loc, signedMessage.getDocumentElement());
                if (locNode.getNodeType()==Node.DOCUMENT_NODE)
                    locNode = ((Document) locNode).getDocumentElement();
                // The signature element is taken to be the sibling just before the location node
                // when inserting before, and the location node's last child otherwise.
                Element locElem = (insertBefore) ?
                    (Element)locNode.getPreviousSibling() :
                    (Element)locNode.getLastChild();
                // The signature's own KeyInfo child is removed, and a deep copy of the supplied
                // public KeyInfo is appended in its place as the last child.
                if (pubKey != null) {
                    locElem.removeChild(NodeUtils.matchChildElement(locElem, "KeyInfo"));
                    locElem.appendChild(signedMessage.importNode(pubKey, true));
                }

                return signedMessage;
            } catch (RuntimeException err) {throw err;
            } catch (Exception err) {
                // Runtime exceptions pass through unchanged, and only checked ones are wrapped.
                throw new CannotProcessException(err);
            }
    }

    /** Sign the XML files named on the command line and print the result */

    public static void main(String[] args) {
        try {
            XMLResource xmlr = ResourceFactory.getXMLResource();

            // The first argument fills slot 1 and each later one the next slot, so slot 0 stays
            // null as produceDocument expects.
            Document[] inDocs = new Document[args.length+1];
            for(int i=0; i<args.length; i++) {
                FileInputStream fis = new FileInputStream(args[i]);
                inDocs[i+1] = xmlr.parseXML(fis);
            }
            Document outDoc = produceDocument(inDocs);
            xmlr.publish(outDoc, System.out, 1);
        } catch (Throwable th) {
           th.printStackTrace(System.err);
        }
    }
}
