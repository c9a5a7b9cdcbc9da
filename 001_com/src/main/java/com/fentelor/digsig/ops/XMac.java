package com.fentelor.digsig.ops;

import java.security.NoSuchAlgorithmException;

public abstract class XMac extends XAlgorithm {
// register the built-in implementations 
    static {
        final String [] mac_algorithms = new String [] {
		    "com.fentelor.digsig.ops.XHMAC_SHA1",
        };
        for (int i=0;i<mac_algorithms.length;i++) {
            try {
				addXAlgorithm((XMac)java.lang.Class.forName(mac_algorithms[i]).newInstance());
            } catch (Exception e) {
                e.printStackTrace(); // bad internal r/t library setup
			}
		}
	}


    /** return a MAC for the passed byte sequence.
     *
     *    
     * @param bytes the byte sequence to authenticate.
     * @param secret the key for the MAC.
     */
    public abstract byte[] getMac(byte[] bytes,byte [] secret);

    /** Get a named MAC implementation from the installed set of algorithms.
	 *
     *
     * @param  alg_name name (uniquie namespace URI) of the matching implementation  
     */
    public static final XMac getXMac(String alg_name) 
    throws NoSuchAlgorithmException {

		XAlgorithm alg = getXAlgorithm(alg_name);
        if (alg == null) {
            throw new NoSuchAlgorithmException(alg_name);
        }
        else if (alg instanceof XMac) {
			return (XMac) alg;
        }
        else {
            throw new NoSuchAlgorithmException(alg_name+" is not of type XMac");
        }
    }
}
