package miveren.hlibs.java;

import static java.nio.charset.StandardCharsets.UTF_8;
import static miveren.hlibs.java.Await.result;
import static org.junit.Assert.*;

import com.sun.net.httpserver.Headers;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import updateserver.UpdateServer;

/**
 * Net's requests against the update server stand-in on 127.0.0.1, over HTTP and HTTPS; the
 * stand-in keeps each request, so the tests see what went over the wire.
 */
@RunWith(RobolectricTestRunner.class)
// Conscrypt keeps the default trust managers it makes first, so whether the stand-ins' certificate
// is trusted (HostRoute.trust) would hang on which test of the fork used TLS first.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NetTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The agent is read before any test changes it, and tearDown puts it back.
     */
    private final String agent = Net.getUserAgent();
    /**
     * 200,000 bytes give several progress reports and room to resume from 150,000.
     */
    private final byte[] big = new byte[200_000];
    /**
     * Once encoded, the second pair becomes b=x+y%26z: the space turns into + and the & into %26.
     */
    private final String[][] form = {{"a", "1"}, {"b", "x y&z"}};
    private UpdateServer server;
    private String http, https;
    /**
     * taken counts how many of the seen requests next() has already consumed.
     */
    private int taken;

    @Before
    public void setUp() throws Exception {
        File root = tmp.newFolder("www");
        Files.write(new File(root, "reply.txt").toPath(), "hello".getBytes(UTF_8));
        // Seed 1 makes the bytes the same on every run.
        new Random(1).nextBytes(big);
        Files.write(new File(root, "big.bin").toPath(), big);
        server = new UpdateServer(root).start();
        HostRoute.trust(server.keystore, UpdateServer.PASSWORD);
        http = "http://127.0.0.1:" + server.httpPort() + "/";
        https = "https://127.0.0.1:" + server.httpsPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop();
        Net.setUserAgent(agent);
        // These settings live in Net's static state and would otherwise carry over into later
        // tests.
        Net.REFERER = "";
        Net.withAuthorization("");
        Net.enable_cookies = false;
        Net.COOKIES = "";
        Net.force_X = false;
    }

    /** The next request the server answered, in order. */
    private UpdateServer.Seen next() throws InterruptedException {
        // The loop waits until the server has seen more requests than taken, polling every 10 ms,
        // and fails after 10 s.
        for (long end = System.currentTimeMillis() + 10_000; server.seen.size() <= taken; Thread.sleep(10))
            if (System.currentTimeMillis() > end) fail("the server got no request");
        return server.seen.get(taken++);
    }

    /** Method, body and Content-Type of the next request. */
    private String wire() throws InterruptedException {
        UpdateServer.Seen seen = next();
        return seen.method + " " + seen.body + " " + seen.headers.getFirst("Content-Type");
    }

    /**
     * The fallback completes the future with "fallback " and the status code.
     */
    private static Callback<Integer> fallback(CompletableFuture<? super String> f) {
        return code -> f.complete("fallback " + code);
    }

    /**
     * The future is completed with the code, a space and the body, for example "200 hello".
     */
    private static BiCallback<String, Integer> coded(CompletableFuture<? super String> f) {
        return (body, code) -> f.complete(code + " " + body);
    }

    /**
     * Only the 100 percent report completes the future, with the size. Earlier progress is
     * ignored.
     */
    private static TriCallback<Integer, Long, Boolean> done(CompletableFuture<? super Long> f) {
        return (percent, size, known) -> {
            if (percent == 100) f.complete(size);
        };
    }

    @Test
    public void getAndFormPostOverHttpAndHttps() throws Exception {
        // getStringGET is the blocking form, so its request is already in seen when next() runs.
        assertEquals("hello", Net.getStringGET(http + "reply.txt"));
        assertEquals("GET", next().method);
        // This is the wire form of the form pairs: a form POST with the encoded body and the
        // urlencoded Content-Type.
        String post = "POST a=1&b=x+y%26z application/x-www-form-urlencoded";
        for (String base : new String[]{http, https}) {
            assertEquals("hello", result(f -> Net.GET(base + "reply.txt", f::complete)));
            assertEquals("GET", next().method);
            // getString takes the HTTP base and getStringS the HTTPS one, and both send the form
            // the same way.
            assertEquals("hello", base.equals(http) ? Net.getString(base + "reply.txt", form) : Net.getStringS(base + "reply.txt", form));
            assertEquals(post, wire());
            assertEquals("hello", result(f -> Net.POST(base + "reply.txt", form, f::complete)));
            assertEquals(post, wire());
        }
    }

    @Test
    public void jsonRawDeleteAndHeadSendTheirMethodsAndBodies() throws Exception {
        assertEquals("hello", result(f -> Net.JPUT(http + "reply.txt", "{\"n\":1}", f::complete)));
        assertEquals("PUT {\"n\":1} application/json", wire());
        // JPOST sends plain application/json, while JSONPost and JSONPostSync below add
        // charset=UTF-8.
        assertEquals("hello", result(f -> Net.JPOST(https + "reply.txt", "{\"n\":2}", f::complete, () -> f.complete("failed"))));
        assertEquals("POST {\"n\":2} application/json", wire());
        assertEquals("hello", result(f -> Net.JSONPost(https + "reply.txt", "{\"n\":3}", f::complete, () -> f.complete("failed"))));
        assertEquals("POST {\"n\":3} application/json; charset=UTF-8", wire());
        assertEquals("hello", Net.JSONPostSync(http + "reply.txt", "{\"n\":4}"));
        assertEquals("POST {\"n\":4} application/json; charset=UTF-8", wire());

        // Raw sends the method, body and Content-Type it is given, and hands both the body and the
        // code 200 to the callback.
        assertEquals("200 hello", result(f -> Net.Raw(http + "reply.txt", "PUT", "plain", "text/plain", coded(f), fallback(f))));
        assertEquals("PUT plain text/plain", wire());
        assertEquals("200 hello", result(f -> Net.RawPost(https + "reply.txt", "<x/>", "text/xml", coded(f), fallback(f))));
        assertEquals("POST <x/> text/xml", wire());

        assertEquals("hello", result(f -> Net.getStringDELETE(http + "reply.txt", f::complete, fallback(f))));
        assertEquals("DELETE", next().method);
        // HEAD replies carry no body, so the callback receives "".
        assertEquals("", result(f -> Net.getStringHEAD(http + "reply.txt", f::complete, fallback(f))));
        assertEquals("HEAD", next().method);
    }

    @Test
    public void errorStatusesReachTheFallbacksWithTheCodesTheCodeGives() throws Exception {
        // getString and getStringS read the status before the body, so a 404 comes as 404.
        assertEquals("fallback 404", result(f -> Net.getStringGET(http + "missing", false, f::complete, fallback(f))));
        assertEquals("fallback 404", result(f -> Net.getStringGETS(https + "missing", f::complete, fallback(f))));
        assertEquals("fallback 404", result(f -> Net.getStringS(https + "missing", c -> {}, "GET", false, f::complete, fallback(f))));
        // GET turns a 404 into an empty string for its one callback instead of calling a fallback.
        assertEquals("", result(f -> Net.GET(http + "missing", f::complete)));
        // Raw hands the error body and its code to the callback, RawPost the code to the fallback.
        assertEquals("404 not found", result(f -> Net.Raw(http + "missing", "PUT", "x", "text/plain", coded(f), fallback(f))));
        assertEquals("fallback 404", result(f -> Net.RawPost(http + "missing", "x", "text/plain", coded(f), fallback(f))));

        for (String base : new String[]{http, https}) {
            // With form data, both getString and getStringS give the two-argument fallback the
            // code and the error body "not found".
            assertEquals("404 not found", result(f -> {
                BiCallback<Integer, String> fallback = (code, body) -> f.complete(code + " " + body);
                if (base.equals(http)) Net.getString(base + "missing", form, f::complete, fallback, () -> f.complete("caught"));
                else Net.getStringS(base + "missing", form, f::complete, fallback, () -> f.complete("caught"));
            }));
        }
        // The overload with no code fallback runs the last runnable on a 404.
        assertEquals("caught", result(f -> Net.getString(http + "missing", form, f::complete, () -> f.complete("caught"))));
        assertEquals("fallback", result(f -> Net.JPOST(http + "missing", "{}", f::complete, () -> f.complete("fallback"))));
        // A link that cannot be opened gives 400.
        assertEquals("fallback 400", result(f -> Net.getStringGET("no link", false, f::complete, fallback(f))));
    }

    @Test
    public void downloadsReportProgressResumeAndCancel() throws Exception {
        File whole = new File(tmp.getRoot(), "whole.bin");
        List<Integer> percents = Collections.synchronizedList(new ArrayList<>());
        // Every percent is recorded, and the 100 percent report completes the future with the
        // size.
        assertEquals(big.length, (long) result(f -> Net.getFile(http + "big.bin", whole.getPath(), (percent, size, known) -> {
            percents.add(percent);
            if (percent == 100) f.complete(size);
        }, () -> f.complete(-1L))));
        assertArrayEquals(big, Files.readAllBytes(whole.toPath()));
        // The first report is 0, more than three reports arrive, and the third is above the
        // second, so progress rises over the 200,000 bytes.
        assertTrue(percents.toString(), percents.get(0) == 0 && percents.size() > 3 && percents.get(2) > percents.get(1));
        // The request is consumed so that the next one read is the resume.
        next();

        // Resumed over HTTPS from the bytes already on disk.
        File part = new File(tmp.getRoot(), "part.bin");
        // The first 150,000 bytes are already on disk, so the download must ask for the range from
        // 150000 onward and end with the whole file.
        Files.write(part.toPath(), Arrays.copyOf(big, 150_000));
        assertEquals(big.length, (long) result(f -> Net.getFileS(https + "big.bin", part.getPath(), (percent, size, known) -> {
            if (percent == 100) f.complete(size);
        }, () -> f.complete(-1L))));
        assertEquals("bytes=150000-", next().headers.getFirst("Range"));
        assertArrayEquals(big, Files.readAllBytes(part.toPath()));

        // Redirected from HTTPS to HTTP, the resume asks the new link for the rest.
        Files.write(new File(tmp.getRoot(), "www/moved.302").toPath(), (http + "big.bin").getBytes(UTF_8));
        Files.write(part.toPath(), Arrays.copyOf(big, 150_000));
        assertEquals(big.length, (long) result(f -> Net.getFileS(https + "moved.302", part.getPath(), done(f), () -> f.complete(-1L))));
        UpdateServer.Seen a = next(), b = next(); // the 302 and the request it leads to, in either order
        assertEquals("bytes=150000-", (a.path.equals("/big.bin") ? a : b).headers.getFirst("Range"));
        assertArrayEquals(big, Files.readAllBytes(part.toPath()));

        // A server that ignores Range sends the whole file, which replaces the part.
        server.ignoreRange = true;
        Files.write(part.toPath(), Arrays.copyOf(big, 150_000));
        // When Range is ignored, the whole file is written in place of the part rather than added
        // to it, so the file ends byte for byte equal to big.
        assertEquals(big.length, (long) result(f -> Net.getFile(http + "big.bin", part.getPath(), done(f), () -> f.complete(-1L))));
        assertArrayEquals(big, Files.readAllBytes(part.toPath()));

        // Cancelled mid-way on a slow link: the partial file goes and fail runs.
        server.pauseMs = 50;
        File cancelled = new File(tmp.getRoot(), "cancelled.bin");
        CompletableFuture<Boolean> failed = new CompletableFuture<>();
        // result returns at the first report above 0 percent, so the cancel flag is set while the
        // transfer is running.
        result(running -> Net.getFile(http + "big.bin", cancelled.getPath(), (percent, size, known) -> {
            if (percent > 0) running.complete(true);
            if (percent == 100) failed.complete(false);
        }, () -> failed.complete(true)));
        Net.iscancel_getfile = true;
        // The fail runnable completes failed with true, while reaching 100 percent would have
        // completed it with false.
        assertTrue(failed.get(10, TimeUnit.SECONDS));
        assertFalse(cancelled.exists());

        // Cancelled with the caller's stream and no path, fail runs as well.
        CompletableFuture<Boolean> failedOwn = new CompletableFuture<>();
        // The caller opens the stream on the same file, and no path is passed to getFile.
        FileOutputStream own = new FileOutputStream(cancelled);
        result(running -> Net.getFile(own, http + "big.bin", (percent, known) -> {
            if (percent > 0) running.complete(true);
        }, () -> failedOwn.complete(true)));
        Net.iscancel_getfile = true;
        assertTrue(failedOwn.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void cookieRefererBearerAndAgentSettingsGoOut() throws Exception {
        // With cookies enabled, COOKIES, the referer, a bearer token, the agent and force_X all
        // apply to the next request.
        Net.enable_cookies = true;
        Net.COOKIES = "sid=abc";
        Net.REFERER = "https://ref.example/";
        Net.withAuthorization("tok");
        Net.setUserAgent("AntigooTest/1");
        Net.force_X = true;
        assertEquals("hello", result(f -> Net.getStringGETS(https + "reply.txt", f::complete, fallback(f))));
        Headers sent = next().headers;
        assertEquals("sid=abc", sent.getFirst("Cookie"));
        assertEquals("https://ref.example/", sent.getFirst("Referer"));
        assertEquals("Bearer tok", sent.getFirst("Authorization"));
        assertEquals("AntigooTest/1", sent.getFirst("User-Agent"));
        // force_X adds an X-Requested-With header of XMLHttpRequest.
        assertEquals("XMLHttpRequest", sent.getFirst("X-Requested-With"));
    }
}
