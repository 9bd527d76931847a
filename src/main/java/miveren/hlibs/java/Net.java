/*
 * Static HTTP helpers for asynchronous and blocking GET, DELETE and HEAD requests, form-encoded
 * POSTs, JSON and raw-body sends, and resumable file downloads. Each asynchronous call starts its
 * own Thread and reports only through Callback, BiCallback, TriCallback or Runnable objects, which
 * run on that worker thread. All requests read process-wide static settings that callers change
 * beforehand: timeout, User-Agent, bearer token, Host override, Referer, an X-Requested-With
 * switch and a cookie string. The GET and form paths also write COOKIES back from a Set-Cookie
 * reply. GET, POST and DOWNLOAD first normalize a link with getRealLink and then send https links
 * to the variants that install a TLS context. A running download is stopped through the shared
 * iscancel_getfile flag.
 */
package miveren.hlibs.java;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Every member is static and the class keeps no instance state, so a setting changed here applies
 * to every later request from any thread.
 */
public class Net {
    /**
     * When non-empty, this is sent as the Host header instead of the value built by getHost from
     * the link; the blocking form POSTs and the downloads set no Host header at all.
     */
    public static String HOST = "";
    /**
     * Milliseconds, used as both connect and read timeout by the JSON, Raw and GET-style methods;
     * JSend and the form POSTs use fixed read timeouts instead, and the downloads set none.
     */
    private static int TIMEOUT = 10000;
    /**
     * Sent as User-Agent by every request in this class and replaced through setUserAgent.
     */
    private static String USER_AGENT = "Mozilla/5.0 (Linux; U; Android 2.3; en-us; LG-P930 Build/GRJ90) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
    /**
     * Empty means no Authorization header; otherwise "Bearer " plus this token is added, but only
     * by getString with a method and by the getStringS method variants.
     */
    private static String AUTH_BEARER = "";
    /**
     * Size in bytes of each read chunk in the two download loops.
     */
    public final static int BUFFER_LENGTH = 16384;
    /**
     * When true, the GET, form POST and download methods send COOKIES as the Cookie header, and
     * the GET and form methods replace COOKIES from the reply's Set-Cookie header.
     */
    public static boolean enable_cookies = false;
    /**
     * Sent exactly as stored; the parsing below keeps only the text before the first semicolon of
     * the Set-Cookie values, so it usually holds a single name=value pair.
     */
    public static String COOKIES = "";
    /**
     * When true, the GET and form methods add X-Requested-With: XMLHttpRequest; JSONPost,
     * JSONPostSync, Raw and RawPost add that header whatever this flag says.
     */
    public static boolean force_X = false;
    /**
     * When non-empty, the GET and form methods send it as the Referer header.
     */
    public static String REFERER = "";

    /**
     * Shared by all downloads: each getFile or getFileS call resets it to false before its thread
     * starts, and each loop checks it once per chunk. Setting it true stops every download in
     * flight, while starting another download clears a pending cancel.
     */
    public static Boolean iscancel_getfile = false;

    /**
     * Takes effect for connections configured after the call, because each method reads TIMEOUT
     * when it sets up its connection.
     */
    public static void    setTIMEOUT(int timeout){
        TIMEOUT = timeout;
    }
    /**
     * Sets the shared timeout to 1000 ms; the field starts at 10000 ms.
     */
    public static void    resetTIMEOUT(){
        TIMEOUT = 1000;
    }
    /**
     * Asynchronous JSON POST through JSend with an empty fallback, so a failed request calls
     * nothing.
     */
    public static void JPOST(String link, String data, final Callback<String> callback)
    {
        JSend(link, "POST", data, callback, () -> {
            // fail
        });
    }
    /**
     * Same JSON POST, but failures and error statuses run the given fallback.
     */
    public static void JPOST(String link, String data, final Callback<String> callback, final Runnable fallback)
    {
        JSend(link, "POST", data, callback, fallback);
    }
    /**
     * Asynchronous JSON PUT through JSend; failures are silent, as with the two-callback JPOST.
     */
    public static void JPUT(String link, String data, final Callback<String> callback)
    {
        JSend(link, "PUT", data, callback, () -> {
            // fail
        });
    }

