/*
 * Named attributes of one log line, kept in the order they were set.
 */
package net.rim.utility.logging.attribute;

import java.util.LinkedHashMap;
import java.util.Map;

public class PaneLogAttribute {
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public void setAttribute(String name, String value) {
        // Setting a name again replaces its value but keeps its first position in the output.
        attributes.put(name, value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            // The separator goes before every attribute but the first, so a=1 and b=2 give "a=1;
            // b=2"; none gives "".
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(attribute.getKey()).append('=').append(attribute.getValue());
        }
        return sb.toString();
    }
}
