package miveren.hlibs.java;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Sends http and https requests for a chosen host to a stand-in on 127.0.0.1, at the JVM's URL
 * level: the connection handed back is the JDK's own, so the code under test runs unchanged. The
 * factory is installed once per JVM (java.net.URL is shared by every test class and class loader
 * of the fork); the routes live in system properties, so they can change at any time.
 */
public final class HostRoute {
    private static final String KEY = "hostroute.";

    /** Routes host to 127.0.0.1:port and trusts the stand-ins' certificate (key store, password). */
    public static void to(String host, int port, File keystore, String password) throws Exception {
        // One property per host, so a later call for the same host replaces its route.
        System.setProperty(KEY + host, "127.0.0.1:" + port);
        install();
        trust(keystore, password);
    }

    /** Makes HTTPS trust the certificate in the key store, for Net's own TLS contexts as well. */
    public static void trust(File keystore, String password) throws Exception {
        // Net builds its own TLS contexts with the default trust managers, which read these.
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", password);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null managers mean the default ones, which read the trust store properties just set.
        tls.init(null, null, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    private static synchronized void install() throws IOException {
        // The marker lives in a system property, not a static field, because every class loader of
        // the fork has its own statics. URL accepts a stream handler factory only once per JVM and
        // throws an Error on a second call.
        if (System.getProperty(KEY + "installed") != null) return;
        // Made before the factory, so they keep the JDK's own handlers.
        URL http = new URL("http://127.0.0.1/"), https = new URL("https://127.0.0.1/");
        // Returning null for other protocols leaves them with the JDK's handlers.
        URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") ? handler(http, 80)
                : protocol.equals("https") ? handler(https, 443) : null);
        System.setProperty(KEY + "installed", "true");
    }

    private static URLStreamHandler handler(URL base, int port) {
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return target(u).openConnection();
            }

            @Override
            protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                return target(u).openConnection(p);
            }

            @Override
            protected int getDefaultPort() {
                return port;
            }

            private URL target(URL u) throws IOException {
                String to = System.getProperty(KEY + u.getHost());
                // Same protocol as base, so the new URL takes base's (the JDK's) handler.
                return new URL(base, to == null ? u.toExternalForm() : u.getProtocol() + "://" + to + u.getFile());
            }
        };
    }
}
