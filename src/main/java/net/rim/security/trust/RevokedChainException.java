package net.rim.security.trust;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Exception raised when the blacklist reports a certificate chain as neither
 * known good nor unknown, for example when an element of the chain has been
 * marked as revoked.
 */
public class RevokedChainException extends CertificateChainException
{
    private static final long serialVersionUID = -5443350339955979527L;
    
    public RevokedChainException(boolean client, X509Certificate[] chain, String authType) 
    {
        this(client, chain, authType, new CertificateException("Server certificate chain is revoked"));
    }
    
    public RevokedChainException(boolean client, X509Certificate[] chain, 
                                 String authType, CertificateException cause) 
    {
        super(client, chain, authType, cause);
    }
}
