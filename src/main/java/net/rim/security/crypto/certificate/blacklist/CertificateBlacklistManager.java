package net.rim.security.crypto.certificate.blacklist;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import net.rim.application.ipproxyservice.RimPublicProperties;
import net.rim.shared.SharedLogger;

/**
 * System wide certificate blacklist. It is loaded once from the file named by the setting
 * <code>security.certificate.blacklist</code>, whose lines map the SHA-256 fingerprint of a
 * DER encoded certificate (hex, no colons) to GOOD or REVOKED. Without that setting or file
 * the blacklist is empty.
 */
public class CertificateBlacklistManager 
{
    private static CertificateBlacklistManager blacklist;

    private final Map statusByFingerprint = new HashMap(); // by upper case hex fingerprint

    private CertificateBlacklistManager(Properties entries) 
    {
        for(Iterator it = entries.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            String fingerprint = ((String) entry.getKey()).toUpperCase();
            statusByFingerprint.put(fingerprint, BlacklistStatus.valueOf(((String) entry.getValue()).trim()));
        }
    }

    /**
     * @return the system wide blacklist
     */
    public static synchronized CertificateBlacklistManager getBlacklist() 
    {
        if(blacklist == null) {
            Properties entries = new Properties();
            String path = RimPublicProperties.getInstance().getProperty("security.certificate.blacklist");
            if(path != null) {
                try {
                    InputStream in = new FileInputStream(path);
                    try {
                        entries.load(in);
                    }
                    finally {
                        in.close();
                    }
                }
                catch(IOException e) {
                    SharedLogger.log(1, "Certificate blacklist not loaded: " + e.getMessage());
                }
            }
            blacklist = new CertificateBlacklistManager(entries);
        }
        return blacklist;
    }

    /**
     * @param chain certificate chain to check
     * @return REVOKED when any certificate is listed revoked, else GOOD when any is listed good,
     *         else UNTRUSTED
     */
    public BlacklistStatus checkCertificateChainStatus(X509Certificate[] chain) 
        throws CertificateException 
    {
        BlacklistStatus status = BlacklistStatus.UNTRUSTED;
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        }
        catch(NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        }
        for(int i = 0; i < chain.length; i++) {
            String fingerprint = HexFormat.of().withUpperCase().formatHex(digest.digest(chain[i].getEncoded()));
            BlacklistStatus listed = (BlacklistStatus) statusByFingerprint.get(fingerprint);
            if(listed == BlacklistStatus.REVOKED) {
                return listed;
            }
            if(listed == BlacklistStatus.GOOD) {
                status = listed;
            }
        }
        return status;
    }
}
