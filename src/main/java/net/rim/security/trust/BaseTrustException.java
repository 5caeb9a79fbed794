package net.rim.security.trust;

import java.security.cert.CertificateException;

/**
 * Base exception type thrown by a trust manager when a certificate could not be
 * validated for an application specific reason.
 */
public abstract class BaseTrustException extends CertificateException 
{
    private static final long serialVersionUID = 966524171876255400L;

    protected BaseTrustException(Throwable cause) 
    {
        super(cause);
    }

    protected BaseTrustException(String msg, Throwable cause) 
    {
        super(msg, cause);
    }
}
