package net.rim.protocol.iplayer.connection.handler.device.https;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Matches a host name against the names a server certificate was issued for.
 */
public class CertificateHostnameMatcher 
{
    private static final int SAN_DNS = 2;
    private static final int SAN_IP = 7;

    /**
     * Checks the host against the DNS and IP address subjectAltNames of the certificate; the
     * subject's CN is used only when the certificate has no DNS subjectAltName.
     * 
     * @param host host name or IP address the connection was made to
     * @param cert leaf certificate of the peer
     * @return true if the certificate was issued for the host
     * @throws CertificateParsingException if the names of the certificate cannot be parsed
     */
    public static boolean matchesHost(String host, X509Certificate cert) 
        throws CertificateParsingException 
    {
        boolean hasDnsName = false;
        Collection altNames = cert.getSubjectAlternativeNames();
        if(altNames != null) {
            for(Iterator it = altNames.iterator(); it.hasNext(); ) {
                List altName = (List) it.next();
                int type = ((Integer) altName.get(0)).intValue();
                String name = (String) altName.get(1);
                if(type == SAN_DNS) {
                    hasDnsName = true;
                    if(matchesName(host, name)) {
                        return true;
                    }
                }
                else if((type == SAN_IP) && host.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        if(!hasDnsName) {
            try {
                List rdns = new LdapName(cert.getSubjectX500Principal().getName()).getRdns();
                for(Iterator it = rdns.iterator(); it.hasNext(); ) {
                    Rdn rdn = (Rdn) it.next();
                    if("CN".equalsIgnoreCase(rdn.getType()) && matchesName(host, rdn.getValue().toString())) {
                        return true;
                    }
                }
            }
            catch(InvalidNameException e) {
                throw new CertificateParsingException(e);
            }
        }
        return false;
    }

    /**
     * A '*' matches exactly one label, and only when it is the whole left-most label.
     */
    private static boolean matchesName(String host, String name) 
    {
        if(name.startsWith("*.")) {
            int dot = host.indexOf('.');
            return (dot > 0) && host.substring(dot).equalsIgnoreCase(name.substring(1));
        }
        return host.equalsIgnoreCase(name);
    }
}
