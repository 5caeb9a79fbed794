/*
 * Finds the proxy for a URL by running the PAC script at the configured auto-config URL in the
 * nashorn JavaScript engine. The script is loaded on each lookup.
 */
package net.rim.web.autoproxy;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class AutoProxy {
    private static volatile String autoConfigURL;

    public static void setAutoConfigURL(String url) {
        autoConfigURL = url;
    }

    /**
     * @return the result of the script's FindProxyForURL(url, host), such as "PROXY host:port; DIRECT"
     */
    public static String findProxyForUrl(String url) throws IOException, ScriptException, NoSuchMethodException {
        String script;
        InputStream in = new URL(autoConfigURL).openStream();
        try {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
        ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
        engine.eval(script);
        return String.valueOf(((Invocable) engine).invokeFunction("FindProxyForURL", url, new URL(url).getHost()));
    }
}
