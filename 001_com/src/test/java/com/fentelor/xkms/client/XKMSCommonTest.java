/*
 * Exercises the shared checks in XKMSCommon that a client applies to XKMS replies: matching key
 * names, including URL-style names with query fields; rejecting reply signatures that fail; and
 * comparing the TransactionID in a reply with the expected one. The reply helper builds the
 * minimal documents that the signature and transaction tests share.
 */
package com.fentelor.xkms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The checks every XKMS reply goes through: key names, reply signature, transaction id.
 */
public class XKMSCommonTest {

    @Test
    public void compareKeyNames() {
        assertTrue(XKMSCommon.compareKeyNames("alice", "alice"));
        assertFalse(XKMSCommon.compareKeyNames("alice", "bob"));
        assertFalse(XKMSCommon.compareKeyNames("alice", null));
        // URL names: same place, query fields present in both must agree
        assertTrue(XKMSCommon.compareKeyNames("http://h/key?a=1&b=2", "http://h/key?b=2&c=3"));
        // The test expects a query field named company to match one named corp_company when both
        // have the same value.
        assertTrue(XKMSCommon.compareKeyNames("http://h/key?company=x", "http://h/key?corp_company=x"));
        assertFalse(XKMSCommon.compareKeyNames("http://h/key?a=1", "http://h/key?a=2"));
        assertFalse(XKMSCommon.compareKeyNames("http://h/key?a=1", "http://g/key?a=1"));
    }

    /**
     * Builds an unsigned LocateResult whose only child is a TransactionID holding tid, for example
     * reply("2") gives a TransactionID of "2".
     */
    static Document reply(String tid) {
        Document doc = XKMSCommon.xml.createDocument();
        Element root = XKMSCommon.addXKMSElement(doc, "LocateResult");
        XKMSCommon.addXKMSElement(root, "TransactionID").appendChild(doc.createTextNode(tid));
        return doc;
    }

    @Test
    public void replyNotSignedByTheServiceIsRejected() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        KeyPair other = kpg.generateKeyPair();
        Document doc = reply("1");
        // The reply is signed with a key pair generated just now, so verifyResponseSignature has
        // to reject it, and the exception must carry the same document it was given.
        XKMSCommon.signRequest(doc, other);
        try {
            XKMSCommon.verifyResponseSignature(doc);
            fail("reply signed by another key accepted");
        } catch (XKMSSignatureVerificationException e) {
            assertEquals(doc, e.getXML());
        }
        // An unsigned reply only has to raise some XKMSException, so this catch accepts any
        // subclass.
        try {
            XKMSCommon.verifyResponseSignature(reply("1"));
            fail("unsigned reply accepted");
        } catch (XKMSException e) {
        }
    }

    @Test
    public void transactionIdMustMatch() throws Exception {
        // The reply's TransactionID is read through an xkms-prefixed path, and the call only
        // passes when that value equals "1".
        XKMSCommon.verifyTransactionID(reply("1"), "1", "/xkms:LocateResult/xkms:TransactionID");
        try {
            XKMSCommon.verifyTransactionID(reply("2"), "1", "/xkms:LocateResult/xkms:TransactionID");
            fail("other transaction id accepted");
        } catch (XKMSMalformedResponseException e) {
        }
    }
}
