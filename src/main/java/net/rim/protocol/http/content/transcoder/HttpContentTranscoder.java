/*
 * Converts the content of an HTTP message, given the request it answers.
 */
package net.rim.protocol.http.content.transcoder;

import java.net.URL;

import net.rim.web.retrieval.protocol.HttpRequest;
import net.rim.web.retrieval.protocol.HttpResponse;

public interface HttpContentTranscoder {
    public void setURL(URL url);

    /**
     * Converts the response when there is one, else the request itself.
     */
    public void transcodeServer(HttpRequest request, HttpResponse response);
}
