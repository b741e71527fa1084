/*
 * Stand-in for the station's network: the app's fixed https URLs on ap.drasato.co.jp and
 * www.drasato.co.jp are sent to the local stand-in for the station's API server (ApiStandIn),
 * which cannot be had here. Not part of the app.
 */
package apistandin;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Handler for "https" only (the factory returns null for every other protocol, so the JDK's own
 * handlers stay). The station hosts go to http://127.0.0.1:&lt;System property apistandin.port&gt;
 * with the same path and query, read at each call; any other host fails as there is no network here.
 */
public class StationUrlHandler extends URLStreamHandler {

    // www.station.example: the radar image host that TopMainFragment names (no SpAppURL constant)
    static final String[] STATION_HOSTS = {"ap.drasato.co.jp", "www.drasato.co.jp", "www.station.example"};

    /** Installs the factory once per JVM; false when another factory was set before. */
    static boolean install() {
        try {
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    return "https".equalsIgnoreCase(protocol) ? new StationUrlHandler() : null;
                }
            });
            return true;
        } catch (Error e) {
            System.err.println("apistandin: a URLStreamHandlerFactory is already set: " + e);
            return false;
        }
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        String port = System.getProperty(ApiStandIn.PORT_PROPERTY);
        for (String host : STATION_HOSTS) {
            if (host.equalsIgnoreCase(u.getHost())) {
                if (port == null) {
                    throw new IOException("apistandin: server not started (" + u + ")");
                }
                // getFile() is path + "?" + query
                return new URL("http://127.0.0.1:" + port + u.getFile()).openConnection(Proxy.NO_PROXY);
            }
        }
        throw new IOException("apistandin: no network here (" + u.getHost() + ")");
    }
}
