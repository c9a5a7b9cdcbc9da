package com.fentelor.digsig.ops;

import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

public abstract class XAlgorithm {
	private static Hashtable algorithms = new Hashtable();
    private static final Class[] force_init = new Class[]{
        // Load these classes so that their static initializers 
        //   register their algorithms in the table above.
        (XAlgorithm.xDigestClass     == null ? ((XAlgorithm.xDigestClass     = loadClass("com.fentelor.digsig.ops.XDigest"))    ) : XAlgorithm.xDigestClass    ),
        (XAlgorithm.xMacClass        == null ? ((XAlgorithm.xMacClass        = loadClass("com.fentelor.digsig.ops.XMac"))       ) : XAlgorithm.xMacClass       ),
        (XAlgorithm.xCanonicalizeClass == null ? ((XAlgorithm.xCanonicalizeClass = loadClass("com.fentelor.digsig.ops.XCanonicalize")) ) : XAlgorithm.xCanonicalizeClass),
        (XAlgorithm.xTransformClass  == null ? ((XAlgorithm.xTransformClass  = loadClass("com.fentelor.digsig.ops.XTransform")) ) : XAlgorithm.xTransformClass )
    };
    // cached class references used by force_init
    static Class xDigestClass;
    static Class xMacClass;
    static Class xCanonicalizeClass;
    static Class xTransformClass;

    /** Get the name of this algorithm, (unique across all algorithm types) 
     *
     *  @return the unique name for the algorithm 
     *
     */
	public abstract String getName();

    /** Get the namespace URI for this algorithm, (unique across all algorithm types) 
     *
     *  @return the unique namespace URI for the algorithm 
     *
     */
    public abstract String getNamespaceURI();

    /** Get the deprecated and compatible namespace URI for this algorithm, if any.
     *  In case there are any deprecated URI forms of this algorithm, there is a 
     *  method to list those forms (now or in the future) so that this algorithm is 
     *  located from those depcreated forms in the case that another entity is using 
     *  those now deprecated forms in their implementation. 
     *
     *  @return deprecated forms of the namespace URI for this algorithm (empty array if no deprecated forms).
     *
     */
    public abstract String[] getCompatibleNamespaceURIs();

    
    /** Get an instance of this algorithm implemented by this class. 
     *
     *  This can change over time since clones are generated on the fly 
     *  in some cases. 
     * 
     *  @return an instance of this algorithm. 
     *
     */
	public XAlgorithm getInstance() {
		return this;
	}

    /** Add a XAlgorithm implementation to this set of XAlgorithm's.
     *
     *  @param  alg the new XAlgorithm implementation to add to the set
     *
     */
	public static void addXAlgorithm(XAlgorithm alg) {
		algorithms.put(alg.getNamespaceURI(),alg);
		algorithms.put(alg.getName(),alg);

        // add any deprecated or comaptible namespace URIs
        String [] compat;
        if ((compat = alg.getCompatibleNamespaceURIs()) != null) {
            for (int i=0;i<compat.length;i++) {
                algorithms.put(compat[i],alg);
            }   
        }   
	}

    /** Get an instance of the specified algorithm.
     *
     *  @param  name unique namespace URI (or name) of the algorithm to get 
     * 
     *  @exception  NoSuchAlgorithmException when algorithm is not known.
     *
     */
	public static final XAlgorithm getXAlgorithm(String name) throws NoSuchAlgorithmException {
		XAlgorithm alg = (XAlgorithm)algorithms.get(name);
		if (alg == null) {
			throw new NoSuchAlgorithmException(name);
		}
		return alg.getInstance();
	}

    static java.lang.Class loadClass(String className) {
        try {
            return java.lang.Class.forName(className);
        } catch (ClassNotFoundException ce) {
            throw new java.lang.NoClassDefFoundError(ce.getMessage());
        }
    }
}
