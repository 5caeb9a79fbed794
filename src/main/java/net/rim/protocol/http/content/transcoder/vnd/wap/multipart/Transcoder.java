/*
 * Rewrites multipart/mixed, multipart/alternative and multipart/related HTTP bodies into the
 * binary WAP multipart form. Each part is first run through whatever content transcoder matches
 * it. Both transcodeServer entry points feed transcodeMultipart, which parses the parts with the
 * commons-fileupload MultipartStream and picks a transcoder per part via findTranscoderName. It
 * wraps each part in a throwaway request or response for that transcoder and copies the result
 * back. The parts are then written as a count followed by length-prefixed headers and bodies, with
 * every number encoded by writeCompressedInt; the message is changed in place only when the whole
 * conversion succeeds.
 */
package net.rim.protocol.http.content.transcoder.vnd.wap.multipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.rim.protocol.http.content.transcoder.HttpContentTranscoder;
import net.rim.protocol.http.content.transcoder.RIMHttpContentTranscoder;
import net.rim.protocol.http.content.transcoder.logging.TranscoderLogger;
import net.rim.protocol.iplayer.connection.handler.common.http.utility.HttpContentTranscodersList;
import net.rim.protocol.iplayer.connection.handler.common.http.utility.MediaType;
import net.rim.protocol.iplayer.connection.handler.common.http.utility.MediaTypesOrderedList;
import net.rim.utility.formatting.g;
import net.rim.web.retrieval.protocol.HttpHeader;
import net.rim.web.retrieval.protocol.HttpRequest;
import net.rim.web.retrieval.protocol.HttpResponse;
import net.rim.web.retrieval.protocol.HttpTransmission;
import net.rim.web.utilities.multipart.MultipartElement;

import org.apache.commons.fileupload.MultipartStream;

public class Transcoder extends RIMHttpContentTranscoder {
    /**
     * Matched case-sensitively by getBoundaryFromContentType, so a header spelled with Boundary=
     * yields no boundary and the body is left alone.
     */
    public static final String BOUNDARY_PARAM = "boundary=";

    private static final String MULTIPART_MIXED = "multipart/mixed";
    private static final String WAP_MULTIPART_MIXED = "application/vnd.wap.multipart.mixed";

    private static final String MULTIPART_ALTERNATIVE = "multipart/alternative";
    private static final String WAP_MULTIPART_ALTERNATIVE = "application/vnd.wap.multipart.alternative";

    private static final String MULTIPART_RELATED = "multipart/related";
    private static final String WAP_MULTIPART_RELATED = "application/vnd.wap.multipart.related";

    /**
     * Constructs a new WAP Multipart transcoder.
     */
    public Transcoder() {
        // map the WAP multipart types to their plain HTTP multipart equivalents
        _acceptMapping.put(WAP_MULTIPART_MIXED, MULTIPART_MIXED);
        _acceptMapping.put(WAP_MULTIPART_ALTERNATIVE, MULTIPART_ALTERNATIVE );
        _acceptMapping.put(WAP_MULTIPART_RELATED, MULTIPART_RELATED);
    }

    /**
     * Request path: the request is both the message rewritten and the source of the Accept header
     * and URL, and parts reach transcoders as requests. Empty or absent bodies are skipped, and
     * any exception is logged and swallowed, so the caller always continues.
     */
    public void transcodeServer(HttpRequest request) {
        byte[] body = request.getContent();
        if (body == null || body.length == 0) {
            return;
        }
        try {
            transcodeMultipart(request, request, body, true);
        } catch (Exception e) {
            TranscoderLogger.log("http", g.y(e));
        }
    }

    /**
     * Response path: the stored _deviceRequest supplies the Accept header and URL, and parts reach
     * transcoders as responses paired with that request.
     */
    public void transcodeServer(HttpResponse response) {
        byte[] body = response.getContent();
        if (body == null || body.length == 0) {
            return;
        }
        try {
            transcodeMultipart(response, _deviceRequest, body, false);
        } catch (Exception e) {
            TranscoderLogger.log("http", g.y(e));
        }
    }

