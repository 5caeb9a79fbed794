/*
 * The media types of Accept values, ordered by preference.
 */
package net.rim.protocol.iplayer.connection.handler.common.http.utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaTypesOrderedList {
    private final List<MediaType> mediaTypes = new ArrayList<MediaType>();

    /**
     * @param acceptHeader a comma-separated Accept value
     */
    public void add(String acceptHeader) {
        String[] entries = acceptHeader.split(",");
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].trim().length() > 0) {
                mediaTypes.add(new MediaType(entries[i]));
            }
        }
    }

    /**
     * @return the media types, highest q first, equal q in the order they were added
     */
    public List<MediaType> getOrderedList() {
        List<MediaType> ordered = new ArrayList<MediaType>(mediaTypes);
        Collections.sort(ordered, new Comparator<MediaType>() {
            public int compare(MediaType a, MediaType b) {
                return Float.compare(b.quality, a.quality);
            }
        });
        return ordered;
    }
}
