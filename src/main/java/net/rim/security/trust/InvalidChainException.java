package net.rim.security.trust;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Exception raised when the certificate chain does not satisfy minimal requirements
 * such as a null or empty array or certificates that cannot be parsed.
 */
public class InvalidChainException extends CertificateChainException
{
    private static final long serialVersionUID = 3085627034307659508L;    

    public InvalidChainException(boolean client, X509Certificate[] chain, 
                                 String authType,CertificateException cause) 
    {
        super(client, chain, authType, cause);
    }
}