    /**
     * Asynchronous JSON POST whose callback receives the body of a success reply or, when the
     * server answers with an error status, the error body; fallback runs when the connection
     * cannot be opened or any exception occurs.
     */
    public static void JSONPost(final String link, final String data, final Callback<String> callback, final Runnable fallback){
        new Thread(() -> {
            String rel_link = link;
            URL url;
            // A malformed link leaves url null; openConnection below then throws a
            // NullPointerException, which runs fallback and ends the thread.
            try {
                url = new URL(rel_link);
            } catch (MalformedURLException e) {
                url = null;
            }
            InputStream is = null;

            try {
                // The body is encoded once as UTF-8; a null data string throws here into the outer
                // catch, which runs fallback.
                byte[] postData = data.getBytes("UTF-8");
                HttpURLConnection connection;
                try {
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setReadTimeout(TIMEOUT);
                    connection.setConnectTimeout(TIMEOUT);
                } catch (Exception e){
                    if (fallback != null) fallback.run();
                    return;
                }
                // setFollowRedirects is static and changes the default for every HttpURLConnection
                // created later in the process, not only this one.
                HttpURLConnection.setFollowRedirects(true);
                connection.setInstanceFollowRedirects(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Accept-Charset", "UTF-8");

                // Content-Length is the UTF-8 byte count, not the character count: "é" is one
                // character but two bytes.
                connection.setRequestProperty("Content-Length", String.valueOf(postData.length));
                try {
                    connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                    // Failures while setting these headers are only printed, so the request still
                    // goes out without them.
                    if (!HOST.equals(""))
                        connection.setRequestProperty("Host", HOST);
                    else
                        connection.setRequestProperty("Host", getHost(link));
                } catch (Exception e){
                    e.printStackTrace();
                }


                // The body is written and the stream closed before any reading, which sends the
                // request.
                OutputStream os = connection.getOutputStream();
                os.write(postData);
                os.close();
                // getInputStream throws when the status is an error; the error stream then
                // supplies the body, so the callback also receives error pages. getErrorStream can
                // return null, and a null stream makes the reader below throw into the catch,
                // which runs fallback.
                try {

                    // get Input Stream of Wep Page
                    is = connection.getInputStream();

                }catch (IOException exception){
                    // get Error Stream of Wep Page
                    if(connection.getResponseCode() != 200)
                        is = connection.getErrorStream();
                }
                String line;
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                // readLine strips line terminators, so a reply "a\nb" reaches the caller as "ab".
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                // Runs on this worker thread, not on the thread that called JSONPost.
                if (callback != null) callback.call(sb.toString());

            } catch (Exception e) {
                // Catches every Exception, including a NullPointerException from a null url or
                // stream.
                if (fallback != null) fallback.run();
            }
        }).start();
    }
    /**
     * Blocking form of JSONPost: it holds the calling thread for the whole exchange and returns
     * the body or error body, or "" for any failure.
     */
    public static String JSONPostSync(String link, String data){
        String rel_link = link;
        URL url;
        try {
            url = new URL(rel_link);
        } catch (MalformedURLException e) {
            url = null;
        }
        byte[] postData;

        try {
            // A null data string ends the call here with "".
            postData = data.getBytes("UTF-8");
        } catch (Exception e) {
            return "";
        }
        InputStream is = null;

        try {
            HttpURLConnection connection;
            try {
                // A malformed link gives a null url, which makes openConnection throw and returns
                // "".
                connection = (HttpURLConnection) url.openConnection();
            } catch (Exception e){
                return "";
            }
            // The timeouts are set outside the inner try, so a failure here is caught by the outer
            // one and also returns "".
            connection.setReadTimeout(TIMEOUT);
            connection.setConnectTimeout(TIMEOUT);
            HttpURLConnection.setFollowRedirects(true);
            connection.setInstanceFollowRedirects(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Charset", "UTF-8");

            // The header carries the UTF-8 byte count computed above.
            connection.setRequestProperty("Content-Length", String.valueOf(postData.length));
            try {
                connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                if (!HOST.equals(""))
                    connection.setRequestProperty("Host", HOST);
                else
                    connection.setRequestProperty("Host", getHost(link));
            } catch (Exception e){
                e.printStackTrace();
            }


            // Writing and closing the body sends the request before the reply is read.
            OutputStream os = connection.getOutputStream();
            os.write(postData);
            os.close();
            // For an error status the body comes from the error stream, so the returned string can
            // be an error page rather than "".
            try {

                // get Input Stream of Wep Page
                is = connection.getInputStream();

            }catch (IOException exception){
                // get Error Stream of Wep Page
                if(connection.getResponseCode() != 200)
                    is = connection.getErrorStream();
            }
            String line;
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            // Lines are joined without separators, as in JSONPost.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            return sb.toString();

        } catch (Exception e) {
            // Any exception, a null stream included, turns into "".
            return "";
        }
    }
    /**
     * Shared body of JPOST and JPUT: sends data as JSON with a fixed 4000 ms read timeout, no
     * connect timeout and no redirect settings. Only a reply that getInputStream accepts reaches
     * callback; an error status runs fallback without reading its body.
     */
    private static void JSend(String link, final String sendtype, String data, final Callback<String> callback, final Runnable fallback)
    {
        new Thread(() -> {
            byte[] postData;

            try {
                // A null data string leaves postData null here instead of failing at once.
                postData = data.getBytes("UTF-8");
            } catch (Exception e) {
                postData = null;
            }
            URL url = null;

            try {
                try {
                    url = new URL(link);
                } catch (MalformedURLException e) {
                    url = null;
                }
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) url.openConnection();
                } catch (Exception e) {
                    connection = null;
                }
                // connection is null after a malformed link or a failed open; both end in
                // fallback.
                if (connection == null) {
                    if (fallback != null) fallback.run();
                    return;
                }
                // Fixed read timeout; TIMEOUT and setTIMEOUT have no effect on this path.
                connection.setReadTimeout(4000/*milliseconds*/);
                connection.setDoOutput(true);
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setRequestMethod(sendtype);
                connection.setRequestProperty("Accept-Charset", "UTF-8");
                // Both Content-Type and Accept are JSON, but the reply is handed back as raw text.
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                // Byte count of the UTF-8 body.
                connection.setRequestProperty("Content-Length", String.valueOf(postData.length));
                if (!"".equals(HOST))
                    connection.setRequestProperty("Host", HOST);
                else
                    connection.setRequestProperty("Host", getHost(link));
                OutputStream os = connection.getOutputStream();
                // The output stream stays open until after the response is read.
                os.write(postData);
                InputStream is = null;
                try {
                    is = connection.getInputStream();
                } catch (IOException e) {

                }

                // is stays null when getInputStream threw, which includes any error status; the
                // stream and connection are released before fallback runs.
                if (is == null) {
                    os.close();
                    connection.disconnect();
                    if (fallback != null) fallback.run();
                    return;
                }

                String line;
                StringBuilder sb = new StringBuilder();
                // The reply is decoded as UTF-8 whatever charset the server declares.
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                os.close();
                if (callback != null) callback.call(sb.toString());
            } catch (IOException e) {
                if (fallback != null) fallback.run();
            }
        }).start();
    }

