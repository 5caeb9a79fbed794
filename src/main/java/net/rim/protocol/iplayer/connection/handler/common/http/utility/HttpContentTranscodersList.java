/*
 * Registry of the content transcoders named in the setting application.handler.http.transcoders
 * (comma-separated). A name is the transcoder's package under
 * net.rim.protocol.http.content.transcoder, whose class Transcoder implements it. One list serves
 * every device.
 */
package net.rim.protocol.iplayer.connection.handler.common.http.utility;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.rim.application.ipproxyservice.RimPublicProperties;
import net.rim.protocol.http.content.transcoder.HttpContentTranscoder;
import net.rim.protocol.http.content.transcoder.RIMHttpContentTranscoder;

public class HttpContentTranscodersList {
    private static final String TRANSCODER_PACKAGE = "net.rim.protocol.http.content.transcoder.";

    /**
     * Accept mapping of each known transcoder, by name, in configured order.
     */
    private static Map<String, Map<String, String>> mappings;

    /**
     * @return a new transcoder of that name, or null when no such class can be made
     */
    public static HttpContentTranscoder create(String name) {
        try {
            return (HttpContentTranscoder) Class.forName(TRANSCODER_PACKAGE + name + ".Transcoder")
                .getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the name of the first transcoder that converts contentRange for a device accepting
     *         acceptRange, or null
     */
    public static String getContentTranscoder(String deviceId, String contentRange, String acceptRange) {
        for (Iterator<Map.Entry<String, Map<String, String>>> it = getMappings().entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Map<String, String>> entry = it.next();
            if (contentRange.equals(entry.getValue().get(acceptRange))) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * @return the name of the first transcoder that converts from contentType, or null
     */
    public static String getContentTranscoder(String deviceId, String contentType) {
        for (Iterator<Map.Entry<String, Map<String, String>>> it = getMappings().entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Map<String, String>> entry = it.next();
            if (entry.getValue().containsValue(contentType)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static synchronized Map<String, Map<String, String>> getMappings() {
        if (mappings == null) {
            mappings = new LinkedHashMap<String, Map<String, String>>();
            String names = RimPublicProperties.getInstance().getProperty("application.handler.http.transcoders");
            if (names != null) {
                String[] list = names.split(",");
                for (int i = 0; i < list.length; i++) {
                    String name = list[i].trim();
                    HttpContentTranscoder transcoder = create(name);
                    if (transcoder instanceof RIMHttpContentTranscoder) {
                        mappings.put(name, ((RIMHttpContentTranscoder) transcoder).getAcceptMapping());
                    }
                }
            }
        }
        return mappings;
    }
}