    /**
     * @param message - request or response
     * @param request - request
     * @param body - message body
     * @param client - true when the message is a request, false when it is a response
     * @return the converted body, or null if the content was not converted
     */
    @SuppressWarnings({ "deprecation", "resource" })
    private byte[] transcodeMultipart(HttpTransmission message, HttpRequest request, byte[] body, boolean client) {
        int size = 0;
        String contentType = null;
        ByteArrayOutputStream converted = new ByteArrayOutputStream();
        ByteArrayInputStream bodyStream = new ByteArrayInputStream(body);
        MultipartStream multipartStream = null;

        try {
            // Determine what we're replacing with
            String type = message.getHeader("Content-Type").getValue();
            // A null boundary means the body is not treated as multipart; returning before
            // anything is written leaves the message exactly as it was.
            String boundaryStr = getBoundaryFromContentType(type);
            if (boundaryStr == null) {
                // This is not multipart content, leave it alone.
                return null;
            }
            String mediaType;
            // Parameters are cut off so 'multipart/mixed; boundary=x' compares as
            // 'multipart/mixed'; a type without ';' is compared whole and untrimmed.
            int semicolon = type.indexOf(';');
            if (semicolon != -1) {
                mediaType = type.substring(0, semicolon).trim();
            } else {
                mediaType = type;
            }
            if (MULTIPART_MIXED.equalsIgnoreCase(mediaType)) {
                contentType = WAP_MULTIPART_MIXED;
            } else if (MULTIPART_ALTERNATIVE.equalsIgnoreCase(mediaType)) {
                contentType = WAP_MULTIPART_ALTERNATIVE;
            } else if (MULTIPART_RELATED.equalsIgnoreCase(mediaType)) {
                contentType = WAP_MULTIPART_RELATED;
            } else {
                // Other multipart subtypes, such as form-data, have no WAP equivalent here and
                // pass through unchanged.
                return null;
            }

            // Read all the parts
            multipartStream = new MultipartStream(bodyStream, boundaryStr.getBytes());
            boolean nextPart = multipartStream.skipPreamble();
            ArrayList parts = new ArrayList();
            while (nextPart) {
                String header = multipartStream.readHeaders();
                ByteArrayOutputStream data = new ByteArrayOutputStream(1024);
                multipartStream.readBodyData(data);
                parts.add(new MultipartElement(header, data.toByteArray()));
                nextPart = multipartStream.readBoundary();
            }
            size = parts.size();

            // get a list of image url to not transcode
            StringBuilder images = new StringBuilder();
            for (int i = 0; i < size; i++) {
                String imgContentLocation = ((MultipartElement) parts.get(i)).getHeaderValue("Content-Location");
                if (imgContentLocation != null) {
                    images.append(imgContentLocation).append(",");
                }
            }

            if (images.length() > 0) {
                request.setHeader(new HttpHeader("x-rim-ignore-image", images.toString()));
            }

            // Transcode each part
            for (int i = 0; i < size; i++) {
                MultipartElement multipartElement = (MultipartElement) parts.get(i);
                byte[] partBody = multipartElement.getBody();
                String partContentType = multipartElement.getHeaderValue("Content-Type");
                String partContentLocation = multipartElement.getHeaderValue("Content-Location");

                // If a part claims to be WML but its body isn't WML, detect the type from the body instead.
                if (partContentType != null && partContentType.startsWith("text/vnd.wap.wml")) {
                    // A false result from g.cc clears the declared WML type, so the next block
                    // fills it from g.cb instead of trusting the header.
                    if (!net.rim.protocol.iplayer.connection.handler.common.http.utility.g.cc(partBody)) {
                        partContentType = null;
                    }
                }

                // Detect a missing content type from the body, otherwise strip its parameters.
                if (partContentType == null) {
                    partContentType = net.rim.protocol.iplayer.connection.handler.common.http.utility.g.cb(partBody);
                } else {
                    // For example 'text/html; charset=utf-8' becomes 'text/html', the bare form
                    // that findTranscoderName and its lookups compare against.
                    int index = partContentType.indexOf(';');
                    if (index != -1) {
                        partContentType = partContentType.substring(0, index).trim();
                    }
                }

                // check if we can transcode the content
                String transcoderName = findTranscoderName(request, partContentType, multipartElement.getHeaderValue("x-rim-transcode-content"));
                if (transcoderName != null) {
                    StringBuilder sbLog = new StringBuilder();
                    sbLog.append("[").append(transcoderName).append("] : content type ").append(partContentType);
                    if (partContentLocation != null) {
                        sbLog.append(", content location ").append(partContentLocation);
                    }
                    TranscoderLogger.log("Multipart", sbLog.toString());

                    // get the handler
                    HttpContentTranscoder transcoder = HttpContentTranscodersList.create(transcoderName);
                    // A name with no creatable handler leaves the part's body and headers
                    // untouched.
                    if (transcoder != null) {
                        URL url = request.getURL();
                        transcoder.setURL(url);

                        HttpTransmission part = null;
                        if (client) {
                            // create an HTTP request for the server transcoders
                            HttpRequest partRequest = new HttpRequest();
                            partRequest.setSecure(request.isSecure());
                            partRequest.setMethod(request.getMethod());
                            partRequest.setVersion(request.getVersion());
                            partRequest.setRequestURI(url.toString());
                            List headers = multipartElement.getHeaders();
                            partRequest.setHeader(message.getHeader("x-rim-deviceid"));
                            for (Iterator iterator = headers.iterator(); iterator.hasNext();) {
                                partRequest.setHeader((HttpHeader) iterator.next());
                            }
                            partRequest.setContent(partBody);
                            // Here the part request is passed with a null response; on the
                            // response path the outer request is passed alongside the part
                            // response instead.
                            transcoder.transcodeServer(partRequest, null);
                            part = partRequest;
                        } else {
                            // create an HTTP response for the client transcoders
                            HttpResponse partResponse = new HttpResponse();
                            List headers = multipartElement.getHeaders();
                            for (Iterator iterator = headers.iterator(); iterator.hasNext();) {
                                partResponse.setHeader((HttpHeader) iterator.next());
                            }
                            partResponse.setContent(partBody);
                            transcoder.transcodeServer(request, partResponse);
                            part = partResponse;
                        }

                        // The transcoder must leave Content-Type and Content-Length headers on the
                        // part, since both are read back unconditionally; these updated headers
                        // are the ones compressed below.
                        multipartElement.setBody(part.getContent());
                        multipartElement.setHeader("Content-Type", part.getHeader("Content-Type").getValue());
                        multipartElement.setHeader("Content-Length", part.getHeader("Content-Length").getValue());
                    }
                } else {
                    TranscoderLogger.log("Multipart", TranscoderLogger.getResource("TRANSCODER_NOT_FOUND_FOR_CONTENT_LOCATION") + " " + partContentLocation);
                }
            }
            // Write out the new body with the compressed headers and the bodies of all parts in binary format
            writeCompressedInt(converted, size);
            for (int i = 0; i < size; i++) {
                MultipartElement multipartElement = (MultipartElement) parts.get(i);
                // A new d is made per part; the array returned by anc() after Y is what gets
                // length-prefixed and written as that part's header block.
                d multipartHeaderCompressor = new d();
                multipartHeaderCompressor.Y(multipartElement.getHeadersStr(), true);
                byte[] compressedHeaders = multipartHeaderCompressor.anc();
                byte[] partBody = multipartElement.getBody();
                writeCompressedInt(converted, compressedHeaders.length);
                writeCompressedInt(converted, partBody.length);
                converted.write(compressedHeaders);
                converted.write(partBody);
            }
        } catch (IOException ioe) {
            // A parse or write failure returns null before the message is touched, because content
            // and headers are only replaced after the try block.
            return null;
        } finally {
            // Removed whether or not every part was handled, so the ignore list is never left on
            // the request.
            request.removeHeader("x-rim-ignore-image");
            try {
                bodyStream.close();
            } catch (IOException ioe) {
            }
            try {
                converted.close();
            } catch (IOException ioe) {
            }
        }

        // The bytes are still available after close, which has no effect on a
        // ByteArrayOutputStream.
        byte[] result = converted.toByteArray();

        // Update the message with the converted body
        if (message != null) {
            message.setContent(result);
            // Content-Length becomes the new binary size and Content-Type the WAP type chosen from
            // the original subtype.
            setHttpHeaderValue("Content-Length", Integer.toString(result.length), message, false);
            setHttpHeaderValue("Content-Type", contentType, message, true);
        }

        return result;
    }