    /**
     * Asynchronous request with any method and content type. callback receives the body and status
     * for every reply the server sends, error statuses included; fallback gets 400 whenever the
     * connection cannot be opened or an exception occurs.
     */
    public static void Raw(String link, final String sendtype, String data, String content_type, final BiCallback<String, Integer> callback, final Callback<Integer> fallback)
    {
        new Thread(() -> {

            byte[] postData;

            try {
                // A null data string leaves postData null here.
                postData = data.getBytes("UTF-8");
            } catch (Exception e) {
                postData = null;
            }
            URL url = null;

            try {
                try {
                    url = new URL(link);
                } catch (MalformedURLException e) {
                    url = null;
                }

                HttpURLConnection connection = null;
                try {
                    // With a null url openConnection throws, and fallback receives 400.
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setReadTimeout(TIMEOUT);
                    connection.setConnectTimeout(TIMEOUT);
                } catch (Exception e){
                    if (fallback != null) fallback.call(400);
                    return;
                }

                HttpURLConnection.setFollowRedirects(true);
                connection.setInstanceFollowRedirects(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("User-Agent", USER_AGENT);
                // content_type is passed through unchanged; the body itself is always encoded as
                // UTF-8.
                connection.setRequestProperty("Content-Type", content_type);
                connection.setRequestMethod(sendtype);
                connection.setRequestProperty("Accept-Charset", "UTF-8");

                connection.setRequestProperty("Content-Length", String.valueOf(postData.length));
                try {
                    connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                    if (!HOST.equals(""))
                        connection.setRequestProperty("Host", HOST);
                    else
                        connection.setRequestProperty("Host", getHost(link));
                } catch (Exception e){
                    e.printStackTrace();
                }


                OutputStream os = connection.getOutputStream();
                os.write(postData);
                os.close();
                InputStream is = null;
                // getResponseCode sends the request and reads the status before getInputStream, so
                // respCode holds the real status even when getInputStream throws.
                int respCode = connection.getResponseCode();
                try {

                    // get Input Stream of Wep Page
                    is = connection.getInputStream();

                }catch (IOException exception){
                    // Reading the status again returns the value already received.
                    respCode = connection.getResponseCode();
                    // get Error Stream of Wep Page
                    if(respCode != 200)
                        is = connection.getErrorStream();
                }

                String line;
                StringBuilder sb = new StringBuilder();
                // A null stream makes this throw, and fallback then receives 400.
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                // A 404 with the error body "not found" arrives here as ("not found", 404), not at
                // fallback.
                if (callback != null) callback.call(sb.toString(), respCode);
            } catch (Exception e) {

                // The code passed is always 400, not the status the server sent.
                if (fallback != null) fallback.call(400);

            }
        }).start();

    }
    /**
     * Asynchronous POST with a caller-chosen content type. callback gets the body and status only
     * for codes 200 through 300; any other status goes to fallback with its code, and that body is
     * not read.
     */
    public static void RawPost(String link, String data, String content_type, final BiCallback<String, Integer> callback, final Callback<Integer> fallback)
    {
        new Thread(() -> {

            byte[] postData;

            try {
                postData = data.getBytes("UTF-8");
            } catch (Exception e) {
                postData = null;
            }
            URL url = null;

            // Starting at 400 means a failure before the status is read reports 400; after the
            // status is known, fallback receives the real code.
            int respCode = 400;
            try {
                try {
                    url = new URL(link);
                } catch (MalformedURLException e) {
                    url = null;
                }

                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setReadTimeout(TIMEOUT);
                    connection.setConnectTimeout(TIMEOUT);
                } catch (Exception e) {
                    // A malformed link or failed open reports 400.
                    if (fallback != null) fallback.call(400);
                    return;
                }

                HttpURLConnection.setFollowRedirects(true);
                connection.setInstanceFollowRedirects(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setRequestProperty("Content-Type", content_type);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Accept-Charset", "UTF-8");

                connection.setRequestProperty("Content-Length", String.valueOf(postData.length));
                try {
                    connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                    if (!HOST.equals(""))
                        connection.setRequestProperty("Host", HOST);
                    else
                        connection.setRequestProperty("Host", getHost(link));
                } catch (Exception e){
                    e.printStackTrace();
                }


                // The body is written and closed before the status is read.
                OutputStream os = connection.getOutputStream();
                os.write(postData);
                os.close();

                InputStream is = null;
                // The status is read before getInputStream, so the empty catch below only leaves
                // is null for a reply the range check then rejects.
                respCode = connection.getResponseCode();
                try {

                    // get Input Stream of Wep Page
                    is = connection.getInputStream();

                }catch (IOException exception){
                }

                // The range is inclusive: 201 and 300 read the body, while 404 calls fallback(404)
                // without reading it.
                if (!(respCode >= 200 && respCode <= 300)) {
                    if (fallback != null) fallback.call(respCode);
                    return;
                }
                String line;
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                if (callback != null) callback.call(sb.toString(), respCode);
            } catch (Exception e) {

                // respCode here is 400 if the status was never read, otherwise the status the
                // server sent.
                if (fallback != null) fallback.call(respCode);

            }
        }).start();

    }

    /**
     * Fetches link with a plain GET without redirects and logs the body at warning level under the
     * tag "Network"; no fallback is passed, so a failure does nothing.
     */
    public static void testLink(final String link, final Callback<Boolean> callback){
        getStringGET(link, false, data -> {
            // success
            Log.w("Network", data);
        }, null);
    }

    private static String getHost(String link){
        String get_link;
        get_link = link.replace("http://", "");
        get_link = get_link.replace("https://", "");
        return S.getTo(get_link, "/");
    }
    public static String getRealLink(String link){
        if (link.startsWith("://")) {
            link = "https"+link;
        } else if (link.startsWith(":/")) {
            link = "http://"+ link.substring(2);
        }
        return link;
    }
    /**
     * The scheme test is case-insensitive; a "://" link counts as secure because getRealLink turns
     * it into https.
     */
    public static boolean isSecureLink(String link){
        return link.toLowerCase().startsWith("https://") || link.startsWith("://");
    }
    /**
     * Blocking GET that returns the body, the error body for an error status, or "" when the link
     * cannot be opened or an I/O error occurs.
     */
    public static String getStringGET(final String link)
    {
        InputStream is = null;


        URL url;
        try {
            // A malformed link leaves url null, so openConnection throws and the method returns
            // "".
            url = new URL(link);
        } catch (MalformedURLException e) {
            url = null;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
        } catch (Exception e){
            return "";
        }
        try{
            connection.setReadTimeout(TIMEOUT);
            connection.setConnectTimeout(TIMEOUT);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            // Only this connection is told to follow redirects; the process-wide default is not
            // touched here.
            connection.setInstanceFollowRedirects(true);
            if (!REFERER.equals("")){
                connection.setRequestProperty("Referer", REFERER);
            }
            if (force_X){
                connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            }
            if (enable_cookies){
                connection.setRequestProperty("Cookie", COOKIES);
            }
            if (!HOST.equals(""))
                connection.setRequestProperty("Host", HOST);
            else
                connection.setRequestProperty("Host", getHost(link));

            try {
                // get Input Stream of Wep Page
                is = connection.getInputStream();

            }catch (IOException exception){
                // get Error Stream of Wep Page
                if(connection.getResponseCode() != 200)
                    is = connection.getErrorStream();
            }

            // The response headers are available once the stream above has been requested, so the
            // cookie can be taken from success and error replies alike.
            if (enable_cookies) {
                for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                    if (entry.getKey() == null) continue;
                    // The key match is exact and case-sensitive; the null key belongs to the
                    // status line and is skipped. Only the first matching entry is used.
                    if (entry.getKey().equals("Set-Cookie")) {
                        // The value list prints as "[sid=abc; Path=/]"; splitting on ";" gives
                        // "[sid=abc", and dropping "[" leaves "sid=abc".
                        COOKIES = entry.getValue().toString().split(";")[0].replace("[", "");
                        break;
                    }
                }
            }
        }
        catch (IOException e)
        {
            // Failures from setRequestMethod, getResponseCode or getErrorStream all return "".
            return "";
        }

        try{
            String line;
            StringBuilder sb = new StringBuilder();
            // A null stream throws here and returns "".
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            return sb.toString();

        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * Asynchronous GET without redirects and without a fallback, so a failure or error status
     * produces no callback at all.
     */
    public static void getStringGET(final String link, final Callback<String> success)
    {
        getStringGET(link, false, success, null);

    }
    /**
     * Normalizes the link, then uses the https or plain GET variant without redirects. Any failure
     * or non-2xx status calls success with "", so success is the only callback and an error body
     * is dropped.
     */
    public static void GET(final String link, final Callback<String> success)
    {
        String link2 = getRealLink(link);
        if (isSecureLink(link2)){
            getStringGETS(link2, success, code -> success.call(""));
        } else {
            getStringGET(link2, false, success, code -> success.call(""));
        }
    }

    /**
     * Normalized form POST through the https or plain form method; failures call success with "".
     */
    public static void POST(final String link, final String[][] params, final Callback<String> success)
    {
        String link2 = getRealLink(link);
        if (isSecureLink(link2)){
            getStringS(link2, params, success);
        } else {
            getString(link2, params, success);
        }
    }


    /**
     * Adapts the two-value progress callback to the three-value one by dropping the byte count;
     * there is no FileOutputStream, so savePath receives the data.
     */
    public static void getFile(String url, String savePath, final BiCallback<Integer, Boolean> callback, final Runnable fail)
    {
        getFile(null, url, savePath, (percent, size, sizeKnown) -> callback.call(percent, sizeKnown), fail);
    }

    /**
     * The token is kept for every later getString and getStringS method request; an empty string
     * turns the Authorization header off again.
     */
    public static void withAuthorization(String token){
        AUTH_BEARER = token;
    }

    /**
     * Delegates to getString with method "GET".
     */
    public static void getStringGET(final String link, final boolean followRedirect, final Callback<String> success, final Callback<Integer> fallback)
    {
        getString(link, "GET", followRedirect, success, fallback);
    }

    /**
     * Normalizes the link and downloads it to savePath, resuming from an existing file; https
     * links go through getFileS and its TLS setup, the rest through getFile.
     */
    public static void DOWNLOAD(String link, String savePath, final BiCallback<Integer, Boolean> callback, final Runnable fallback){
        String link2 = getRealLink(link);
        if (isSecureLink(link2)){
            // The lambda drops the byte count so the two-value callback fits getFileS.
            getFileS(link2, savePath, (percent, size, sizeKnown) -> callback.call(percent, sizeKnown), fallback);
        } else {
            getFile(link2, savePath, callback, fallback);
        }
    }

    /**
     * Core asynchronous request for GET, DELETE and HEAD. A status from 200 through 300 sends the
     * whole body to success; any other status goes to fallback with its code, and an open failure
     * to fallback with 400. https links also work here because HttpsURLConnection extends
     * HttpURLConnection.
     */
    public static void getString(final String link, final String method, final boolean followRedirect, final Callback<String> success, final Callback<Integer> fallback)
    {
        new Thread(() -> {
            InputStream is = null;

            URL url = null;
            try {
                url = new URL(link);
            } catch (MalformedURLException e) {
                url = null;
            }

            HttpURLConnection connection = null;
            try {
                // A null url from a malformed link throws here and reports 400.
                connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(TIMEOUT);
                connection.setConnectTimeout(TIMEOUT);
            } catch(Exception e){
                if (fallback != null) fallback.call(400);
                return;
            }
            // Starting at 200 means an exception before the status is read reaches fallback with
            // 200.
            int respCode = 200;
            try {
                // When false nothing is changed, so the connection keeps the process-wide default
                // of setFollowRedirects, which is true unless changed.
                if (followRedirect){
                    HttpURLConnection.setFollowRedirects(true);
                    connection.setInstanceFollowRedirects(true);
                }
                connection.setRequestProperty("User-Agent", USER_AGENT);
                // Set only when withAuthorization stored a non-empty token.
                if (!AUTH_BEARER.equals("")){
                    connection.setRequestProperty("Authorization", "Bearer " + AUTH_BEARER);
                }
                connection.setRequestMethod(method);
                connection.setRequestProperty("Accept-Charset", "UTF-8");
                // A failure while setting these optional headers is printed and the request
                // continues.
                try {
                    if (!REFERER.equals("")){
                        connection.setRequestProperty("Referer", REFERER);
                    }
                    if (force_X){
                        connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                    }
                    if (enable_cookies){
                        connection.setRequestProperty("Cookie", COOKIES);
                    }
                    if (!HOST.equals(""))
                        connection.setRequestProperty("Host", HOST);
                    else
                        connection.setRequestProperty("Host", getHost(link));
                } catch(Exception e){
                    e.printStackTrace();
                }
                try {
                    // The status is read first, so an error status, where getInputStream throws,
                    // still reaches the fallback with its real code.
                    respCode = connection.getResponseCode();
                    // get Input Stream of Wep Page
                    is = connection.getInputStream();
                }catch (IOException exception){
                }

                // Same parsing as in the blocking GET: the first "Set-Cookie" entry replaces
                // COOKIES, for example "[sid=abc; Path=/]" gives "sid=abc".
                if (enable_cookies) {
                    for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                        if (entry.getKey() == null) continue;
                        if (entry.getKey().equals("Set-Cookie")) {
                            COOKIES = entry.getValue().toString().split(";")[0].replace("[", "");
                            break;
                        }
                    }
                }
                // Inclusive range: 204 reads an empty body and calls success with "", while 404
                // calls fallback(404).
                if (respCode >= 200 && respCode <= 300) {
                    String line;
                    StringBuilder sb = new StringBuilder();
                    // If getInputStream threw despite a code in range, is is null and the throw
                    // here sends respCode to fallback.
                    BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();

                    if (success != null) success.call(sb.toString());
                } else {
                    if (fallback != null) fallback.call(respCode);
                }
            } catch (Exception e) {
                // respCode is the status read from the server, or 200 if the failure came first.
                if (fallback != null) fallback.call(respCode);
            }
        }).start();
    }
    /**
     * Delegates to getString with DELETE and no redirect handling.
     */
    public static void getStringDELETE(final String link, final Callback<String> success, final Callback<Integer> fallback)
    {
        getString(link, "DELETE", false, success, fallback);
    }
    /**
     * A HEAD reply has no body, so success receives "".
     */
    public static void getStringHEAD(final String link, final Callback<String> success, final Callback<Integer> fallback)
    {
        getString(link, "HEAD", false, success, fallback);
    }
    /**
     * https GET without redirect handling.
     */
    public static void getStringGETS(final String link, final Callback<String> success, final Callback<Integer> fallback)
    {
        getStringGETS(link, false, success, fallback);

    }
    /**
     * Same flow as getString, but the connection is cast to HttpsURLConnection and given a TLSv1.3
     * context. An http link fails that cast inside the open try and reports 400.
     */
    public static void getStringS(final String link, final String method, final boolean followRedirect, final Callback<String> success, final Callback<Integer> fallback)
    {
        new Thread(() -> {
            InputStream is = null;

            URL url = null;
            try {
                url = new URL(link);
            } catch (MalformedURLException e) {
                url = null;
            }

            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) url.openConnection();
                connection.setReadTimeout(TIMEOUT);
                connection.setConnectTimeout(TIMEOUT);
            } catch(Exception e){
                if (fallback != null) fallback.call(400);
                return;
            }
            int respCode = 200;
            try {
                try {

                    // Null key and trust managers mean the platform defaults. getInstance throws
                    // where TLSv1.3 is not supported; the empty catch then leaves the connection's
                    // default socket factory in place.
                    String TLS = "TLSv1.3";
                    final SSLContext sslContext = SSLContext.getInstance(TLS);
                    sslContext.init(null, null, new SecureRandom());
                    connection.setSSLSocketFactory(sslContext.getSocketFactory());
                } catch (Exception e){

                }
                // When false the connection keeps the process-wide redirect default.
                if (followRedirect){
                    HttpURLConnection.setFollowRedirects(true);
                    connection.setInstanceFollowRedirects(true);
                }
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setRequestMethod(method);
                connection.setRequestProperty("Accept-Charset", "UTF-8");
                // Bearer header from withAuthorization.
                if (!AUTH_BEARER.equals("")){
                    connection.setRequestProperty("Authorization", "Bearer " + AUTH_BEARER);
                }
                try {
                    if (!REFERER.equals("")){
                        connection.setRequestProperty("Referer", REFERER);
                    }
                    if (force_X){
                        connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                    }
                    if (enable_cookies){
                        connection.setRequestProperty("Cookie", COOKIES);
                    }
                    if (!HOST.equals(""))
                        connection.setRequestProperty("Host", HOST);
                    else
                        connection.setRequestProperty("Host", getHost(link));
                } catch(Exception e){
                    e.printStackTrace();
                }
                try {
                    // The status is read before getInputStream, which throws on an error status,
                    // so the fallback receives the real code.
                    respCode = connection.getResponseCode();
                    // get Input Stream of Wep Page
                    is = connection.getInputStream();
                }catch (IOException exception){
                }

                // The first exact "Set-Cookie" entry replaces COOKIES, as in getString.
                if (enable_cookies) {
                    for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                        if (entry.getKey() == null) continue;
                        if (entry.getKey().equals("Set-Cookie")) {
                            COOKIES = entry.getValue().toString().split(";")[0].replace("[", "");
                            break;
                        }
                    }
                }
                // Codes 200 through 300 go to success with the body; the rest go to fallback with
                // their code.
                if (respCode >= 200 && respCode <= 300) {
                    String line;
                    StringBuilder sb = new StringBuilder();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();

                    if (success != null) success.call(sb.toString());
                } else {
                    if (fallback != null) fallback.call(respCode);
                }
            } catch (Exception e) {
                // respCode is 200 when the failure came before the status was read.
                if (fallback != null) fallback.call(respCode);
            }
        }).start();
    }
    /**
     * Like the other getStringS, except that no TLS context is installed and config may change the
     * connection first. config runs after the method and Authorization header but before Referer,
     * X-Requested-With, Cookie and Host, so those later calls replace any same-named header config
     * set.
     */
    public static void getStringS(final String link, Callback<HttpURLConnection> config, final String method, final boolean followRedirect, final Callback<String> success, final Callback<Integer> fallback)
    {
        new Thread(() -> {
            InputStream is = null;

            URL url = null;
            try {
                url = new URL(link);
            } catch (MalformedURLException e) {
                url = null;
            }

            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) url.openConnection();
                connection.setReadTimeout(TIMEOUT);
                connection.setConnectTimeout(TIMEOUT);
            } catch(Exception e){
                if (fallback != null) fallback.call(400);
                return;
            }
            int respCode = 200;
            try {
                if (followRedirect){
                    HttpURLConnection.setFollowRedirects(true);
                    connection.setInstanceFollowRedirects(true);
                }
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setRequestMethod(method);
                connection.setRequestProperty("Accept-Charset", "UTF-8");
                if (!AUTH_BEARER.equals("")){
                    connection.setRequestProperty("Authorization", "Bearer " + AUTH_BEARER);
                }
                // config is called unconditionally; a null config throws into the outer catch,
                // which calls fallback with 200.
                config.call(connection);
                try {
                    if (!REFERER.equals("")){
                        connection.setRequestProperty("Referer", REFERER);
                    }
                    if (force_X){
                        connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                    }
                    if (enable_cookies){
                        connection.setRequestProperty("Cookie", COOKIES);
                    }
                    if (!HOST.equals(""))
                        connection.setRequestProperty("Host", HOST);
                    else
                        connection.setRequestProperty("Host", getHost(link));
                } catch(Exception e){
                    e.printStackTrace();
                }
                try {
                    // The status comes first, so an error status reaches the fallback with its code.
                    respCode = connection.getResponseCode();
                    // get Input Stream of Wep Page
                    is = connection.getInputStream();
                }catch (IOException exception){
                }

                // COOKIES is replaced from the first exact "Set-Cookie" entry.
                if (enable_cookies) {
                    for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                        if (entry.getKey() == null) continue;
                        if (entry.getKey().equals("Set-Cookie")) {
                            COOKIES = entry.getValue().toString().split(";")[0].replace("[", "");
                            break;
                        }
                    }
                }
                // Inclusive success range, as in the other request methods.
                if (respCode >= 200 && respCode <= 300) {
                    String line;
                    StringBuilder sb = new StringBuilder();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();

                    if (success != null) success.call(sb.toString());
                } else {
                    if (fallback != null) fallback.call(respCode);
                }
            } catch (Exception e) {
                if (fallback != null) fallback.call(respCode);
            }
        }).start();
    }
    /**
     * Delegates to getStringS with method "GET".
     */
    public static void getStringGETS(final String link, final boolean followRedirect, final Callback<String> success, final Callback<Integer> fallback)
    {
        getStringS(link, "GET", followRedirect, success, fallback);

    }

    /**
     * https form POST where every failure calls success with "", so the caller sees only one
     * callback.
     */
    public static void getStringS(final String link, final String[][] params, final Callback<String> success)
    {
        getStringS(link, params, success, () -> success.call(""));

    }

    /**
     * The Runnable is passed as onCatch; with no BiCallback, an error status leaves the stream
     * null, and onCatch runs.
     */
    public static void getStringS(final String link, final String[][] params, final Callback<String> success, final Runnable fallback)
    {
        getStringS(link, params, success, null, fallback);
    }

    /**
     * Asynchronous https form POST. The result goes to success with the body, to fallback with the
     * status and error body, or to onCatch when the request cannot be made or read.
     */
    public static void getStringS(final String link, final String[][] params, final Callback<String> success, final BiCallback<Integer, String> fallback, final Runnable onCatch)
    {
        new Thread(() -> {
            try {
                StringBuilder sb = new StringBuilder();
                if (params != null)
                for(String[] p : params) {
                    try {
                        if (p != null && p.length == 2)
                            sb.append(p[0] + "=" + URLEncoder.encode(p[1], "UTF-8") + "&");
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // Drops the final "&"; with no usable entries sb stays empty and data is "".
                if (sb.length() != 0) sb.deleteCharAt(sb.length() - 1);

                String data = sb.toString();

                URL url = null;
                try {
                    url = new URL(link);
                } catch (MalformedURLException e) {
                    url = null;
                }

                InputStream is = null;

                HttpsURLConnection connection = null;
                try {

                    connection = (HttpsURLConnection) url.openConnection();
                } catch (Exception e){
                    connection = null;
                }
                // null after a malformed link, a failed open, or an http link that cannot be cast
                // to HttpsURLConnection.
                if (connection == null) {
                    if (onCatch != null) {
                        onCatch.run();
                    }
                    return;
                }
                try {

                    // Same TLS setup as in getStringS with a method; a failure keeps the default
                    // socket factory.
                    String TLS = "TLSv1.3";
                    final SSLContext sslContext = SSLContext.getInstance(TLS);
                    sslContext.init(null, null, new SecureRandom());
                    connection.setSSLSocketFactory(sslContext.getSocketFactory());
                } catch (Exception e){

                }
                // Fixed 30 s read timeout with no connect timeout; TIMEOUT is not used.
                connection.setReadTimeout(30000 /*milliseconds*/);
                connection.setDoOutput(true);
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Accept-Charset", "UTF-8");

                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The header carries the character count of data.
                connection.setRequestProperty("Content-Length", String.valueOf(data.length()));
                if (!REFERER.equals("")) {
                    connection.setRequestProperty("Referer", REFERER);
                }
                if (force_X) {
                    connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                }
                if (enable_cookies) {
                    connection.setRequestProperty("Cookie", COOKIES);
                }
                if (!"".equals(HOST))
                    connection.setRequestProperty("Host", HOST);
                else
                    connection.setRequestProperty("Host", getHost(link));

                OutputStream os = null;
                // With no parameters no body is written and os stays null; the later close checks
                // rely on that.
                if (data.length() > 0) {
                    os = connection.getOutputStream();
                    os.write(data.getBytes());
                }
                // Stays 200 unless the error branch reads the status, so any reply that
                // getInputStream accepts counts as 200 below.
                int respCode = 200;

                try {
                    // get Input Stream of Wep Page
                    is = connection.getInputStream();

                } catch (IOException exception) {
                    // The status and error body are fetched only when fallback is set; without it
                    // an error status leaves is null, and onCatch runs.
                    if (fallback != null) {
                        respCode = connection.getResponseCode();
                        // get Error Stream of Wep Page
                        if (respCode != 200)
                            is = connection.getErrorStream();
                    }
                }

                // COOKIES is replaced from the first exact "Set-Cookie" entry, for success and
                // error replies alike.
                if (enable_cookies) {
                    for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                        if (entry.getKey() == null) continue;
                        if (entry.getKey().equals("Set-Cookie")) {
                            COOKIES = entry.getValue().toString().split(";")[0].replace("[", "");
                            break;
                        }
                    }
                }

                // A null stream means no body can be read: the request stream is closed and
                // onCatch runs.
                if (is == null) {
                    if (os != null) os.close();
                    if (onCatch != null) {
                        onCatch.run();
                    }
                    return;
                }

                String line;
                sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                if (os != null) os.close();
                // A 404 with fallback set gives fallback(404, errorBody). With success null, even
                // a 200 reply goes to fallback as (200, body).
                if (success != null && respCode == 200) success.call(sb.toString());
                else if (fallback != null) fallback.call(respCode, sb.toString());
            }
            catch (IOException e)
            {
                // Only IOException is caught here; other exceptions end the worker thread without
                // any callback.
                if (onCatch != null) {
                    onCatch.run();
                }
            }
        }).start();
    }
    /**
     * Synchronous form POST. It returns "" on IOException and for a link that cannot be opened.
     */
    public static String getStringS(final String link, final String[][] params)
    {
        // data is declared outside the try so the catch can still see it.
        String data = "";
        try {

            StringBuilder sb = new StringBuilder();
            if (params != null)
                for(String[] p : params) {
                    try {
                        // Same encoding as the async form POST: key as given, value URL-encoded,
                        // joined with "&".
                        sb.append(p[0] + "=" + URLEncoder.encode(p[1], "UTF-8") + "&");
                    } catch (UnsupportedEncodingException ignored) {}
                }
            if(sb.length() != 0) sb.deleteCharAt(sb.length()-1);

            data = sb.toString();

            URL url = null;
            try {
                url = new URL(link);
            } catch (MalformedURLException e) {
                url = null;
            }

            InputStream is = null;

            HttpsURLConnection connection = null;
            try {
                // An http link fails the cast to HttpsURLConnection here and the method returns
                // "".
                connection = (HttpsURLConnection) url.openConnection();
            } catch (Exception e){
                e.printStackTrace();
                connection = null;
            }
            if (connection == null) return "";
            // Fixed 4000 ms read timeout, no connect timeout and no Host header on this path.
            connection.setReadTimeout(4000);
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Charset", "UTF-8");

            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", String.valueOf(data.length()));
            if (!REFERER.equals("")){
                connection.setRequestProperty("Referer", REFERER);
            }
            if (force_X){
                connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            }
            if (enable_cookies){
                connection.setRequestProperty("Cookie", COOKIES);
            }

            // The body is written even when data is empty.
            OutputStream os = connection.getOutputStream();
            os.write(data.getBytes());
            // An error status gives the error body, so the returned string can be an error page.
            try {
                // get Input Stream of Wep Page
                is = connection.getInputStream();

            }catch (IOException exception){
                // get Error Stream of Wep Page
                if(connection.getResponseCode() != 200)
                    is = connection.getErrorStream();
            }

            // COOKIES is replaced from the first exact "Set-Cookie" entry.
            if (enable_cookies) {
                for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                    if (entry.getKey() == null) continue;
                    if (entry.getKey().equals("Set-Cookie")) {
                        COOKIES = entry.getValue().toString().split(";")[0].replace("[", "");
                        break;
                    }
                }
            }

            if (is == null) return "";

            String line;
            sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            // The request stream is closed only after the reply has been read.
            os.close();
            return sb.toString();

        }
        catch (IOException e)
        {
            // Only IOExceptions whose message begins with "Cleartext HTTP" are logged; every
            // IOException returns "".
            if (e.getMessage() != null && e.getMessage().startsWith("Cleartext HTTP")){
                Log.e("Fucking Google", e.getMessage());
            }
            return "";
        }
    }

    /**
     * Plain form POST where every failure calls success with "".
     */
    public static void getString(final String link, final String[][] params, final Callback<String> success)
    {
        getString(link, params, success, () -> success.call(""));

    }

    /**
     * The Runnable becomes onCatch, with no BiCallback, so error statuses also end in onCatch.
     */
    public static void getString(final String link, final String[][] params, final Callback<String> success, final Runnable onCatch)
    {
        getString(link, params, success, null, onCatch);
    }

    /**
     * success is null, so every reply that is read, 200 included, goes to fallback as (code,
     * body).
     */
    public static void getString(final String link, final String[][] params, final BiCallback<Integer, String> fallback, final Runnable onCatch)
    {
        getString(link, params, null, fallback, onCatch);
    }

    /**
     * Same flow as the https form POST, using a plain HttpURLConnection and no TLS setup; https
     * links still open, with the default TLS settings.
     */
    public static void getString(final String link, final String[][] params, final Callback<String> success, final BiCallback<Integer, String> fallback, final Runnable onCatch)
    {

        new Thread(() -> {
            try {
                StringBuilder sb = new StringBuilder();
                if (params != null)
                for(String[] p : params) {
                    try {
                        // Only non-null two-element entries are added; the key is used as given
                        // and the value is URL-encoded.
                        if (p != null && p.length == 2)
                            sb.append(p[0] + "=" + URLEncoder.encode(p[1], "UTF-8") + "&");
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // Removes the trailing "&" left by the last entry.
                if(sb.length() != 0) sb.deleteCharAt(sb.length() - 1);

                String data = sb.toString();

                URL url = null;
                try {
                    url = new URL(link);
                } catch (MalformedURLException e) {
                    url = null;
                }

                InputStream is = null;

                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) url.openConnection();
                } catch (Exception e){
                    connection = null;
                }

                // A malformed link or failed open runs onCatch and stops.
                if (connection == null) {
                    if (onCatch != null) {
                        onCatch.run();
                    }
                    return;
                }
                // Fixed 30 s read timeout; TIMEOUT does not apply.
                connection.setReadTimeout(30000 /*milliseconds*/);
                connection.setDoOutput(true);
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Accept-Charset", "UTF-8");

                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Length", String.valueOf(data.length()));
                if (!REFERER.equals("")){
                    connection.setRequestProperty("Referer", REFERER);
                }
                if (force_X){
                    connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                }
                if (enable_cookies){
                    connection.setRequestProperty("Cookie", COOKIES);
                }
                if (!"".equals(HOST))
                    connection.setRequestProperty("Host", HOST);
                else
                    connection.setRequestProperty("Host", getHost(link));

                OutputStream os = null;
                // No parameters means no body and a null os.
                if (data.length() > 0) {
                    os = connection.getOutputStream();
                    os.write(data.getBytes());
                }
                // Remains 200 when getInputStream succeeds, so those replies go to success.
                int resp_code = 200;
                try {
                    // get Input Stream of Wep Page
                    is = connection.getInputStream();
                }catch (IOException exception){
                    // get Error Stream of Wep Page
                    if (fallback != null) {
                        // Fetched only when fallback exists; without it an error status leads to
                        // onCatch.
                        resp_code = connection.getResponseCode();
                        if (resp_code != 200)
                            is = connection.getErrorStream();
                    }
                }

                // COOKIES is replaced from the first exact "Set-Cookie" entry.
                if (enable_cookies) {
                    for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                        if (entry.getKey() == null) continue;
                        if (entry.getKey().equals("Set-Cookie")) {
                            COOKIES = entry.getValue().toString().split(";")[0].replace("[", "");
                            break;
                        }
                    }
                }

                // With no stream to read, onCatch runs after the request stream is closed.
                if (is == null) {
                    if (os != null) os.close();
                    if (onCatch != null) {
                        onCatch.run();
                    }
                    return;
                }

                String line;
                sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                if (os != null) os.close();
                // For example, a 500 with fallback set calls fallback(500, errorBody); a 200 with
                // success null goes to fallback as (200, body).
                if (success != null && resp_code == 200) success.call(sb.toString());
                else if (fallback != null) fallback.call(resp_code,sb.toString());

            }
            catch (IOException e)
            {
                // Only IOException reaches onCatch.
                if (onCatch != null) {
                    onCatch.run();
                }
            }
        }).start();
    }
    /**
     * Blocking plain form POST that returns the body or error body, or "" on failure.
     */
    public static String getString(final String link, final String[][] params)
    {

        try {
            StringBuilder sb = new StringBuilder();
            String data;
            if (params != null)
            for(String[] p : params) {
                try {
                    // Key as given, value URL-encoded, joined with "&".
                    sb.append(p[0] + "=" + URLEncoder.encode(p[1], "UTF-8") + "&");
                } catch (UnsupportedEncodingException ignored) {}
            }
            if(sb.length() != 0) sb.deleteCharAt(sb.length() - 1);

            data = sb.toString();

            URL url = null;
            try {
                url = new URL(link);
            } catch (MalformedURLException e) {
                url = null;
            }

            InputStream is = null;

            HttpURLConnection connection = null;
            try {
                // A malformed link leaves url null; the throw is printed and the method returns
                // "".
                connection = (HttpURLConnection) url.openConnection();
            } catch (Exception e){
                e.printStackTrace();
                connection = null;
            }
            if (connection == null) return "";
            // Fixed 4000 ms read timeout, no connect timeout and no Host header.
            connection.setReadTimeout(4000);
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Charset", "UTF-8");

            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", String.valueOf(data.length()));
            if (!REFERER.equals("")){
                connection.setRequestProperty("Referer", REFERER);
            }
            if (force_X){
                connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            }
            if (enable_cookies){
                connection.setRequestProperty("Cookie", COOKIES);
            }
            // The body is written even when data is empty.
            OutputStream os = connection.getOutputStream();
            os.write(data.getBytes());

            // For an error status the error body is returned instead of "".
            try {
                // get Input Stream of Wep Page
                is = connection.getInputStream();
            }catch (IOException exception){
                // get Error Stream of Wep Page
                if(connection.getResponseCode() != 200)
                    is = connection.getErrorStream();
            }

            // COOKIES is replaced from the first exact "Set-Cookie" entry.
            if (enable_cookies) {
                for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                    if (entry.getKey() == null) continue;
                    if (entry.getKey().equals("Set-Cookie")) {
                        COOKIES = entry.getValue().toString().split(";")[0].replace("[", "");
                        break;
                    }
                }
            }

            if (is == null) {
                return "";
            }

            String line;
            sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            // The request stream is closed only after the reply is read.
            os.close();
            return sb.toString();

        }
        catch (IOException e)
        {
            // Only IOExceptions whose message starts with "Cleartext HTTP" are logged; all
            // IOExceptions return "".
            if (e.getMessage() != null && e.getMessage().startsWith("Cleartext HTTP")){
                Log.e("Fucking Google", e.getMessage());
            }
            return "";
        }

    }
    /**
     * Applies to every request configured after this call.
     */
    public static void setUserAgent(String user_agent){
        USER_AGENT = user_agent;
    }
    /**
     * https download to a file with no caller stream, so saveFileAt is both the resume source and
     * the target.
     */
    public static void getFileS(String url, String saveFileAt, final TriCallback<Integer, Long, Boolean> callback, final Runnable fail)
    {
        getFileS(null, url, saveFileAt, callback, fail);
    }
    /**
     * Returns the User-Agent currently sent.
     */
    public static String getUserAgent(){
        return USER_AGENT;
    }
    /**
     * Plain download to a file, with resume and the three-value progress callback.
     */
    public static void getFile(String url, String saveFileAt, final TriCallback<Integer, Long, Boolean> callback, final Runnable fail)
    {
        getFile(null, url, saveFileAt, callback, fail );
    }
    /**
     * Data is written into fos, which the download closes when it finishes or is cancelled.
     */
    public static void getFile(FileOutputStream fos, String url, final BiCallback<Integer, Boolean> callback, final Runnable fail)
    {
        // With a null saveFileAt there is nothing to resume or to delete on a cancel.
        getFile(fos, url, null, (percent, size, sizeKnown) -> callback.call(percent, sizeKnown), fail);
    }
    /**
     * Resumable https download. It requests the range after an existing file, follows one 302 by
     * hand, writes to fos or to saveFileAt, and reports progress as (percent, bytes so far, size
     * known). fos is written whenever it is given; saveFileAt still sets the resume offset and is
     * deleted on cancel.
     */
    public static void getFileS(FileOutputStream fos,String url, String saveFileAt, final TriCallback<Integer, Long, Boolean> callback, final Runnable fail)
    {
        // The reset happens on the calling thread before the worker starts, so a cancel set
        // earlier is cleared.
        iscancel_getfile = false;

        new Thread(() -> {
            OutputStream localImage = null;
            InputStream localIn = null;

            HttpURLConnection connection;
            try
            {

                // The cast to HttpsURLConnection requires an https link.
                connection = (HttpsURLConnection) new URL(url).openConnection();
                try {

                    String TLS = "TLSv1.3";
                    final SSLContext sslContext = SSLContext.getInstance(TLS);
                    sslContext.init(null, null, new SecureRandom());
                    ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
                } catch (Exception e){

                }
                // Identity encoding keeps the body uncompressed, so Content-Length matches the
                // bytes read and the percentages.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setRequestProperty("Accept","*/*");
                if (enable_cookies){
                    connection.setRequestProperty("Cookie", COOKIES);
                }
                long auto_resume = 0;
                if (saveFileAt != null) {
                    // An existing file's length is used as the resume offset. A server that does not
                    // honor Range sends the whole file, which then replaces the old bytes.
                    File dest = new File(saveFileAt);
                    if (dest.exists()) {
                        // resume a partial download
                        auto_resume = dest.length();
                        connection.setRequestProperty("Range", "bytes=" + auto_resume + "-");
                    }
                }
                connection.setInstanceFollowRedirects(true);
                // Sends the request with the headers set so far and waits for the status.
                int resp_code = connection.getResponseCode();

                // Only a 302 is followed by hand, and only once, to an http or https link. The new
                // connection gets the headers above again, Range included, but no Cookie or custom
                // TLS factory.
                if (resp_code == 302) {
                    // The Location value is used as given to build the second connection.
                    String newUrl = connection.getHeaderField("Location");
                    connection.disconnect();
                    connection = (HttpURLConnection) new URL(newUrl).openConnection();
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.setRequestProperty("User-Agent", USER_AGENT);
                    connection.setRequestProperty("Accept","*/*");
                    if (auto_resume > 0)
                        connection.setRequestProperty("Range", "bytes=" + auto_resume + "-");
                }
                // On a connection whose status was already read this does nothing; it opens the
                // connection made for the redirect.
                connection.connect(); // Connecting...
                // A server that ignores Range answers 200 with the whole file: start it again.
                if (connection.getResponseCode() != 206) auto_resume = 0;
                // download the file
                localIn = new BufferedInputStream(connection.getInputStream());
                // A caller stream is used as it is: it is neither truncated nor switched to append
                // mode.
                if (fos != null)
                    localImage = fos;
                else {
                    // Offset 0 truncates the file; a resumed 206 reply appends after the existing
                    // bytes.
                    if (auto_resume == 0)
                        localImage = new FileOutputStream(saveFileAt);
                    else
                        localImage = new FileOutputStream(saveFileAt, true);
                }
                byte[] buffer = new byte[BUFFER_LENGTH];
                int readBytes;
                // getContentLength returns -1 when the length is unknown, and the total stays -1.
                // Example: 300 bytes already on disk and a reply of 700 bytes gives a total of 1000.
                long totalReadBytes = connection.getContentLength();
                if (totalReadBytes >= 0) totalReadBytes += auto_resume;
                // Nothing to do!
                if (totalReadBytes == auto_resume) {
                    // Reached when the reply is empty: for example, a 206 with no body after 500
                    // bytes on disk gives a total of 500, equal to the offset, and reports 100
                    // with 500 bytes.
                    localImage.flush();
                    localImage.close();
                    localIn.close();
                    callback.call(100, auto_resume, totalReadBytes > 0);
                    return;
                }
                // The first report is 0% with 0 bytes even when a resume starts from a non-zero
                // offset.
                callback.call(0, 0L, totalReadBytes > 0);
                long lastCallback = System.currentTimeMillis();
                int percent = 0;
                // Reading stops at the end of the stream, when read returns -1.
                while ((readBytes = localIn.read(buffer, 0, BUFFER_LENGTH)) > 0) {
                    // The check comes before the write, so the chunk just read is dropped.
                    // Deleting the file also means a cancelled download cannot be resumed.
                    if (iscancel_getfile){
                        localImage.flush();
                        localImage.close();
                        localIn.close();
                        if (saveFileAt != null)
                            new File(saveFileAt).delete();
                        if (fail != null) fail.run();
                        return;
                    }
                    // auto_resume now counts the bytes on disk plus this chunk.
                    auto_resume += readBytes;
                    if (totalReadBytes > 0) {
                        // With a total of 1000 bytes, reaching 250 gives 250 * 100 / 1000 = 25.
                        // The long arithmetic multiplies before dividing, and a report is made
                        // only when the whole percentage changes.
                        int temp = (int) (auto_resume * 100 / totalReadBytes);
                        if (percent != temp) {
                            percent = temp;
                            // 100% is held back here and reported once after the loop, when the
                            // file is complete and closed.
                            if (percent != 100)
                                callback.call(percent, auto_resume, true);
                        }
                    } else {
                        // With an unknown length, a report of 1% with the byte count goes out at
                        // most once per second.
                        long now = System.currentTimeMillis();
                        if (now - lastCallback > 1000){
                            callback.call(1, auto_resume, false);
                            lastCallback = now;
                        }
                    }
                    localImage.write(buffer, 0, readBytes);
                }

                localImage.flush();
                localImage.close();
                localIn.close();
                // The final report carries the total bytes written, including any resumed part.
                callback.call(100, auto_resume, totalReadBytes > 0);
            }
            catch(IOException e)
            {
                // Streams are closed on a best-effort basis; close errors are ignored so that fail
                // still runs.
                try {
                    if (localImage != null)
                        localImage.close();
                    if (localIn != null)
                        localIn.close();
                } catch (Exception ignored) {}
                if (fail != null) fail.run();
            }
        }).start();
    }


    /**
     * Same flow as getFileS without the TLS context; the cast to HttpURLConnection accepts both
     * http and https links.
     */
    public static void getFile(FileOutputStream fos, String url, String saveFileAt, final TriCallback<Integer, Long, Boolean> callback, final Runnable fail)
    {
        // Reset on the calling thread, so starting this download also clears a pending cancel for
        // any other download.
        iscancel_getfile = false;

        new Thread(() -> {
            OutputStream localImage = null;
            InputStream localIn = null;

            HttpURLConnection connection;
            try
            {
                connection = (HttpURLConnection) new
                        URL(url).openConnection();
                // Identity encoding keeps Content-Length equal to the bytes read.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setRequestProperty("Accept","*/*");
                if (enable_cookies){
                    connection.setRequestProperty("Cookie", COOKIES);
                }
                long auto_resume = 0;
                // An existing file's length becomes the resume offset, sent as an open-ended
                // Range.
                if (saveFileAt != null) {
                    File dest = new File(saveFileAt);
                    if (dest.exists()) {
                        // resume a partial download
                        auto_resume = dest.length();
                        connection.setRequestProperty("Range", "bytes=" + auto_resume + "-");
                    }
                }
                connection.setInstanceFollowRedirects(true);
                // Sends the request and reads the status.
                int resp_code = connection.getResponseCode();

                // Only a 302 is followed by hand, and only once. The new connection gets the
                // headers above again, Range included, but no Cookie.
                if (resp_code == 302) {
                    // The Location value is used as given for the second connection.
                    String newUrl = connection.getHeaderField("Location");
                    connection.disconnect();
                    connection = (HttpURLConnection) new URL(newUrl).openConnection();
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.setRequestProperty("User-Agent", USER_AGENT);
                    connection.setRequestProperty("Accept","*/*");
                    if (auto_resume > 0)
                        connection.setRequestProperty("Range", "bytes=" + auto_resume + "-");
                }
                // Opens the redirected connection; it has no effect on one whose status was
                // already read.
                connection.connect(); // Connecting...
                // A server that ignores Range answers 200 with the whole file: start it again.
                if (connection.getResponseCode() != 206) auto_resume = 0;
                // download the file
                localIn = new BufferedInputStream(connection.getInputStream());
                // A caller stream is written as it is, with no truncate or append decision.
                if (fos != null)
                    localImage = fos;
                else {
                    // Offset 0 truncates the file; a 206 resume appends to it.
                    if (auto_resume == 0)
                        localImage = new FileOutputStream(saveFileAt);
                    else
                        localImage = new FileOutputStream(saveFileAt, true);
                }
                byte[] buffer = new byte[BUFFER_LENGTH];
                int readBytes;
                // getContentLength returns -1 when the length is unknown. Example: 300 bytes on
                // disk and a 700-byte reply gives 1000; an unknown length stays -1.
                long totalReadBytes = connection.getContentLength();
                if (totalReadBytes >= 0) totalReadBytes += auto_resume;
                // Nothing to do!
                if (totalReadBytes == auto_resume) {
                    // Reached for an empty reply, where the total equals the resume offset.
                    localImage.flush();
                    localImage.close();
                    localIn.close();
                    callback.call(100, auto_resume, totalReadBytes > 0);
                    return;
                }
                // The first report is 0% with 0 bytes, even when resuming.
                callback.call(0, 0l, totalReadBytes > 0);
                long lastCallback = System.currentTimeMillis();
                int percent = 0;
                while ((readBytes = localIn.read(buffer, 0, BUFFER_LENGTH)) > 0) {
                    // The chunk just read is dropped, and the partial file is deleted when
                    // saveFileAt is set.
                    if (iscancel_getfile){
                        localImage.flush();
                        localImage.close();
                        localIn.close();
                        if (saveFileAt != null)
                            new File(saveFileAt).delete();
                        if (fail != null) fail.run();
                        return;
                    }
                    auto_resume += readBytes;
                    if (totalReadBytes > 0) {
                        // For a total of 1000 bytes, 730 bytes gives 73; a report goes out only
                        // when this whole percentage changes.
                        int temp = (int) (auto_resume * 100 / totalReadBytes);
                        if (percent != temp) {
                            percent = temp;
                            // 100 is reported only after the loop.
                            if (percent != 100)
                                callback.call(percent, auto_resume, true);
                        }
                    } else {
                        // With an unknown length, progress is sent as 1% with the byte count at
                        // most once per second.
                        long now = System.currentTimeMillis();
                        if (now - lastCallback > 1000){
                            callback.call(1, auto_resume, false);
                            lastCallback = now;
                        }
                    }
                    localImage.write(buffer, 0, readBytes);
                }

                localImage.flush();
                localImage.close();
                localIn.close();
                // The final report carries the full byte count and whether the size was known.
                callback.call(100, auto_resume, totalReadBytes > 0);
            }
            catch(IOException e)
            {
                // Close failures are ignored so that fail still runs.
                try {
                    if (localImage != null)
                        localImage.close();
                    if (localIn != null)
                        localIn.close();
                } catch (Exception ignored) {}
                if (fail != null) fail.run();
            }
        }).start();

    }
}
