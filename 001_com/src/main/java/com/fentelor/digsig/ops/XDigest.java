package com.fentelor.digsig.ops;

import java.security.NoSuchAlgorithmException;

public abstract class XDigest extends XAlgorithm {
// register the built-in implementations 
    static {
        final String [] digest_algorithms = new String [] {
		        "com.fentelor.digsig.ops.XSHA1Digest",
                "com.fentelor.digsig.ops.XMD5Digest"
        };
        for (int i=0;i<digest_algorithms.length;i++) {
            try {
				addXAlgorithm((XDigest)java.lang.Class.forName(digest_algorithms[i]).newInstance());
            } catch (Exception e) {
                e.printStackTrace(); // bad internal r/t library setup
            }
        }
    }


    /** return a digest for the passed byte sequence.
     *
     *    
     * @param bytes the byte sequence to digest.
     */
    public abstract byte[] getDigest(byte[] bytes);

    /** Get a named digest implementation from the installed set of algorithms.
	 *
     *
     * @param  alg_name name (uniquie namespace URI) of the matching implementation  
     */
    public static final XDigest getXDigest(String alg_name) 
    throws NoSuchAlgorithmException {

		XAlgorithm alg = getXAlgorithm(alg_name);
        if (alg == null) {
            throw new NoSuchAlgorithmException(alg_name);
        }
        else if (alg instanceof XDigest) {
			return (XDigest) alg;
        }
        else {
            throw new NoSuchAlgorithmException(alg_name+" is not of type XDigest");
        }
    }
}
