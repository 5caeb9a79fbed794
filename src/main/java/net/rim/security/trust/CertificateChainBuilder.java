package net.rim.security.trust;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * Discovers and builds a certificate chain for a given certificate, using the issuer
 * certificates known to a trust manager.
 */
class CertificateChainBuilder 
{
    private final Map issuersByPrincipal; // by X500Principal   
      
    /**
     * Creates a chain builder object using the trusted root certificates
     * provided by the passed default trust manager
     * 
     * @param tm default trust manager, must not be null
     * @throws GeneralSecurityException if the trust manager is null
     */
    CertificateChainBuilder(X509TrustManager tm) 
        throws GeneralSecurityException 
    {
        if(tm == null) {
            throw new GeneralSecurityException("Default trust manager cannot be null");
        }
        
        // Collect all known issuers
        issuersByPrincipal = new HashMap();
        X509Certificate[] trusted = tm.getAcceptedIssuers();
        for(int i = 0; i < trusted.length; i++) {
            X509Certificate root = trusted[i];
            X500Principal subject = root.getSubjectX500Principal();
            List issuers = (List) issuersByPrincipal.get(subject);
            if(issuers == null) {
                issuers = new ArrayList();
                issuersByPrincipal.put(subject, issuers);
            }
            issuers.add(root);
        }
    }
    
    /**
     * Build a certificate chain. Given the chain passed as parameter, this method will
     * search the current collection of issuer certificates for the issuer of the last
     * certificate in the chain. If one is found, the search is repeated until a self
     * signed certificate is reached, no issuer is found or an issuer has already been
     * visited. If a certificate in the chain is signed by several known issuers, only
     * the first one found is used.
     * 
     * @param raw Raw chain as delivered from server; a null or empty chain is returned as is
     * @return Extended certificate chain, or the raw chain if it could not be extended
     */    
    public X509Certificate[] buildChain(X509Certificate... raw) 
    {
        if(issuersByPrincipal == null) {
            return raw; // Chain builder is disabled
        }
        if((raw == null) || (raw.length == 0)) { 
            return raw; // Not our job to validate the array
        }
        
        List full = null;
        Set visited = null;
        
        // Get tip of raw chain
        X509Certificate next = raw[raw.length - 1];
        X500Principal nextSubject = next.getSubjectX500Principal();
        X500Principal nextIssuer = next.getIssuerX500Principal();
        if(nextIssuer.equals(nextSubject)) {
            return raw; // Is self signed already, not our place to validate
        }
        
        do {
            X509Certificate candidate = null;
            List candidates = (List) issuersByPrincipal.get(nextIssuer);
            if(candidates != null) {
                for(Iterator it = candidates.iterator(); it.hasNext(); ) {
                    X509Certificate cert = (X509Certificate) it.next();
                    if(isSignedBy(next, cert)) {
                        candidate = cert;
                        break;
                    }
                }
            }
                        
            if(candidate != null) {
                if(full == null) {
                    full = new ArrayList(raw.length + 2);
                    full.addAll(Arrays.asList(raw));
                }
                full.add(candidate);
                
                if(visited == null) {
                    visited = new HashSet(3);
                    visited.add(nextSubject);
                }
                
                visited.add(nextIssuer);                    

                next = candidate;
                nextSubject = next.getSubjectX500Principal();
                nextIssuer = next.getIssuerX500Principal();
            }
            else {
               next = null; 
            }
        }
        while((next != null) && 
              !nextIssuer.equals(nextSubject) &&               // (not self signed) AND 
              !visited.contains(nextIssuer));                  // (issuer still to process) 
              
        X509Certificate[] chain = raw; 
        if(full != null) {
            chain = (X509Certificate[]) full.toArray(new X509Certificate[full.size()]);
        }
        return chain;
    }
    
    /**
     * Checks whether a certificate is signed by another certificate
     * @param cert Certificate that might be signed
     * @param signer Certificate that supposedly signed it
     * @return true if cert is signed by signer
     */
    private boolean isSignedBy(X509Certificate cert, X509Certificate signer) 
    {
        boolean valid = false;
        try {
            cert.verify(signer.getPublicKey());
            valid = true;
        }
        catch(GeneralSecurityException e) {
            valid = false; // Some kind of failure, not signed
        }
        return valid;
    }
}
