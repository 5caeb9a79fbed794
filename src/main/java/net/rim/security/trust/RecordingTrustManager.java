package net.rim.security.trust;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import net.rim.ssl.trust.FailureReportingTrustManager;

/**
 * Trust manager wrapper that records failure information in case the underlying trust
 * manager throws an exception. Callers can query the specific failure information
 * for error diagnosis for user notification or logging.
 */
public class RecordingTrustManager implements FailureReportingTrustManager 
{    
    private final X509TrustManager trustManager;  // Wrapped trust manager
    private final String hostname; // Optional
    private CertificateChainException lastFailure;
    
    public RecordingTrustManager(X509TrustManager tm) throws GeneralSecurityException 
    {
        this(tm, null);
    }
    
    public RecordingTrustManager(X509TrustManager tm, String hostname) 
        throws GeneralSecurityException 
    {
        if(tm == null) throw new GeneralSecurityException("Invalid trust manager: null");
        trustManager = tm;
        this.hostname = hostname;
    }
    
    public final void checkClientTrusted(X509Certificate[] chain, String authType) 
        throws CertificateException 
    {
        lastFailure = null; 
        
        try {
            trustManager.checkClientTrusted(chain, authType);
        }
        catch(CertificateChainException e) {       
            lastFailure = e;
            throw e;
        }
        catch(CertificateException e) { // Unstructured for whatever reason
            lastFailure = new UntrustedChainException(true, chain, authType, e);
            throw e;
        }
    }

    public final void checkServerTrusted(X509Certificate[] chain, String authType) 
        throws CertificateException 
    {
        lastFailure = null; 
                
        try {
            // Do the host specific check if host name is specified
            if((hostname != null) && (trustManager instanceof HostAwareTrustManager)) {
                ((HostAwareTrustManager) trustManager).checkServerTrustedWithHost(chain, authType, hostname);
            }
            else {
                trustManager.checkServerTrusted(chain, authType);                  // Fall back
            }
        }
        catch(CertificateChainException e) {       
            lastFailure = e;
            throw e;
        }
        catch(CertificateException e) { // Unstructured for whatever reason
            lastFailure = new UntrustedChainException(false, chain, authType, e);
            throw e;
        }
    }
    
    public X509Certificate[] getAcceptedIssuers() 
    {
        return trustManager.getAcceptedIssuers();
    }
    
    public CertificateChainException getLastFailure() 
    {
        return lastFailure;
    }
}
