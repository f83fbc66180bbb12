/*
 * Starts the app under Robolectric with an HTTPDNS service answering from stubs/hosts, then prints
 * rather than asserts what it finds: the class of the installed WebView client, the type and
 * length of the bundled index page, and the resolver's answer for app.example.
 */
package com.dortatec.httpdns;

import static com.dortatec.httpdns.MainActivityTest.body;
import static com.dortatec.httpdns.MainActivityTest.launch;
import static com.dortatec.httpdns.MainActivityTest.request;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

import stubs.HttpDnsService;

/** The app's start under Robolectric: MainActivity, with the HTTPDNS stand-in answering from stubs/hosts */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        HttpServer service = HttpDnsService.start(Paths.get("stubs/hosts"), 8053, 60);
        MainActivity activity = launch();
        WebView webView = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        System.out.println("MainActivity started, WebView client: " + client.getClass().getSimpleName());
        // This is the request MainActivityTest checks for the bundled HTML page; here its type and
        // length are only printed.
        WebResourceResponse page = client.shouldInterceptRequest(webView, request("GET", "https://localhost/index.html", true));
        System.out.println("https://localhost/index.html: " + page.getMimeType() + ", " + body(page).length() + " characters");
        System.out.println("HTTPDNS answer for app.example: " + HttpDnsResolver.resolveAll("app.example"));
        // stop(0) closes the server at once, without waiting for exchanges in progress.
        service.stop(0);
    }
}
