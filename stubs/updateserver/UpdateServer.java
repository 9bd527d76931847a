// Stand-in for the app update servers: the beta server GetUpdateActivity.HNSV
// ("https://apps.example/apps/"), the server given to GetUpdate.Build(server), and the web servers
// Net talks to. It serves the files of a folder over HTTP and HTTPS, on 127.0.0.1 only.
// Run: java stubs/updateserver/UpdateServer.java <folder>; in a test: new UpdateServer(folder).start(), stop().
package updateserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * GET, POST, PUT and DELETE of /a/b answer the bytes of <folder>/a/b (a request body is read and
 * kept); HEAD answers its headers only. A request with a query, "/a/?q", answers the file
 * "<folder>/a/index.html?q" when there is one (wget's names), else the query is not read.
 * "Range: bytes=N-" answers 206 with the bytes from N, unless ignoreRange is set, like a server
 * without ranges. A file named *.302 answers 302 to the link it holds. A missing file answers 404.
 * With pauseMs set, the body goes out in 16 KiB pieces with that pause between them, like a slow
 * link. Every request is kept in {@link #seen} once its answer is sent.
 */
public class UpdateServer {
    public static final String PASSWORD = "changeit";

    /** One request as it arrived. */
    public static class Seen {
        public final String method, path, body;
        public final Headers headers;

        Seen(String method, String path, Headers headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    public final List<Seen> seen = Collections.synchronizedList(new ArrayList<>());
    public volatile int pauseMs;
    public volatile boolean ignoreRange;
    /** PKCS12 key store (password PASSWORD) holding the certificate the HTTPS side shows. */
    public final File keystore;
    private final File folder;
    private final HttpServer http;
    private final HttpsServer https;

    /**
     * The key store is taken from the system property "stubs.keystore" when it names a file, so
     * every stand-in in one JVM shows the same certificate; otherwise keytool makes one for
     * 127.0.0.1 and the property is set to it.
     */
    public UpdateServer(File folder) throws Exception {
        this.folder = folder;
        this.keystore = selfSigned();
        InetSocketAddress local = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        http = HttpServer.create(local, 50);
        https = HttpsServer.create(local, 50);
        https.setHttpsConfigurator(tls(keystore));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", this::answer);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }));
        }
    }

    /** TLS that shows the certificate of the key store. */
    public static HttpsConfigurator tls(File keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return new HttpsConfigurator(tls);
    }

    public static synchronized File selfSigned() throws Exception {
        String held = System.getProperty("stubs.keystore");
        if (held != null && new File(held).isFile()) return new File(held);
        File ks = File.createTempFile("stub-127.0.0.1-", ".p12");
        ks.delete();
        ks.deleteOnExit();
        String home = System.getProperty("java.home");
        String keytool = new File(home, "bin/keytool").canExecute() ? home + "/bin/keytool" : "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "EC",
                "-groupname", "secp256r1", "-validity", "2", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", ks.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        System.setProperty("stubs.keystore", ks.getPath());
        return ks;
    }

    public static void main(String[] args) throws Exception {
        UpdateServer server = new UpdateServer(new File(args[0])).start();
        System.out.println("UpdateServer serving " + args[0] + " on http://127.0.0.1:" + server.httpPort()
                + "/ and https://127.0.0.1:" + server.httpsPort() + "/ (certificate in " + server.keystore + ")");
    }

    public UpdateServer start() {
        http.start();
        https.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    private void answer(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        try {
            File file = new File(folder, path);
            // Saved the way wget names pages with a query: "<path>?<query>", index.html for a folder.
            File withQuery = new File(folder, (path.endsWith("/") ? path + "index.html" : path) + "?" + query);
            if (query != null && withQuery.isFile()) file = withQuery;
            if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
                byte[] missing = "not found".getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(404, missing.length);
                ex.getResponseBody().write(missing);
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            if (path.endsWith(".302")) {
                ex.getResponseHeaders().set("Location", new String(data, StandardCharsets.UTF_8));
                ex.sendResponseHeaders(302, -1);
                return;
            }
            int from = 0, status = 200;
            String range = ex.getRequestHeaders().getFirst("Range");
            // Only "bytes=N-" is honoured; other range forms, such as "bytes=0-99", get the whole
            // file with 200.
            if (!ignoreRange && range != null && range.matches("bytes=\\d+-")) {
                from = Integer.parseInt(range.substring(6, range.length() - 1));
                if (from >= data.length) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            }
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (method.equals("HEAD")) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length - from));
                ex.sendResponseHeaders(status, -1);
                return;
            }
            ex.sendResponseHeaders(status, data.length - from);
            OutputStream out = ex.getResponseBody();
            for (int at = from; at < data.length; at += 16384) {
                out.write(data, at, Math.min(16384, data.length - at));
                out.flush();
                if (pauseMs > 0) Thread.sleep(pauseMs);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the client left mid-answer, as a cancelled download does
        } finally {
            ex.close();
            seen.add(new Seen(method, ex.getRequestURI().toString(), ex.getRequestHeaders(), body));
        }
    }
}
