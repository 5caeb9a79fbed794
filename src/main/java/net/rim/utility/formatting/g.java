/*
 * Formatting for log lines.
 */
package net.rim.utility.formatting;

import java.io.PrintWriter;
import java.io.StringWriter;

public class g {
    /**
     * @return the exception and its stack trace as text
     */
    public static String y(Throwable t) {
        StringWriter text = new StringWriter();
        t.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
