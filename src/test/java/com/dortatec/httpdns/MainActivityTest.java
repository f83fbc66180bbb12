/*
 * Checks MainActivity's WebView client and holds helpers that HttpDnsTest and AppStart share:
 * launch starts the activity, client fetches the installed HttpDnsWebViewClient, request builds a
 * minimal WebResourceRequest, and body reads a response into a string. The tests cover the bundled
 * start page, what page start and finish inject and record, the local error page for main-frame
 * errors, and links with custom schemes.
 */
package com.dortatec.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSExport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity launch() {
        // Robolectric has no WebView package, which Capacitor's Bridge checks for
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup drives create, start and resume, so onCreate has already set serviceUrl and the
        // client when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static HttpDnsWebViewClient client(MainActivity activity) {
        return (HttpDnsWebViewClient) shadowOf(activity.getBridge().getWebView()).getWebViewClient();
    }

    static WebResourceRequest request(String method, String url, boolean mainFrame) {
        // isRedirect and hasGesture are fixed at false and the headers are empty, so requests
        // differ only in method, URL and frame.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static String body(WebResourceResponse response) {
        // The \A delimiter makes next() return the whole stream as one token; an empty body makes
        // it throw NoSuchElementException.
        return new Scanner(response.getData(), "UTF-8").useDelimiter("\\A").next();
    }

    /** A page whose URL the test sets and whose evaluated scripts it reads */
    static class Page extends WebView {
        /**
         * Read by getUrl, which the client's injection checks call.
         */
        String url;
        final List<String> scripts = new ArrayList<>();

        Page(Context context) {
            super(context);
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            // Records each script instead of running it, so the test can compare the injected
            // scripts in order.
            scripts.add(script);
        }
    }

    @Test
    public void opensWithHttpDnsClientServingTheLocalPage() {
        MainActivity activity = launch();
        WebResourceResponse page = client(activity).shouldInterceptRequest(activity.getBridge().getWebView(),
                request("GET", "https://localhost/index.html", true));
        assertEquals("text/html", page.getMimeType());
        assertTrue(body(page).contains("<title>HttpDns</title>"));
    }

    @Test
    public void pageStartAndFinishInjectScriptsSyncCookiesAndRecordRoute() {
        MainActivity activity = launch();
        HttpDnsWebViewClient client = client(activity);
        String interceptor = JSExport.getFilesContent(activity, "httpdns-interceptor.js");
        String unifiedState = JSExport.getFilesContent(activity, "unified-web-state.js");
        String capacitorBridge = JSExport.getFilesContent(activity, "native-bridge.js");
        // Saved before the page starts, so the client can copy it into CookieManager.
        UnifiedWebState.persistCookie("https://app.example/", "sid=7; Path=/");

        Page page = new Page(activity);
        page.url = "https://app.example/shop";
        client.onPageStarted(page, page.url, null);
        client.onPageFinished(page, page.url);
        // Page start injects the interceptor, the unified-state script and Capacitor's bridge;
        // page finish injects the last two again.
        assertEquals(Arrays.asList(interceptor, unifiedState, capacitorBridge, unifiedState, capacitorBridge), page.scripts);
        assertEquals("sid=7", CookieManager.getInstance().getCookie(page.url));
        // The finished page's URL is stored as the route.
        assertEquals(page.url, activity.getSharedPreferences("unified_web_state", 0).getString("route", null));

        // Capacitor injects its own bridge into pages of its host
        page.scripts.clear();
        page.url = "https://localhost/index.html";
        client.onPageFinished(page, page.url);
        // On Capacitor's own host the bridge is skipped, and only the unified-state script is
        // injected.
        assertEquals(Collections.singletonList(unifiedState), page.scripts);
    }

    @Test
    public void mainFrameErrorShowsTheLocalErrorPageOncePerUrl() {
        MainActivity activity = launch();
        WebView webView = activity.getBridge().getWebView();
        HttpDnsWebViewClient client = client(activity);
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        client.onReceivedError(webView, request("GET", "https://app.example/a", true), error);
        // The error page load is posted to the main looper, so the looper is idled before the URL
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The error page URL carries code W001, the failed URL, and the WebView's code and
        // description, each URL-encoded; -2 is ERROR_HOST_LOOKUP.
        assertEquals("https://localhost/index.html?error=W001&url=https%3A%2F%2Fapp.example%2Fa&webviewCode=-2"
                + "&webviewDesc=net%3A%3AERR_NAME_NOT_RESOLVED", shadowOf(webView).getLastLoadedUrl());

        client.onReceivedError(webView, request("GET", "https://app.example/a", true), error);
        client.onReceivedError(webView, request("GET", "https://app.example/logo.png", false), error);
        // A repeat error for the same URL and an error on a subresource post nothing, so the
        // looper stays idle.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void customSchemesOpenAnotherApp() {
        MainActivity activity = launch();
        WebView webView = activity.getBridge().getWebView();
        HttpDnsWebViewClient client = client(activity);

        // Returning true stops the WebView's load. The URL goes out as an ACTION_VIEW intent in a
        // new task.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("GET", "weixin://dl/scan", true)));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("weixin://dl/scan"), intent.getData());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // No app handles it: the load is stopped all the same
        shadowOf(activity.getApplication()).checkActivities(true);
        // checkActivities(true) makes startActivity throw when no app handles the intent, yet the
        // call still returns true.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("GET", "alipays://platformapi/startapp", true)));

        // https URLs are left to the WebView and start no activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("GET", "https://localhost/next.html", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
