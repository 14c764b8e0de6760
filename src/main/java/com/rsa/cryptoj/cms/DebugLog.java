/*
 * Turns debugging on once, at class load, when the java.security.debug property equals "all" or
 * "certpath" in any case; isDebug reports that flag, and log writes to standard error whatever the
 * flag is.
 */
package com.rsa.cryptoj.cms;

public final class DebugLog
{
    private static boolean debug = false;
    
    static
    {
        String debugMode = System.getProperty("java.security.debug");
        if (debugMode != null)
        {
            String lowerCaseDebugMode = debugMode.toLowerCase();
            if ((lowerCaseDebugMode.equals("all")) || (lowerCaseDebugMode.equals("certpath"))) {
                debug = true;
            }
        }
    }
    
    public static boolean isDebug()
    {
        return debug;
    }
    
    public void log(String message)
    {
        System.err.println(message);
    }
}
