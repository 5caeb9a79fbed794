package net.rim.security.trust;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Exception thrown when a certificate chain is not trusted, either because the
 * configured trust manager rejects it or because its blacklist status is untrusted.
 */
public class UntrustedChainException extends CertificateChainException
{
    private static final long serialVersionUID = 6825364496511238534L;
                                                        
    public UntrustedChainException(boolean client, X509Certificate[] chain, String authType) 
    {
        this(client, chain, authType, 
                new CertificateException((client ? "Client" : "Server") + " certificate chain is not trusted"));
    }
    
    public UntrustedChainException(boolean client, X509Certificate[] chain, 
                                   String authType, CertificateException cause) 
    {
        super(client, chain, authType, cause);
    }
}
