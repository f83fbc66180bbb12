/*
 * Keeps cookies taken from Set-Cookie headers as a JSON array in SharedPreferences, along with the
 * last route. It returns them either as a Cookie header or by copying them into the WebView's
 * CookieManager, matching each by domain, path, expiry and the Secure flag. init must run before
 * persistCookie or recordRoute, because both write through prefs. Every public method is
 * synchronized on the class, so the shared static array is never changed while another call is
 * reading it.
 */
package com.dortatec.httpdns;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

/**
 * The web state that the app keeps for its pages across restarts: the cookies of the native fetches
 * made by HttpDnsWebViewClient, and the route the WebView is on.
 */
public class UnifiedWebState {

    private static final String TAG = "UnifiedWebState";

    /**
     * Null until init runs.
     */
    private static SharedPreferences prefs;
    // Each cookie is {name, value, domain, path, expires (ms, 0 for a session cookie), secure, httpOnly}
    private static JSONArray cookies = new JSONArray();

    public static synchronized void init(Context context) {
        prefs = context.getSharedPreferences("unified_web_state", Context.MODE_PRIVATE);
        try {
            // A missing key reads as an empty array. A stored value that is not valid JSON is
            // replaced with an empty one in the catch below.
            cookies = new JSONArray(prefs.getString("cookies", "[]"));
        } catch (JSONException e) {
            cookies = new JSONArray();
        }
    }

    /** Keeps the cookies of a response's Set-Cookie header for their domain and path */
    public static synchronized void persistCookie(String url, String setCookieHeader) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String urlPath = uri.getPath() == null ? "" : uri.getPath();
        try {
            for (HttpCookie cookie : HttpCookie.parse(setCookieHeader)) {
                // A leading dot is dropped, so Domain=.a.example and Domain=a.example name the
                // same cookie.
                String domain = cookie.getDomain() == null ? host : cookie.getDomain().replaceFirst("^\\.", "");
                // Skips a cookie set for a domain the host is not under, e.g. host a.example
                // setting Domain=b.example.
                if (!domainMatches(host, domain)) {
                    continue;
                }
                String path = cookie.getPath();
                if (path == null) {
                    // The default path is the request path up to its last slash: /shop/cart gives
                    // /shop, while /cart or an empty path gives /.
                    int slash = urlPath.lastIndexOf('/');
                    path = slash > 0 ? urlPath.substring(0, slash) : "/";
                }
                // Walks backwards so that removing an entry does not shift the ones still to be
                // checked. It runs before the Max-Age check, so a deleting cookie still removes
                // the old copy.
                for (int i = cookies.length() - 1; i >= 0; i--) {
                    JSONObject kept = cookies.getJSONObject(i);
                    if (kept.getString("name").equals(cookie.getName()) && kept.getString("domain").equals(domain)
                            && kept.getString("path").equals(path)) {
                        cookies.remove(i);
                    }
                }
                long maxAge = cookie.getMaxAge();
                // Max-Age=0 deletes the cookie: the old copy is already gone and nothing new is
                // stored.
                if (maxAge == 0) {
                    continue;
                }
                // HttpCookie gives -1 when no lifetime was sent, and any negative value is stored
                // as 0, the session mark. Otherwise seconds become an absolute time in ms:
                // Max-Age=3600 gives now + 3600000.
                cookies.put(new JSONObject()
                        .put("name", cookie.getName())
                        .put("value", cookie.getValue())
                        .put("domain", domain)
                        .put("path", path)
                        .put("expires", maxAge < 0 ? 0 : System.currentTimeMillis() + maxAge * 1000)
                        .put("secure", cookie.getSecure())
                        .put("httpOnly", cookie.isHttpOnly()));
            }
            // The whole array is rewritten once, after every cookie in the header has been
            // applied.
            prefs.edit().putString("cookies", cookies.toString()).apply();
        } catch (IllegalArgumentException | JSONException e) {
            // A malformed header makes HttpCookie.parse throw before anything is saved.
            Log.w(TAG, "Cookie not kept for " + host + ": " + e.getMessage());
        }
    }

    /**
     * The Cookie header for a URL from the kept cookies; HttpOnly ones go only on the app's own native
     * requests, never to a page's script.
     */
    public static synchronized String getCookieHeader(String url, boolean includeHttpOnly) {
        // Matching cookies are joined as name=value pairs separated by "; ", in stored order. The
        // result is empty when none match.
        StringBuilder header = new StringBuilder();
        for (JSONObject cookie : cookiesFor(url)) {
            if (includeHttpOnly || !cookie.optBoolean("httpOnly")) {
                if (header.length() > 0) {
                    header.append("; ");
                }
                header.append(cookie.optString("name")).append('=').append(cookie.optString("value"));
            }
        }
        return header.toString();
    }

    public static synchronized void syncCookiesToCookieManager(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        for (JSONObject cookie : cookiesFor(url)) {
            // No Domain or Expires is passed, so the WebView keeps each one as a session cookie
            // for this URL's host.
            cookieManager.setCookie(url, cookie.optString("name") + "=" + cookie.optString("value")
                    + "; Path=" + cookie.optString("path")
                    + (cookie.optBoolean("secure") ? "; Secure" : "")
                    + (cookie.optBoolean("httpOnly") ? "; HttpOnly" : ""));
        }
    }

    /** Keeps the route the WebView is on with the rest of the state */
    public static synchronized void recordRoute(String url) {
        prefs.edit().putString("route", url).apply();
    }

    /**
     * Returns the kept cookies whose domain, path prefix, expiry and Secure flag all fit the URL.
     */
    private static List<JSONObject> cookiesFor(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        long now = System.currentTimeMillis();
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < cookies.length(); i++) {
            JSONObject cookie = cookies.optJSONObject(i);
            long expires = cookie.optLong("expires");
            // A URL without a host matches nothing. Path matching is a plain prefix test, so path
            // /shop also matches /shopping. An expires value of 0 never lapses here.
            if (host != null && domainMatches(host, cookie.optString("domain")) && path.startsWith(cookie.optString("path"))
                    && (expires == 0 || expires > now) && (!cookie.optBoolean("secure") || "https".equals(uri.getScheme()))) {
                found.add(cookie);
            }
        }
        return found;
    }

    private static boolean domainMatches(String host, String domain) {
        return host.equalsIgnoreCase(domain) || host.toLowerCase().endsWith("." + domain.toLowerCase());
    }
}
