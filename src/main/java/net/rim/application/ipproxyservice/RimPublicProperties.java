/*
 * Public settings of the service, loaded once from the classpath resource rimpublic.property
 * (java.util.Properties format). Without that resource every key is unset and callers' defaults
 * apply.
 */
package net.rim.application.ipproxyservice;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class RimPublicProperties {
    private static final String RESOURCE = "/rimpublic.property";

    private static RimPublicProperties instance;

    private final Properties properties = new Properties();

    private RimPublicProperties() {
        // The leading slash resolves the resource from the classpath root rather than from this
        // class's package.
        InputStream in = RimPublicProperties.class.getResourceAsStream(RESOURCE);
        if (in != null) {
            try {
                try {
                    properties.load(in);
                } finally {
                    // Closing in the inner finally runs even when load fails; the outer catch
                    // reports errors from both and keeps whatever keys were read.
                    in.close();
                }
            } catch (IOException e) {
                System.err.println("Could not read " + RESOURCE + ": " + e.getMessage());
            }
        }
    }

    /**
     * Synchronized so that concurrent first callers build one instance and the resource is read
     * once.
     */
    public static synchronized RimPublicProperties getInstance() {
        if (instance == null) {
            instance = new RimPublicProperties();
        }
        return instance;
    }

    /**
     * @return the trimmed value, or null when the key is unset
     */
    public String getProperty(String key) {
        String value = properties.getProperty(key);
        return value == null ? null : value.trim();
    }

    public int getIntProperty(String key, int defaultValue) {
        String value = getProperty(key);
        if (value != null) {
            try {
                // A malformed value such as "80a" is reported and the default returned.
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                System.err.println("Invalid integer for " + key + ": " + value);
            }
        }
        return defaultValue;
    }

    public boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = getProperty(key);
        // parseBoolean gives true only for "true" in any case, so "yes" yields false, not the
        // default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
