/*
 * Log of the service: lines go to standard error with their level (1 error, 4 information, 100
 * debug). Message texts come from the SharedLoggerResources bundle beside this class.
 */
package net.rim.shared;

import java.util.ResourceBundle;

public class SharedLogger {
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("net.rim.shared.SharedLoggerResources");

    public static void log(int level, String message) {
        System.err.println("[" + level + "] " + message);
    }

    public static void logStackTraceOfThrowable(Throwable t) {
        t.printStackTrace();
    }

    public static String getResource(String key) {
        return RESOURCES.getString(key);
    }
}
