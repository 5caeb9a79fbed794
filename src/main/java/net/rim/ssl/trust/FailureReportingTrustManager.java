package net.rim.ssl.trust;

import javax.net.ssl.X509TrustManager;

import net.rim.security.trust.CertificateChainException;

/**
 * X509 trust manager that keeps the structured cause of its last failed check.
 */
public interface FailureReportingTrustManager extends X509TrustManager 
{
    /**
     * @return the failure of the last check, or null when it passed
     */
    CertificateChainException getLastFailure();
}
