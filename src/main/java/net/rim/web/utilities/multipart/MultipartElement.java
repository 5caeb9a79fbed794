/*
 * One part of a multipart body: its headers, in order, and its body.
 */
package net.rim.web.utilities.multipart;

import java.util.Iterator;

import net.rim.web.retrieval.protocol.HttpHeader;
import net.rim.web.retrieval.protocol.HttpTransmission;

public class MultipartElement extends HttpTransmission {
    /**
     * @param headers the part's header block, as "Name: value" lines
     * @param body the part's body
     */
    public MultipartElement(String headers, byte[] body) {
        String[] lines = headers.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                setHeader(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
        setContent(body);
    }

    /**
     * @return the value of the header of that name, or null when absent
     */
    public String getHeaderValue(String name) {
        HttpHeader header = getHeader(name);
        return header == null ? null : header.getValue();
    }

    public void setHeader(String name, String value) {
        setHeader(new HttpHeader(name, value));
    }

    /**
     * @return the headers as "Name: value" lines
     */
    public String getHeadersStr() {
        StringBuilder sb = new StringBuilder();
        for (Iterator<HttpHeader> it = getHeaders().iterator(); it.hasNext();) {
            HttpHeader header = it.next();
            sb.append(header.getName()).append(": ").append(header.getValue()).append("\r\n");
        }
        return sb.toString();
    }

    public byte[] getBody() {
        return getContent();
    }

    public void setBody(byte[] body) {
        setContent(body);
    }
}
