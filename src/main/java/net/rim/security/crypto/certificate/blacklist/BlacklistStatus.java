package net.rim.security.crypto.certificate.blacklist;

/**
 * Status of a certificate chain in the blacklist: known good, not known at all, or revoked.
 */
public enum BlacklistStatus 
{
    GOOD,
    UNTRUSTED,
    REVOKED
}
