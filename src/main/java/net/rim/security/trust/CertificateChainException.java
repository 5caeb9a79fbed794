package net.rim.security.trust;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Base exception class related to certificate chain verification. Subclasses
 * represent specific scenarios such as invalid, untrusted, revoked or
 * host mismatched chains.
 */
public abstract class CertificateChainException extends BaseTrustException 
{
    private static final long serialVersionUID = 8976204749800828556L;

    private final boolean client;
    private final X509Certificate[] certificateChain;
    private final String authType;

    protected CertificateChainException(boolean client, X509Certificate[] chain, 
                                        String authType, CertificateException cause) 
    {
        super(cause);
        this.client = client;
        certificateChain = chain;
        this.authType = authType;
    }
    
    public boolean isClient() { return client; }
    public boolean isServer() { return !client; }
    public X509Certificate[] getCertificateChain() { return certificateChain; }
    public String getAuthType() { return authType; }
}
