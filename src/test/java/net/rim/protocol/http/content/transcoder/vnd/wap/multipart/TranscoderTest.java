/*
 * Checks the vnd.wap.multipart transcoder: the test builds HTTP messages with text multipart
 * bodies, runs the transcoder on them and decodes the binary body it leaves behind. Request cases
 * pass a null response. The response case passes both, and its request names the WAP type in
 * Accept. Each converting case checks the rewritten Content-Type and a Content-Length that matches
 * the new body, then compares each decoded part's header block and body. Nested multipart parts
 * are decoded a second time from the outer part's body. The last test checks that form-data, a
 * boundary-less type and an empty body keep the very same array and untouched headers.
 */
package net.rim.protocol.http.content.transcoder.vnd.wap.multipart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.rim.protocol.http.content.transcoder.HttpContentTranscoder;
import net.rim.protocol.iplayer.connection.handler.common.http.utility.HttpContentTranscodersList;
import net.rim.web.retrieval.protocol.HttpHeader;
import net.rim.web.retrieval.protocol.HttpRequest;
import net.rim.web.retrieval.protocol.HttpResponse;
import net.rim.web.retrieval.protocol.HttpTransmission;

import org.junit.Test;

/**
 * Runs the transcoder the registry makes for "vnd.wap.multipart" and decodes what it writes:
 * a uintvar count, then per part the uintvar lengths of its header block and body, the header
 * block and the body.
 */
public class TranscoderTest {
    /**
     * Expected Content-Type after converting multipart/mixed. The third test shows
     * multipart/related mapping the same way to its own WAP subtype.
     */
    private static final String WAP_MIXED = "application/vnd.wap.multipart.mixed";

