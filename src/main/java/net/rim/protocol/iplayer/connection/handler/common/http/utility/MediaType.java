/*
 * A media type as it stands in a Content-Type or Accept value: type/subtype;params.
 */
package net.rim.protocol.iplayer.connection.handler.common.http.utility;

public class MediaType {
    private final String mediaRange;
    /**
     * The q parameter, 1 when absent or unreadable.
     */
    final float quality;

    public MediaType(String mediaType) {
        String[] fields = mediaType.split(";");
        mediaRange = fields[0].trim().toLowerCase();
        float q = 1;
        for (int i = 1; i < fields.length; i++) {
            String[] param = fields[i].split("=", 2);
            if (param.length == 2 && param[0].trim().equalsIgnoreCase("q")) {
                try {
                    q = Float.parseFloat(param[1].trim());
                } catch (NumberFormatException e) {
                }
            }
        }
        quality = q;
    }

    /**
     * @return type/subtype, without parameters
     */
    public String getMediaRange() {
        return mediaRange;
    }
}
