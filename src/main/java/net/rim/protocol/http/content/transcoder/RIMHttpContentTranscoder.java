/*
 * Base of the content transcoders: keeps the URL, the device's request and its device id, and
 * hands a request or a response to the subclass's conversion.
 */
package net.rim.protocol.http.content.transcoder;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import net.rim.protocol.http.content.transcoder.logging.TranscoderLogger;
import net.rim.web.retrieval.protocol.HttpHeader;
import net.rim.web.retrieval.protocol.HttpRequest;
import net.rim.web.retrieval.protocol.HttpResponse;
import net.rim.web.retrieval.protocol.HttpTransmission;

public abstract class RIMHttpContentTranscoder implements HttpContentTranscoder {
    /**
     * From the type a device accepts to the type this transcoder converts from.
     */
    protected final Map<String, String> _acceptMapping = new LinkedHashMap<String, String>();
    protected HttpRequest _deviceRequest;
    protected String _deviceId;
    protected URL _url;

    @Override
    public void setURL(URL url) {
        _url = url;
    }

    public Map<String, String> getAcceptMapping() {
        return _acceptMapping;
    }

    @Override
    public void transcodeServer(HttpRequest request, HttpResponse response) {
        _deviceRequest = request;
        HttpHeader deviceId = request.getHeader("x-rim-deviceid");
        _deviceId = deviceId == null ? null : deviceId.getValue();
        if (response == null) {
            transcodeServer(request);
        } else {
            transcodeServer(response);
        }
    }

    public abstract void transcodeServer(HttpRequest request);

    public abstract void transcodeServer(HttpResponse response);

    protected void setHttpHeaderValue(String name, String value, HttpTransmission message, boolean log) {
        message.setHeader(new HttpHeader(name, value));
        if (log) {
            TranscoderLogger.log("http", name + " set to " + value);
        }
    }
}
