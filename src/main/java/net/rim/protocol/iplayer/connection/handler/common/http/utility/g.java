/*
 * Recognises the type of a body from its content.
 */
package net.rim.protocol.iplayer.connection.handler.common.http.utility;

import java.nio.charset.StandardCharsets;

public class g {
    /**
     * @return true when the body holds a wml element
     */
    public static boolean cc(byte[] body) {
        return new String(body, StandardCharsets.ISO_8859_1).matches("(?is).*<wml[\\s>].*");
    }

    /**
     * @return the media type of the body, from its first bytes
     */
    public static String cb(byte[] body) {
        if (cc(body)) {
            return "text/vnd.wap.wml";
        }
        String start = new String(body, 0, Math.min(body.length, 64), StandardCharsets.ISO_8859_1);
        String text = start.trim().toLowerCase();
        if (text.startsWith("<html") || text.startsWith("<!doctype html")) {
            return "text/html";
        }
        if (start.startsWith("GIF8")) {
            return "image/gif";
        }
        if (start.startsWith("\u0089PNG")) {
            return "image/png";
        }
        if (start.startsWith("\u00ff\u00d8\u00ff")) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }
}
