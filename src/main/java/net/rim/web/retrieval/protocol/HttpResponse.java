/*
 * An HTTP response: its headers and body.
 */
package net.rim.web.retrieval.protocol;

public class HttpResponse extends HttpTransmission {
}
