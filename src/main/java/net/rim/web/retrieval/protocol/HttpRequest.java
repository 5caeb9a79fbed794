/*
 * An HTTP request: method, request URI, version and whether it travels over TLS.
 */
package net.rim.web.retrieval.protocol;

import java.net.MalformedURLException;
import java.net.URL;

public class HttpRequest extends HttpTransmission {
    private String method;
    private String requestURI;
    private String version;
    private boolean secure;

    /**
     * @return the request URI as a URL; it is absolute when the request was sent to a proxy
     */
    public URL getURL() throws MalformedURLException {
        return new URL(requestURI);
    }

    public void setRequestURI(String requestURI) {
        this.requestURI = requestURI;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
