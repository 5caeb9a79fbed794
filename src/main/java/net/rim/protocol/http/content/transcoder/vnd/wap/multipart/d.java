/*
 * Encodes the headers of one multipart entry as the header block of WAP-230 (WSP) multipart:
 * the content type, then every other header as an application header (name and value, each a
 * NUL-ended text string).
 */
package net.rim.protocol.http.content.transcoder.vnd.wap.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import net.rim.web.retrieval.protocol.HttpHeader;
import net.rim.web.utilities.multipart.MultipartElement;

class d {
    /**
     * MIME's default type of a body part without Content-Type.
     */
    private static final String DEFAULT_CONTENT_TYPE = "text/plain";
    private static final int LENGTH_QUOTE = 31;
    private static final int QUOTE = 127;

    private final ByteArrayOutputStream encoded = new ByteArrayOutputStream();

    /**
     * @param headers the headers as "Name: value" lines
     * @param contentTypeFirst true to lead with the content type value (text/plain when the part
     *            has none), false to write Content-Type like any other header
     */
    void Y(String headers, boolean contentTypeFirst) throws IOException {
        String contentType = null;
        ByteArrayOutputStream others = new ByteArrayOutputStream();
        for (Iterator<HttpHeader> it = new MultipartElement(headers, null).getHeaders().iterator(); it.hasNext();) {
            HttpHeader header = it.next();
            if (contentTypeFirst && header.getName().equalsIgnoreCase("Content-Type")) {
                contentType = header.getValue();
            } else {
                writeText(others, header.getName());
                writeText(others, header.getValue());
            }
        }
        if (contentTypeFirst) {
            writeContentType(contentType == null ? DEFAULT_CONTENT_TYPE : contentType);
        }
        others.writeTo(encoded);
    }

    /**
     * @return the encoded header block
     */
    byte[] anc() {
        return encoded.toByteArray();
    }

    /**
     * A bare media type is written as a text string; with parameters the general form is used:
     * value length, media type, then each parameter's name and value as text strings.
     */
    private void writeContentType(String contentType) throws IOException {
        String[] fields = contentType.split(";");
        if (fields.length == 1) {
            writeText(encoded, contentType.trim());
            return;
        }
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        writeText(value, fields[0].trim());
        for (int i = 1; i < fields.length; i++) {
            String[] param = fields[i].split("=", 2);
            if (param[0].trim().length() > 0) {
                writeText(value, param[0].trim());
                writeText(value, param.length == 2 ? unquote(param[1].trim()) : "");
            }
        }
        if (value.size() < LENGTH_QUOTE) {
            encoded.write(value.size());
        } else {
            encoded.write(LENGTH_QUOTE);
            Transcoder.writeCompressedInt(encoded, value.size());
        }
        value.writeTo(encoded);
    }

    private static String unquote(String s) {
        if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    /**
     * Writes a NUL-ended text string, quoted when its first byte has the high bit set.
     */
    private static void writeText(ByteArrayOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0 && (bytes[0] & 0x80) != 0) {
            out.write(QUOTE);
        }
        out.write(bytes);
        out.write(0);
    }
}