    /**
     * ISO-8859-1 maps each char below 256 to one byte and back, so text and binary round-trip
     * unchanged, including the NUL separators and the length byte 0x19.
     */
    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String text(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    /**
     * Builds a POST whose body, if given, is the string's bytes. A null body leaves content null,
     * as the response test needs for a request that only carries Accept.
     */
    private static HttpRequest request(String contentType, String body) {
        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        request.setVersion("HTTP/1.1");
        request.setRequestURI("http://example.org/upload");
        request.setHeader(new HttpHeader("x-rim-deviceid", "2100000a"));
        request.setHeader(new HttpHeader("Content-Type", contentType));
        request.setContent(body == null ? null : ascii(body));
        return request;
    }

    private static void transcode(HttpRequest request, HttpResponse response) {
        // Takes the transcoder from the registry by name instead of constructing one directly.
        HttpContentTranscoder transcoder = HttpContentTranscodersList.create("vnd.wap.multipart");
        transcoder.transcodeServer(request, response);
    }

    /**
     * Reads a WAP uintvar: seven value bits per byte, most significant group first, with the top
     * bit set on every byte but the last. For example 0x81 0x05 gives (1 << 7) | 5 = 133, and a
     * single byte below 0x80 is its own value.
     */
    private static int uintvar(DataInputStream in) throws IOException {
        int value = 0;
        int b;
        do {
            b = in.readUnsignedByte();
            value = (value << 7) | (b & 0x7f);
        } while ((b & 0x80) != 0);
        return value;
    }

    /** @return per part its header block and body, as text */
    private static String[][] decode(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        // The leading uintvar is the part count. Each part then gives both lengths before either
        // block, which is why both arrays are sized before any readFully.
        String[][] parts = new String[uintvar(in)][2];
        for (int i = 0; i < parts.length; i++) {
            byte[] headers = new byte[uintvar(in)];
            byte[] data = new byte[uintvar(in)];
            in.readFully(headers);
            in.readFully(data);
            parts[i][0] = text(headers);
            parts[i][1] = text(data);
        }
        // The body must end right after the last part, so trailing bytes or a miscounted part fail
        // the test.
        assertEquals(-1, in.read());
        return parts;
    }

    /**
     * The transcoder must have rewritten Content-Type and set Content-Length to the decimal length
     * of the new content. If either header is missing, getHeader returns null and the chained
     * getValue throws NullPointerException.
     */
    private static void assertWapBody(HttpTransmission message, String contentType) {
        assertEquals(contentType, message.getHeader("Content-Type").getValue());
        assertEquals(Integer.toString(message.getContent().length), message.getHeader("Content-Length").getValue());
    }

    @Test
    public void requestBecomesWapMultipartMixed() throws Exception {
        // The preamble and the CRLF before each delimiter belong to no body, as the expected
        // "hello" shows. The boundary is given quoted.
        HttpRequest request = request("multipart/mixed; boundary=\"XyZ\"",
            "preamble\r\n--XyZ\r\nContent-Type: text/plain; charset=utf-8\r\nContent-ID: <a>\r\n\r\nhello\r\n"
                + "--XyZ\r\nContent-Location: b.html\r\n\r\n<html>hi</html>\r\n--XyZ--\r\n");
        // A null response makes the transcoder work on the request alone.
        transcode(request, null);

        assertWapBody(request, WAP_MIXED);
        String[][] parts = decode(request.getContent());
        assertEquals(2, parts.length);
        // Content-Type with a parameter takes the general form: value length, type, name, value.
        assertEquals("\u0019text/plain\0charset\0utf-8\0Content-ID\0<a>\0", parts[0][0]);
        assertEquals("hello", parts[0][1]);
        // A part without Content-Type is text/plain.
        assertEquals("text/plain\0Content-Location\0b.html\0", parts[1][0]);
        assertEquals("<html>hi</html>", parts[1][1]);
        assertNull(request.getHeader("x-rim-ignore-image"));
    }

    @Test
    public void nestedResponsePartIsConvertedThroughRegistry() throws Exception {
        // The request has no body; only its Accept header, which names the WAP mixed type among
        // other types, matters here.
        HttpRequest request = request("text/plain", null);
        request.setHeader(new HttpHeader("Accept", "text/html;q=0.5, " + WAP_MIXED));
        HttpResponse response = new HttpResponse();
        response.setHeader(new HttpHeader("Content-Type", "multipart/mixed; boundary=outer"));
        // The first outer part is itself multipart/mixed with its own boundary, so the output
        // nests one encoded multipart inside another.
        response.setContent(ascii("--outer\r\nContent-Type: multipart/mixed; boundary=inner\r\n\r\n"
            + "--inner\r\nContent-Type: image/gif\r\n\r\nGIF89a\r\n--inner--\r\n"
            + "--outer\r\nContent-Type: text/html\r\n\r\n<p>x</p>\r\n--outer--\r\n"));
        transcode(request, response);

        assertWapBody(response, WAP_MIXED);
        String[][] outer = decode(response.getContent());
        assertEquals(2, outer.length);
        // The nested part's header block ends with a Content-Length equal to its binary body's
        // length, so the expected text is built from the decoded body rather than a fixed number.
        int innerLength = ascii(outer[0][1]).length;
        assertEquals(WAP_MIXED + "\0Content-Length\0" + innerLength + "\0", outer[0][0]);
        // Decodes the nested part's body as its own vnd.wap.multipart stream, starting with its
        // count.
        String[][] inner = decode(ascii(outer[0][1]));
        assertEquals("image/gif\0", inner[0][0]);
        assertEquals("GIF89a", inner[0][1]);
        // A part that needs no conversion keeps just its bare content type.
        assertEquals("text/html\0", outer[1][0]);
    }

    @Test
    public void nestedRequestPartIsConvertedWhenListedForTranscoding() throws Exception {
        // The inner multipart/alternative part carries x-rim-transcode-content naming its own
        // type. It is expected to become the WAP alternative type, keeping that header and gaining
        // a Content-Length.
        HttpRequest request = request("multipart/related; boundary=b1",
            "--b1\r\nContent-Type: multipart/alternative; boundary=b2\r\nx-rim-transcode-content: multipart/alternative\r\n\r\n"
                + "--b2\r\nContent-Type: text/plain\r\n\r\nplain\r\n--b2--\r\n--b1--\r\n");
        transcode(request, null);

        assertWapBody(request, "application/vnd.wap.multipart.related");
        String[][] outer = decode(request.getContent());
        assertEquals("application/vnd.wap.multipart.alternative\0x-rim-transcode-content\0multipart/alternative\0"
            + "Content-Length\0" + ascii(outer[0][1]).length + "\0", outer[0][0]);
        assertEquals("plain", decode(ascii(outer[0][1]))[0][1]);
    }

    @Test
    public void otherBodiesAreLeftAlone() {
        // Three cases, each paired with the body at the same index: form-data, mixed without a
        // boundary parameter, and mixed with an empty body.
        String[] contentTypes = { "multipart/form-data; boundary=f", "multipart/mixed", "multipart/mixed; boundary=f" };
        String[] bodies = { "--f\r\n\r\nx\r\n--f--\r\n", "--f\r\n\r\nx\r\n--f--\r\n", "" };
        for (int i = 0; i < contentTypes.length; i++) {
            HttpRequest request = request(contentTypes[i], bodies[i]);
            byte[] body = request.getContent();
            transcode(request, null);
            // assertSame, not assertArrayEquals: the content must be the very array set before, so
            // the transcoder did not replace it.
            assertSame(body, request.getContent());
            assertEquals(contentTypes[i], request.getHeader("Content-Type").getValue());
            assertNull(request.getHeader("Content-Length"));
        }
    }
}