    /**
     * Resolves a transcoder name for one part, first by pairing its content type with each Accept
     * entry, then through the part's x-rim-transcode-content list. Returns null when neither route
     * finds one, including when the request has no Accept header and the part lists nothing.
     */
    private String findTranscoderName(HttpRequest request, String contentType, String transcodeContentValue) {
        // check if there is a transcoder
        String transcoderName = null;

        MediaType contentMediaType = new MediaType(contentType);

        MediaTypesOrderedList mediaList = new MediaTypesOrderedList();
        // check the "Accept" matching
        HttpHeader acceptHeaders = request.getHeader("Accept");
        if (acceptHeaders != null) {
            String acceptHeader = acceptHeaders.getValue();
            mediaList.add(acceptHeader);

            MediaType acceptMediaType = null;
            // Entries are tried in the order MediaTypesOrderedList yields them, and the first
            // range pair with a transcoder registered for the device wins.
            Iterator it = mediaList.getOrderedList().iterator();
            String contentMediaRange = contentMediaType.getMediaRange().toString();
            while (it.hasNext()) {
                acceptMediaType = (MediaType) it.next();
                String acceptMediaRange = acceptMediaType.getMediaRange().toString();
                transcoderName = HttpContentTranscodersList.getContentTranscoder(_deviceId, contentMediaRange, acceptMediaRange);
                if (transcoderName != null) {
                    break;
                }
            }
        }

        // if no "Accept" matching, check for exact matching.
        if (transcodeContentValue != null && transcoderName == null) {
            HashSet transcodeMediaRanges = splitToSet(transcodeContentValue.trim());
            if (transcodeContentValue.equals("*/*") || transcodeMediaRanges.contains(contentType)) {
                transcoderName = HttpContentTranscodersList.getContentTranscoder(_deviceId, contentType);
            }
        }

        return transcoderName;
    }

