package com.fentelor.digsig.ops;

import java.security.NoSuchAlgorithmException;

import org.w3c.dom.Node;

public abstract class XCanonicalize extends XAlgorithm {
// register the built-in implementations 
    static {
        // set up r/t library canonicalizers 
        final String [] canon_algorithms = new String [] {
                "com.fentelor.digsig.ops.Xw3cCanonicalizer",
        };
        for (int i=0;i<canon_algorithms.length;i++) {
            try {
				addXAlgorithm((XCanonicalize)java.lang.Class.forName(canon_algorithms[i]).newInstance());
            } catch (Exception e) {
                e.printStackTrace(); // bad internal r/t library setup
            }
        }
    }


    /* return the canonical form of the given Node (and all of its children)
     *     
     *    
     * @param node The Node to be canonicalized.
     */
    public abstract byte [] getCanonicalForm(Node node);
    
    
    /** Get a named implementation of canonicalization from the installed set of algorithms.
	 *
     *
     * @param  alg_name name (uniquie namespace URI) of the matching implementation  
     */
    public static final XCanonicalize getXCanonicalize(String alg_name) 
    throws NoSuchAlgorithmException {

		XAlgorithm alg = getXAlgorithm(alg_name);
        if (alg == null) {
            throw new NoSuchAlgorithmException(alg_name);
        }
        else if (alg instanceof XCanonicalize) {
			return (XCanonicalize) alg;
        }
        else {
            throw new NoSuchAlgorithmException(alg_name+" is not of type XCanonicalize");
        }
    }
}
