package net.rim.security.trust;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * X509 trust manager that supports a validation against a host name.
 */
public interface HostAwareTrustManager extends X509TrustManager 
{
    /**
     * Checks whether the certificate chain provided by a peer is trusted, regarding 
     * specific host name matching. If the host name is null, do not perform a host name
     * matching.
     * @param chain peer certificate chain
     * @param authType key exchange algorithm name
     * @param host host name to match the leaf certificate against
     * @throws CertificateException when peer certificate is distrusted for any reason
     */
    void checkServerTrustedWithHost(X509Certificate[] chain, String authType, String host) 
        throws CertificateException;
}
