/*
 * Checked exception whose four constructors pass any message and cause unchanged to Exception.
 */
package net.rim.security.trust;

/**
 * General checked exception for trust manager related failures.
 */
public class TrustManagerException extends Exception 
{
    private static final long serialVersionUID = -2039979612709765303L;

    /**
     * With neither message nor cause, getMessage and getCause both return null.
     */
    public TrustManagerException() 
    {
    }

    public TrustManagerException(String msg, Throwable cause) 
    {
        super(msg, cause);
    }
    
    public TrustManagerException(String msg) 
    {
        super(msg);
    }    

    public TrustManagerException(Throwable cause) 
    {
        super(cause);
    }    
}
