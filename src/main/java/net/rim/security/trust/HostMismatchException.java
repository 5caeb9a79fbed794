package net.rim.security.trust;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Exception indicating that a server certificate chain did not 
 * match the hostname to which a TLS connection was initiated.
 */
public class HostMismatchException extends CertificateChainException 
{
    private static final long serialVersionUID = -8097936709492133023L;

    private final String host;
    
    public HostMismatchException(String host, X509Certificate[] chain, 
                                 String authType) 
    {
        super(false, chain, authType, 
              new CertificateException("Server certificate chain does not match peer host: " + host));
        this.host = host;
    }
    
    public String getHost() { return host; }
}
