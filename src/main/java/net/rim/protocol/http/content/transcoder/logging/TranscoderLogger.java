/*
 * Log of the content transcoders: lines go to standard error with their category. Message texts
 * come from the TranscoderLoggerResources bundle beside this class.
 */
package net.rim.protocol.http.content.transcoder.logging;

import java.util.ResourceBundle;

public class TranscoderLogger {
    private static final ResourceBundle RESOURCES =
        ResourceBundle.getBundle("net.rim.protocol.http.content.transcoder.logging.TranscoderLoggerResources");

    public static void log(String category, String message) {
        System.err.println("[" + category + "] " + message);
    }

    public static String getResource(String key) {
        return RESOURCES.getString(key);
    }
}
