package net.rim.security.trust;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import net.rim.security.crypto.certificate.blacklist.BlacklistStatus;
import net.rim.security.crypto.certificate.blacklist.CertificateBlacklistManager;

/**
 * Trust manager that only checks if a certificate chain is not part of the 
 * system wide blacklist.
 */
public class BlacklistOnlyTrustManager implements HostAwareTrustManager 
{
    public void checkClientTrusted(X509Certificate[] chain, String authType) { }
    
    public void checkServerTrusted(X509Certificate[] chain, String authType) 
        throws CertificateException 
    {
        // Use a wrapper so that all logic is in one place
        checkServerTrustedWithHost(chain, authType, null);    
    }
    
    public void checkServerTrustedWithHost(X509Certificate[] chain, String authType, String host) 
        throws CertificateException 
    {
        // Validate chain presence
        if((chain == null) || (chain.length < 1)) {
            throw new CertificateException("Missing server certificate chain");
        }
        
        // Chain must be known good or not known at all (implicit good)
        BlacklistStatus status = CertificateBlacklistManager.getBlacklist().checkCertificateChainStatus(chain);
        switch(status) {
            case GOOD:
            case UNTRUSTED:                
                break; 
            default:
                throw new RevokedChainException(false, chain, authType);                
        }
    }
    
    public X509Certificate[] getAcceptedIssuers()
    {
        // All certificates are to be accepted when no blacklist hit occurred.
        return new X509Certificate[0];
    }
}