    /**
     * Splits on commas, trims each token and drops empty ones, so ' image/png, ,text/html' gives
     * {image/png, text/html}; duplicates collapse into one entry.
     */
    private HashSet splitToSet(String s) {
        HashSet result = new HashSet(4);
        String[] array = s.split(",");
        for (int i = 0; i < array.length; i++) {
            String token = array[i].trim();
            if (token.length() > 0) {
                result.add(token);
            }
        }
        return result;
    }

    /**
     * Takes the value after the last 'boundary=' up to the next ';' or the end. For
     * 'multipart/mixed; boundary="xyz"; x=1' the slice is '"xyz"', which is unquoted to 'xyz'. An
     * empty result counts as no boundary.
     */
    private final String getBoundaryFromContentType(String contentType) {
        String boundary = null;
        if (contentType != null && contentType.lastIndexOf(BOUNDARY_PARAM) != -1) {
            int boundaryStart = contentType.lastIndexOf(BOUNDARY_PARAM) + BOUNDARY_PARAM.length();
            int boundaryEnd = contentType.indexOf(';', boundaryStart);
            if (boundaryEnd == -1) {
                boundaryEnd = contentType.length();
            }
            boundary = contentType.substring(boundaryStart, boundaryEnd);
            // Strip a trailing newline and surrounding quotes.
            if (boundary.endsWith("\n")) {
                // The newline goes first so that a quoted value followed by a line break still
                // ends in a quote and gets unquoted.
                boundary = boundary.substring(0, boundary.length() - 1);
            }
            if (boundary.startsWith("\"") && boundary.endsWith("\"")) {
                boundary = boundary.substring(1, boundary.length() - 1);
            }
        }
        if (boundary != null && boundary.length() < 1) {
            // Invalid boundary.
            boundary = null;
        }
        return boundary;
    }

    /**
     * Writes i as big-endian 7-bit groups in one to five bytes, every byte but the last carrying
     * the 0x80 continuation bit, the uintvar form used by WAP binary encodings.
     */
    static void writeCompressedInt(OutputStream w, int i) throws IOException {
        int shift = 28;
        // Skips leading zero groups from bit 28 down. For 300, shifts 28, 21 and 14 give zero and
        // the loop stops at 7, so 0x82 then 0x2C are written. For 0 the loop runs out and a single
        // 0x00 is written.
        while (shift > 0 && (i >>> shift & 0x7f) == 0) {
            shift -= 7;
        }

        while (shift > 0) {
            // write keeps only the low eight bits, and bit 7 is forced to 1, so only the current
            // seven-bit group reaches the stream.
            w.write(0x80 | i >>> shift);
            shift = shift - 7;
        }
        w.write(i & 0x7F);
    }
}
