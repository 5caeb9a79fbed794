package net.rim.security.trust;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import net.rim.protocol.iplayer.connection.handler.device.https.CertificateHostnameMatcher;
import net.rim.security.crypto.certificate.blacklist.BlacklistStatus;
import net.rim.security.crypto.certificate.blacklist.CertificateBlacklistManager;

/**
 * This trust manager ensures that a certificate chain is compliant with the policy specified 
 * by a given default trust manager and that the certificate chain is not blacklisted.
 */
public class BlacklistTrustManager implements HostAwareTrustManager 
{
    private final X509TrustManager trustManager;
    private final CertificateChainBuilder chainBuilder;
    
    public BlacklistTrustManager(X509TrustManager tm) throws GeneralSecurityException 
    {
        if(tm == null) {
            throw new GeneralSecurityException("Default trust manager cannot be null");
        }
        trustManager = tm;
        chainBuilder = new CertificateChainBuilder(tm);
    }
    
    public void checkClientTrusted(X509Certificate[] chain, String authType) 
        throws InvalidChainException, UntrustedChainException 
    {
        // Verify that client cert is present
        if((chain == null) || (chain.length < 1)) {
            CertificateException cause = new CertificateException("Missing client certificate chain");
            throw new InvalidChainException(true, chain, authType, cause);
        }
        
        // Apply general rules of validation from default trust manager
        try {
            trustManager.checkClientTrusted(chain, authType);
        }
        catch(CertificateException e) { // Something is lacking from client or intermediary
            throw new UntrustedChainException(true, chain, authType, e);
        }
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) 
        throws CertificateException
    {
        // Use a wrapper so that all logic is in one place
        checkServerTrustedWithHost(chain, authType, null);
    }
    
    public void checkServerTrustedWithHost(X509Certificate[] chain, String authType, 
                                           String hostname) 
        throws CertificateException 
    {
        // Validate chain presence
        if((chain == null) || (chain.length < 1)) { 
            CertificateException cause = new CertificateException("Missing server certificate chain");
            throw new InvalidChainException(false, chain, authType, cause);
        } 
        
        // Chain builder extends the chain with known issuers where possible.
        chain = chainBuilder.buildChain(chain);   
        
        // Check the revocation status of the final chain
        BlacklistStatus status = CertificateBlacklistManager.getBlacklist().checkCertificateChainStatus(chain);
        switch(status) {
            case UNTRUSTED:
                // The host name is checked first, the chain is then reported as untrusted.
                
            case GOOD:
                // The known good is trusted as long as it is validly chained
                // to the trusted cas of the device. And the hostname matches
                // (if a check was specifically requested). That's what follows.                

                // If supplied, verify that hostname matches chain
                if(hostname != null) {
                    boolean hostMismatch;
                    try {
                        hostMismatch = !CertificateHostnameMatcher.matchesHost(hostname, chain[0]);
                    }
                    catch(CertificateParsingException e) {
                        throw new InvalidChainException(false, chain, authType, e);
                    }
                    
                    if(hostMismatch) {
                        throw new HostMismatchException(hostname, chain, authType);
                    }
                }
                
                switch(status) {
                    case UNTRUSTED:
                        throw new UntrustedChainException(false, chain, authType);
                        
                    default:
                        try {
                            // Ensure the chain does fulfil policy of default trust manager
                            trustManager.checkServerTrusted(chain, authType);
                        }
                        catch(CertificateException e) {
                            throw new UntrustedChainException(false, chain, authType, e);
                        }               
                }
                break;
                
            default:
                throw new RevokedChainException(false, chain, authType);
        }     
    }

    public X509Certificate[] getAcceptedIssuers() 
    {
        return trustManager.getAcceptedIssuers();
    }
}
