package com.fentelor.digsig.keys;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.StringTokenizer;

public class SigningClient {

    /**
     * The SigningClient class provides a client interface to the BBN signing
     * server.
     * <p/>
     * A socket is opened to a specific machine and port, and signature
     * requests are transmitted.
     */

// SIGN PROVISIONING DEFINES

    /* REQUEST IDENTIFIERS */
    /**
     * BBN_ENCRBLOCK_REQ - REQUEST CODE FOR BBN_ENCRBLOCK_REQ.
     */
    public final static int BBN_ENCRBLOCK_REQ = 1;
    /**
     * BBN_SIGNCERT_REQ - REQUEST CODE FOR BBN_SIGNCERT_REQ.
     */
    public final static int BBN_SIGNCERT_REQ = 2;
    /**
     * BBN_SIGNCRL_REQ - REQUEST CODE FOR BBN_SIGNCRL_REQ.
     */
    public final static int BBN_SIGNCRL_REQ = 3;
    /**
     * BBN_GETNAME_REQ - REQUEST CODE FOR BBN_GETNAME_REQ.
     */
    public final static int BBN_GETNAME_REQ = 11;
    /**
     * BBN_GETCAKEY_REQ - REQUEST CODE FOR BBN_GETCAKEY_REQ.
     */
    public final static int BBN_GETCAKEY_REQ = 12;
    /**
     * BBN_TRACE_REQ - REQUEST CODE FOR BBN_TRACE_REQ.
     */
    public final static int BBN_TRACE_REQ = 101;

    /* RESPONSE IDENTIFIERS */
    /**
     * BBN_ENCRBLOCK_RSP - RESPONSE CODE FOR BBN_ENCRBLOCK_RSP.
     */
    public final static int BBN_ENCRBLOCK_RSP = 1;
    /**
     * BBN_SIGNCERT_RSP - RESPONSE CODE FOR BBN_SIGNCERT_RSP.
     */
    public final static int BBN_SIGNCERT_RSP = 2;
    /**
     * BBN_SIGNCRL_RSP - RESPONSE CODE FOR BBN_SIGNCRL_RSP.
     */
    public final static int BBN_SIGNCRL_RSP = 3;
    /**
     * BBN_GETNAME_RSP - RESPONSE CODE FOR BBN_GETNAME_RSP.
     */
    public final static int BBN_GETNAME_RSP = 11;
    /**
     * BBN_GETCAKEY_RSP - RESPONSE CODE FOR BBN_GETCAKEY_RSP.
     */
    public final static int BBN_GETCAKEY_RSP = 12;
    /**
     * BBN_TRACE_RSP - RESPONSE CODE FOR BBN_TRACE_RSP.
     */
    public final static int BBN_TRACE_RSP = 101;
    /**
     * BBN_TRACE_MSG - Trace Request code.
     */
    public final static int BBN_TRACE_MSG = 1001;

    /* ERROR CODES */
    /**
     * The Signing request was successful.
     */
    public final static int OKSUCCESS = 0;
    /* END ERROR CODES */

    /**
     * The length of the Request Header.
     */
    public final static int REQ_HEADER_LENGTH = 8;
    /**
     * The length of the Encrypt request.
     */
    public final static int REQ_ENCRYPT_LENGTH = 16;
    /**
     * The length of the method getNameReq.
     */
    public final static int REQ_GETNAME_LENGTH = 12;

    /**
     * Deliminators used by the encrypt method to select the hw and Key offsets.
     */
    static final String urlDelims =
            "/=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    // SIGN PROVISIONING DEFINES

    /**
     * <br>Return Codes:</br>
     * <br>byte[]: The encrypted message from the Signing Server.</br>
     * <br><i>throws</i> IOException: from the Signing server request.</br>
     */
    public static byte[] encryptReq(String url, byte[] digest)
            throws IOException, MalformedURLException {

        // local vars
        int boxIndex, keyIndex;
        byte[] asn1_digest, buff;
        // socket vars
        String host;
        int port;
        Socket sock;

        // get the box and key index from the URL
        URL Url = new URL(url);
        host = Url.getHost();
        port = Url.getPort();
        String path = Url.getFile();
        StringTokenizer st = new StringTokenizer(path, urlDelims);
        boxIndex = Integer.parseInt(st.nextToken());
        keyIndex = Integer.parseInt(st.nextToken());

        // add asn1 encoding prefix to digest
        // asn1 prefix for sha1
        byte[] prefix = new byte[]{(byte) 0x30, (byte) 0x21, (byte) 0x30,
                (byte) 0x09, (byte) 0x06, (byte) 0x05,
                (byte) 0x2B, (byte) 0x0E, (byte) 0x03,
                (byte) 0x02, (byte) 0x1A, (byte) 0x05,
                (byte) 0x00, (byte) 0x04, (byte) 0x14};

        asn1_digest = new byte[prefix.length + digest.length];
        System.arraycopy(prefix, 0, asn1_digest, 0, prefix.length);
        System.arraycopy(digest, 0, asn1_digest, prefix.length, digest.length);

        sock = new Socket(host, port);
        try {
            buff = encryptReq(sock, boxIndex, keyIndex, asn1_digest);
        } finally {
            sock.close();
        }

        return (buff);
    }

