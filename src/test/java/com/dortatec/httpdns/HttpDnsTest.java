package com.dortatec.httpdns;

import static com.dortatec.httpdns.MainActivityTest.body;
import static com.dortatec.httpdns.MainActivityTest.client;
import static com.dortatec.httpdns.MainActivityTest.launch;
import static com.dortatec.httpdns.MainActivityTest.request;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubs.AndroidCAStore;
import stubs.HttpDnsService;

/** Requests through MainActivity's client, resolved by the HTTPDNS stand-in and served by a local web server */
@RunWith(RobolectricTestRunner.class)
public class HttpDnsTest {

    /**
     * Password of the /tls.p12 resource, and of the one-key store built from it.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();

    /**
     * Filled by the server thread and read by the test thread, hence the copy-on-write lists.
     */
    private final List<String> hostsSeen = new CopyOnWriteArrayList<>();
    private final List<String> cookiesSeen = new CopyOnWriteArrayList<>();
    /**
     * Text after "HTTP/1.1 " in every reply. A test may append extra header lines to it, as the
     * redirect case does with Location.
     */
    private String status = "202 Accepted";
    private Path hosts;
    private HttpServer service;
    private ServerSocket web;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = launch();
        hosts = Files.createTempFile("hosts", "");
        Files.write(hosts, Arrays.asList("plain.example 127.0.0.1", "app.example 127.0.0.1",
                "wrong.app.example 127.0.0.1", "two.example 127.0.0.2 127.0.0.1", "rules.example 127.0.0.3 127.0.0.4",
                "ttl.example 127.0.0.5", "moved.example 127.0.0.1 127.0.0.1"));
        service = HttpDnsService.start(hosts, 8053, 1);
    }

    @After
    public void tearDown() throws Exception {
        service.stop(0);
        if (web != null) {
            web.close();
        }
    }

    /** A web server on 127.0.0.1 that answers every request with {@code status} and notes its Host and Cookie headers */
    private String serve(ServerSocket server) {
        // Kept in web so that tearDown closes it. Closing also ends the accept loop, since accept
        // throws and isClosed then holds.
        web = server;
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), ISO_8859_1));
                    String host = null;
                    String cookie = null;
                    // Reads only the request head, up to the blank line. Header names match
                    // case-sensitively and need exactly one space.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        host = line.startsWith("Host: ") ? line.substring(6) : host;
                        cookie = line.startsWith("Cookie: ") ? line.substring(8) : cookie;
                    }
                    hostsSeen.add(host);
                    cookiesSeen.add(cookie);
                    // Every reply sets sid=42 and closes the connection. Content-Length 5 fits the
                    // five-byte body hello.
                    socket.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain; charset=\"ISO-8859-1\"\r\n"
                            + "X-Served: local\r\nSet-Cookie: sid=42; Path=/\r\nContent-Length: 5\r\nConnection: close\r\n\r\nhello")
                            .getBytes(ISO_8859_1));
                } catch (IOException e) {
                    // A refused handshake, or the server was closed
                }
            }
        }).start();
        // Returned as ":port" so that callers can append it straight after a host name.
        return ":" + server.getLocalPort();
    }

    private String serveHttp() throws Exception {
        return serve(new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")));
    }

    private String serveHttps(String certificate) throws Exception {
        // Copies only the key under the given alias, with its chain, into a fresh store, so the
        // server presents just that certificate.
        KeyStore all = KeyStore.getInstance("PKCS12");
        all.load(getClass().getResourceAsStream("/tls.p12"), PASSWORD);
        KeyStore one = KeyStore.getInstance("PKCS12");
        one.load(null, null);
        one.setKeyEntry(certificate, all.getKey(certificate, PASSWORD), PASSWORD, all.getCertificateChain(certificate));
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(one, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        // Makes the ca entry a trusted root on the client side before any handshake.
        AndroidCAStore.install((X509Certificate) all.getCertificate("ca"));
        return serve(context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1")));
    }

    private WebResourceResponse get(String url) {
        // mainFrame is false, so this is a subresource GET through the client the activity
        // installed.
        return client(activity).shouldInterceptRequest(activity.getBridge().getWebView(), request("GET", url, false));
    }

    private void assertServedLocally(WebResourceResponse response, String host) {
        assertEquals(202, response.getStatusCode());
        assertEquals("Accepted", response.getReasonPhrase());
        assertEquals("text/plain", response.getMimeType());
        assertEquals("ISO-8859-1", response.getEncoding());
        assertEquals("local", response.getResponseHeaders().get("X-Served"));
        assertEquals("hello", body(response));
        // The last Host header the server saw must carry the URL's host, not the IP the request
        // was sent to.
        assertEquals(host, hostsSeen.get(hostsSeen.size() - 1));
    }

    @Test
    public void httpGetIsFetchedFromTheResolvedIpWithTheOriginalHost() throws Exception {
        String port = serveHttp();
        // plain.example resolves to 127.0.0.1. The port comes from the URL, because the answers
        // carry only IPs.
        assertServedLocally(get("http://plain.example" + port + "/hello"), "plain.example");
    }

    @Test
    public void httpsChecksTheCertificateAgainstTheOriginalHost() throws Exception {
        String port = serveHttps("app.example");
        assertServedLocally(get("https://app.example" + port + "/"), "app.example");

        // The second server presents the other.example key for wrong.app.example. The client
        // returns null, and hostsSeen stays at 1 because the handshake failed before any request
        // head arrived.
        web.close();
        port = serveHttps("other.example");
        assertNull(get("https://wrong.app.example" + port + "/"));
        assertEquals(1, hostsSeen.size());
    }

    @Test
    public void aRefusingIpIsMarkedFailedAndTheNextIsTried() throws Exception {
        String port = serveHttp();
        assertServedLocally(get("http://two.example" + port + "/"), "two.example");
        // Afterwards the refusing IP is left out of the resolver's answer.
        assertEquals(Collections.singletonList("127.0.0.1"), HttpDnsResolver.resolveAll("two.example"));
    }

    @Test
    public void cookiesAreKeptAcrossARestartAndSentBack() throws Exception {
        String url = "http://plain.example" + serveHttp() + "/";
        get(url);
        // The Set-Cookie from the native fetch also lands in the WebView's cookie store.
        assertEquals("sid=42", CookieManager.getInstance().getCookie(url));

        // A second launch acts as the restart. Clearing the WebView's cookies leaves only what
        // UnifiedWebState saved.
        activity = launch();
        CookieManager.getInstance().removeAllCookies(null);
        get(url);
        // The first request carried no Cookie header; the second sent back the saved sid=42.
        assertEquals(Arrays.asList(null, "sid=42"), cookiesSeen);
        assertEquals("sid=42", CookieManager.getInstance().getCookie(url));
    }

    @Test
    public void otherRequestsKeepTheDefaultHandling() throws Exception {
        String port = serveHttp();
        assertNull(client(activity).shouldInterceptRequest(activity.getBridge().getWebView(),
                request("POST", "http://plain.example" + port + "/", false)));
        // unknown.invalid has no entry, and localhost and an IP literal are not intercepted here,
        // so none of these requests reaches the server.
        assertNull(get("http://unknown.invalid" + port + "/"));
        assertNull(get("http://localhost" + port + "/"));
        assertNull(get("http://127.0.0.1" + port + "/"));
        assertTrue(hostsSeen.isEmpty());

        // The redirect reaches the server once, but its response is left to the WebView.
        status = "302 Found\r\nLocation: /hello";
        assertNull(get("http://moved.example" + port + "/"));
        assertEquals(1, hostsSeen.size());
    }

    @Test
    public void failedIpsAreLeftOutOfTheAnswers() {
        assertEquals(Arrays.asList("127.0.0.3", "127.0.0.4"), HttpDnsResolver.resolveAll("rules.example"));
        HttpDnsResolver.markFailed("rules.example", "127.0.0.3", "test");
        assertEquals("127.0.0.4", HttpDnsResolver.resolve("rules.example"));
        HttpDnsResolver.markFailed("rules.example", "127.0.0.4", "test");
        assertNull(HttpDnsResolver.resolve("rules.example"));
    }

    @Test
    public void answersAreKeptForTheirTtl() throws Exception {
        assertEquals("127.0.0.5", HttpDnsResolver.resolve("ttl.example"));
        // The kept answer is still within its TTL, so the change on disk shows only after the
        // sleep.
        Files.write(hosts, Collections.singletonList("ttl.example 127.0.0.6"));
        assertEquals("127.0.0.5", HttpDnsResolver.resolve("ttl.example"));
        Thread.sleep(1100);
        assertEquals("127.0.0.6", HttpDnsResolver.resolve("ttl.example"));
    }

    @Test
    public void ipLiteralsAreRecognised() {
        assertTrue(HttpDnsResolver.isIpAddress("203.0.113.7"));
        // Any string containing a colon counts, so the bracketed form passes too.
        assertTrue(HttpDnsResolver.isIpAddress("[2001:db8::1]"));
        assertFalse(HttpDnsResolver.isIpAddress("app.example"));
    }
}
