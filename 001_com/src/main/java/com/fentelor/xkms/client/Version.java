/*
 * Reports the client's fixed version string through getVersion, and prints it when run directly.
 */
package com.fentelor.xkms.client;

public class Version implements com.fentelor.Version
{
    private static String VERSION = "xkms_client 1.0.1";
    public String getVersion()
    {
        return VERSION;
    }

    public static void main(String args[])
    {
        System.out.println(new Version().getVersion());
    }
}