    /* BBN Proprietary socket methods */

    /**
     * Sends an encrypted request using an open socket.
     * <br>Return Codes:</br>
     * <br>byte[]: The encrypted message from the Signing Server.</br>
     * <br><i>throws</i> IOException: from the Signing server request.</br>
     */
    public static byte[] encryptReq(Socket socket, int boxIndex, int keyIndex,
                                    byte[] digest) throws IOException {
        byte[] buff;
        int ret;
        int length;
        int code;
        int reserved = 0; // not used

        // Setup DataStreams to and from the socket.
        DataOutputStream dest =
                new DataOutputStream(socket.getOutputStream());

        dest.writeInt(REQ_ENCRYPT_LENGTH + digest.length);
        dest.writeShort(BBN_ENCRBLOCK_REQ);
        dest.writeShort(boxIndex);
        dest.writeShort(keyIndex);
        dest.writeShort(reserved);
        dest.writeInt(reserved);
        dest.writeInt(digest.length);
        dest.write(digest);
        dest.flush();

        // Get response
        DataInputStream src = new DataInputStream(socket.getInputStream());
        length = src.readInt();
        code = src.readShort() & 0xFFFF;
        ret = src.readInt();
        reserved = (int) src.readShort() & 0xFFFF; // reserved value

        if (ret != OKSUCCESS) {
            throw new IOException("Got error code " + ret + " from server");
        }

        length = src.readInt();
        buff = null;
        reserved = src.readByte();    // reserved

        if (length > 0) {
            buff = readBytes(src, length - 1);
        }

        return (buff);
    }

    /**
     * Reads exactly count bytes, growing the buffer only as data arrives.
     */
    private static byte[] readBytes(DataInputStream in, int count)
            throws IOException {
        byte[] chunk = new byte[8192];
        ByteArrayOutputStream out =
                new ByteArrayOutputStream(Math.min(count, chunk.length));
        int remaining = count;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /* BBN Proprietary socket methods */

    /**
     * Send a getIndexByName request.
     * <br>Return Codes:</br>
     * <br>int: The index values of the keys.</br>
     * <br><i>throws</i> IOException: from the Signing server request.</br>
     */
    public static int getIndexesByName(Socket socket, byte[] name)
            throws IOException {

        int ret;
        int length;
        int code;
        int reserved = 0; // not used

        // Setup DataStreams to and from the socket.
        DataOutputStream dest =
                new DataOutputStream(socket.getOutputStream());
        // write header data into buffer
        dest.writeInt(REQ_GETNAME_LENGTH + name.length);
        dest.writeShort(BBN_GETNAME_REQ);
        dest.writeShort(reserved);
        dest.writeShort(reserved);
        dest.writeShort(reserved);
        dest.writeInt(name.length);
        dest.write(name);
        dest.flush();

        // Get response
        DataInputStream src = new DataInputStream(socket.getInputStream());
        length = src.readInt();
        code = src.readShort() & 0xFFFF;
        ret = src.readInt();
        reserved = (int) src.readShort() & 0xFFFF; // reserved value

        if (ret != OKSUCCESS) {
            throw new IOException(
                    "Got error code from signing server " + ret + " from server");
        }

        length = (src.readShort() << 16) | (src.readShort() & 0xFFFF);

        return (length);
    }

    public static void main(String[] argv) {
        System.out.println("");
        System.out.println("running SigningClient.main() ...");

        int boxIndex, keyIndex;
        byte[] data;
        byte[] buff;
        String host;
        int port;
        Socket sock;

        String method = null;

        sock = null;

        try {
            method = argv[0];
            host = argv[1];
            port = Integer.parseInt(argv[2]);
            System.out.println("open Connection: " + host + ":" + port);
            sock = new Socket(host, port);

            if (method.equals("encrypt")) {
                boxIndex = Integer.parseInt(argv[3]);
                keyIndex = Integer.parseInt(argv[4]);
                data = new byte[32];
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) ((i + 1) & 0xFF);
                }

                System.out.print("digest: ");
                System.out.println(new BigInteger(data).toString(16));

                buff = encryptReq(sock, boxIndex, keyIndex, data);

                System.out.print("encrypted: ");
                System.out.println(new BigInteger(1, buff).toString(16));
            } else if (method.equals("get")) {
                String keyId = argv[3];
                byte[] keyName = (new BigInteger(keyId, 16)).toByteArray();
                System.out.println("keyName: " + keyId);
                System.out.println(
                        "keyBytes: (" + keyName.length + ") " + new String(keyName));

                int index = getIndexesByName(sock, keyName);

                System.out
                        .println("indexes: " + index + " Box index: " + (index >> 16)
                                + " Key index: " + (index & 0xFFFF));
            }

            sock.close();
            sock = null;
        } catch (Throwable ex) {
            ex.printStackTrace(System.out);
            try {
                if (sock != null) {
                    sock.close();
                }
            } catch (IOException ioex) {
                ioex.printStackTrace(System.out);
            }
        }

        System.out.println("done.");
    }
}
