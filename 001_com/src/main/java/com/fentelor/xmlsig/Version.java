/*
 * Holds a fixed version label that main prints to standard output.
 */
package com.fentelor.xmlsig;

public class Version {

    public static String version = "xmlsig 1.0.1";

    /**
     * Prints the version string.
     */
    public static void main(String argv[]) {
        System.out.println(version);
    }
}
