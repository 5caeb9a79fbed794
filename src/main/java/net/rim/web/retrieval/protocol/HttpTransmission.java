/*
 * Base of HTTP requests and responses: an ordered list of headers, matched by name without
 * regard to case, and a body.
 */
package net.rim.web.retrieval.protocol;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HttpTransmission {
    private final List<HttpHeader> headers = new ArrayList<HttpHeader>();
    private byte[] content;

    /**
     * @return the headers, in order
     */
    public List<HttpHeader> getHeaders() {
        return headers;
    }

    /**
     * @return the header of that name, or null when absent
     */
    public HttpHeader getHeader(String name) {
        for (Iterator<HttpHeader> it = headers.iterator(); it.hasNext();) {
            HttpHeader header = it.next();
            if (header.getName().equalsIgnoreCase(name)) {
                return header;
            }
        }
        return null;
    }

    /**
     * Replaces the header of the same name, or appends it; a null header is ignored.
     */
    public void setHeader(HttpHeader header) {
        if (header == null) {
            return;
        }
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).getName().equalsIgnoreCase(header.getName())) {
                headers.set(i, header);
                return;
            }
        }
        headers.add(header);
    }

    public void removeHeader(String name) {
        for (Iterator<HttpHeader> it = headers.iterator(); it.hasNext();) {
            if (it.next().getName().equalsIgnoreCase(name)) {
                it.remove();
            }
        }
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
