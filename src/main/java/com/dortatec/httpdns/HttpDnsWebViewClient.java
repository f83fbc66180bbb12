/*
 * Serves a Capacitor WebView's HTTP(S) requests for non-local hostnames by connecting straight to
 * IPs from HttpDnsResolver, while the TLS handshake and Host header still carry the original
 * hostname. shouldInterceptRequest resolves the host and tries up to five IPs through makeRequest,
 * which builds a per-request TLS context and a trust manager that checks the chain against the
 * Android CA store and the original hostname. Failed IPs are reported with markFailed; when no IP
 * works, or makeRequest returns null, the request goes to the parent's handling. Cookies are read
 * from and written to both UnifiedWebState and CookieManager, and the page callbacks inject the
 * scripts loaded in the constructor. Main-frame errors redirect once per URL to a local error
 * page, and non-HTTP schemes are launched by intent.
 */
package com.dortatec.httpdns;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * WebViewClient with HttpDNS support.
 * Extends BridgeWebViewClient to preserve Capacitor's asset serving.
 * Also persists cookies to CookieManager.
 */
public class HttpDnsWebViewClient extends BridgeWebViewClient {

    private static final String TAG = "HttpDnsWebViewClient";

    /**
     * The process-wide CookieManager instance; makeRequest reads cookies from it when
     * UnifiedWebState has none, and stores every Set-Cookie value in it.
     */
    private final CookieManager cookieManager;
    private final Bridge bridge;
    /**
     * Stays null when the asset can't be read, and onPageStarted then skips injecting it.
     */
    private String interceptorScript = null;
    /**
     * Whatever loadScript returns is kept here so the same string serves both the document-start
     * install and the per-page fallback injection.
     */
    private String unifiedStateScript = null;

    // Connection timeout in milliseconds
    private static final int CONNECT_TIMEOUT = 15000;
    /**
     * With MAX_IP_RETRIES at 5 and a 15 s connect timeout, one request can spend up to 5 × 15 = 75
     * s on connect timeouts alone before falling back.
     */
    private static final int READ_TIMEOUT = 30000;

    // Maximum number of IPs to try before falling back
    private static final int MAX_IP_RETRIES = 5;

    /**
     * All setup runs synchronously here. UnifiedWebState.init comes first so that the later script
     * installers and every page callback's syncCookiesToCookieManager and recordRoute calls find
     * it initialised.
     */
    public HttpDnsWebViewClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
        this.cookieManager = CookieManager.getInstance();

        // Initialize UnifiedWebState for central state management
        UnifiedWebState.init(bridge.getContext());

        // Initialize RemoteCapacitorBridge for remote domain Capacitor support
        RemoteCapacitorBridge.installDocumentStartScript(bridge);

        // Load interceptor script for Fetch/XHR interception
        loadInterceptorScript();

        // Load unified state script
        loadUnifiedStateScript(bridge.getWebView());
    }

    /**
     * Load the HTTPDNS interceptor script
     */
    private void loadInterceptorScript() {
        try {
            // The asset name is fixed. Any I/O failure leaves interceptorScript null rather than
            // aborting construction.
            InputStream is = bridge.getActivity().getAssets().open("httpdns-interceptor.js");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine strips line terminators, so each line gets "\n" back. For example "a\r\nb"
            // becomes "a\nb\n", with a trailing newline after the last line.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            interceptorScript = sb.toString();
            Log.d(TAG, "Interceptor script loaded: " + interceptorScript.length() + " bytes");
        } catch (Exception e) {
            // Only logged: pages still load, just without the interceptor.
            Log.e(TAG, "Failed to load interceptor script: " + e.getMessage());
        }
    }

    /**
     * Load unified state script and install it at document start
     */
    private void loadUnifiedStateScript(WebView webView) {
        // Loaded once per client. The same string is installed at document start and kept for
        // injectFallback on every page start and finish.
        unifiedStateScript = UnifiedWebStateScriptInstaller.loadScript(bridge);
        UnifiedWebStateScriptInstaller.installDocumentStart(webView, unifiedStateScript);
    }

    /**
     * Inject unified state script into page for backup.
     */
    private void injectUnifiedWebState(WebView webView) {
        // Called from both onPageStarted and onPageFinished, so the script is re-evaluated at
        // least twice per navigation in addition to its document-start install.
        UnifiedWebStateScriptInstaller.injectFallback(webView, unifiedStateScript);
    }

    /**
     * The main-frame URL most recently redirected to the error page. onReceivedError compares
     * against it so the same failing URL redirects only once until a new page starts.
     */
    private String lastFailedUrl = null;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // 重置上次失败的 URL，允许新页面加载
        if (!url.contains("error=W001")) {
            lastFailedUrl = null;
        }
        // Inject interceptor when page starts loading
        if (interceptorScript != null) {
            // Runs after super.onPageStarted and ahead of the cookie sync and other injections;
            // the null callback discards the script's result.
            view.evaluateJavascript(interceptorScript, null);
            Log.w(TAG, "[DIAG] Interceptor injected for: " + url);
        }
        // Sync stored cookies to CookieManager on page start
        UnifiedWebState.syncCookiesToCookieManager(url);
        UnifiedWebState.recordRoute(url);
        injectUnifiedWebState(view);
        RemoteCapacitorBridge.injectNow(view, bridge);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Repeats the cookie sync, route record and injections from onPageStarted, so each
        // completed navigation runs them twice; only the interceptor is limited to page start.
        super.onPageFinished(view, url);

        // Sync stored cookies to CookieManager on page finish
        UnifiedWebState.syncCookiesToCookieManager(url);
        UnifiedWebState.recordRoute(url);

        // 注入当前页面状态
        injectUnifiedWebState(view);

        // Inject RemoteCapacitorBridge for remote domain Capacitor support
        RemoteCapacitorBridge.injectNow(view, bridge);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Errors on sub-resources (images, scripts, XHR) are ignored; only a failed top-level
        // document leads to the error page.
        if (!request.isForMainFrame()) return;

        String failingUrl = request.getUrl().toString();
        int errorCode = error.getErrorCode();
        String errorDesc = error.getDescription().toString();
        Log.e(TAG, "Page load error: " + failingUrl + ", code: " + errorCode + ", desc: " + errorDesc);

        // 防止重复跳转：如果已经在显示错误页，不再跳转
        if (failingUrl.equals(lastFailedUrl)) {
            return;
        }
        lastFailedUrl = failingUrl;

        String errUrl = "https://localhost/index.html"
                + "?error=W001"
                + "&url=" + Uri.encode(failingUrl)
                + "&webviewCode=" + errorCode
                + "&webviewDesc=" + Uri.encode(errorDesc);

        // The load is posted to the view's thread so it runs after this error callback has
        // returned instead of starting a navigation from inside it.
        view.post(() -> {
            Log.d(TAG, "Redirecting to local error page: " + errUrl);
            view.loadUrl(errUrl);
        });
    }

    /**
     * Extract hostname from URL
     */
    private String getHost(String url) {
        // Yields an empty string instead of throwing when the URL can't be parsed.
        try {
            return new URL(url).getHost();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(
            WebView view, WebResourceRequest request) {

        // The WebView calls this off the UI thread, which is why makeRequest can block on network
        // I/O here. Every path that doesn't produce a response of its own returns the parent's
        // result, which keeps Capacitor's asset serving.
        String scheme = request.getUrl().getScheme();
        String host = request.getUrl().getHost();
        String url = request.getUrl().toString();

        // Schemes other than lowercase http and https, such as data or blob, are left untouched.
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return super.shouldInterceptRequest(view, request);
        }

        if (host == null || isLocalHost(host)) {
            return super.shouldInterceptRequest(view, request);
        }

        // If host is already an IP address, no need to intercept
        if (HttpDnsResolver.isIpAddress(host)) {
            return super.shouldInterceptRequest(view, request);
        }

        // Get resolved IPs from HTTPDNS, falling back to a single resolve
        List<String> resolvedIps = HttpDnsResolver.resolveAll(host);
        if (resolvedIps.isEmpty()) {
            String singleIp = HttpDnsResolver.resolve(host);
            if (singleIp == null) {
                Log.w(TAG, "[DIAG] Cache MISS: " + host + " -> system DNS");
                return super.shouldInterceptRequest(view, request);
            }
            // A fresh list wraps the single IP so the retry loop below treats both cases the same
            // way.
            resolvedIps = new ArrayList<>();
            resolvedIps.add(singleIp);
        }

        Log.w(TAG, "[DIAG] Cache HIT: " + host + " -> " + resolvedIps.size() + " IPs available");

        // Try each IP until one works (with retry limit)
        Exception lastError = null;
        // Caps the attempts: 8 resolved IPs give 5 tries, 2 give 2.
        int maxAttempts = Math.min(resolvedIps.size(), MAX_IP_RETRIES);

        for (int i = 0; i < maxAttempts; i++) {
            String resolvedIp = resolvedIps.get(i);
            Log.d(TAG, "[DIAG] Trying IP " + (i+1) + "/" + maxAttempts + ": " + host + " -> " + resolvedIp);

            try {
                WebResourceResponse response = makeRequest(request, resolvedIp, host, url);
                // A null result (a POST, PUT or PATCH request, or a redirect) is not treated as a
                // failure and marks nothing: the request is left to the WebView at once.
                if (response != null) {
                    Log.d(TAG, "[DIAG] Request succeeded with IP: " + resolvedIp);
                    return response;
                }
                return super.shouldInterceptRequest(view, request);
            } catch (javax.net.ssl.SSLException e) {
                lastError = e;
                String errorMsg = e.getMessage();
                Log.w(TAG, "[DIAG] SSL error with IP " + resolvedIp + ": " + errorMsg);
                HttpDnsResolver.markFailed(host, resolvedIp, "SSL: " + errorMsg);
            } catch (java.security.cert.CertificateException e) {
                lastError = e;
                String errorMsg = e.getMessage();
                Log.w(TAG, "[DIAG] Certificate error with IP " + resolvedIp + ": " + errorMsg);
                HttpDnsResolver.markFailed(host, resolvedIp, "Cert: " + errorMsg);
                // Certificate error - try next IP
            } catch (java.net.SocketTimeoutException e) {
                lastError = e;
                Log.w(TAG, "[DIAG] Timeout with IP " + resolvedIp);
                HttpDnsResolver.markFailed(host, resolvedIp, "Timeout");
                // Timeout - try next IP
            } catch (java.net.ConnectException e) {
                lastError = e;
                Log.w(TAG, "[DIAG] Connection refused with IP " + resolvedIp);
                HttpDnsResolver.markFailed(host, resolvedIp, "ConnectException");
                // Connection refused - try next IP
            } catch (Exception e) {
                // Exceptions outside the four classes above are logged and the next IP is tried,
                // but no markFailed call is made for this IP.
                lastError = e;
                Log.e(TAG, "[DIAG] Request error with IP " + resolvedIp + ": " + e.getMessage());
                // Other error - try next IP
            }
        }

        // All IPs failed, fall back to system DNS
        Log.e(TAG, "[DIAG] All IPs failed for " + host + ", falling back to system DNS. Last error: " +
                (lastError != null ? lastError.getMessage() : "unknown"));
        // Reached after every attempt failed. lastError is only used in the log line above.
        return super.shouldInterceptRequest(view, request);
    }

    /**
     * Make HTTP request to the resolved IP
     * @return response, or null for POST/PUT/PATCH requests and redirects
     */
    private WebResourceResponse makeRequest(WebResourceRequest request, String resolvedIp,
                                           String hostname, String originalUrl) throws Exception {
        // Returns a response built from the IP connection, or null when the WebView must send the
        // request itself. Exceptions are rethrown after disconnecting so the caller can classify
        // them.
        String scheme = request.getUrl().getScheme();
        String method = request.getMethod();

        // Build IP-based URL (replace hostname with IP)
        String ipBasedUrl = originalUrl.replace("://" + hostname, "://" + resolvedIp);

        Log.d(TAG, "Intercepting [" + method + "] " + hostname + " -> " + resolvedIp);

        URL url = new URL(ipBasedUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        try {
            // TLS setup only applies when the original scheme is https. Plain http just connects
            // to the IP, with the Host header carrying the name.
            if (connection instanceof HttpsURLConnection && "https".equals(scheme)) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;

                // === CERTIFICATE VALIDATION ===
                // First validate certificate against system CA chain, then verify hostname
                SSLContext sslContext = SSLContext.getInstance("TLS");
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);

                // Wrapper TrustManager that performs certificate chain validation
                // and then hostname verification
                final String sniHost = hostname;
                X509TrustManager wrapperTm = new X509TrustManager() {
                    // Taken from the default factory, but used only for client checks and
                    // getAcceptedIssuers; server chains go through the custom checks below.
                    private final X509TrustManager systemTm = (X509TrustManager) tmf.getTrustManagers()[0];

                    @Override
                    public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType)
                        throws java.security.cert.CertificateException {
                        systemTm.checkClientTrusted(chain, authType);
                    }

                    @Override
                    public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType)
                        throws java.security.cert.CertificateException {
                        // Rejects an empty or missing chain up front, because every later step
                        // indexes into it.
                        if (chain == null || chain.length == 0) {
                            throw new java.security.cert.CertificateException("Empty certificate chain");
                        }

                        try {
                            // Step 1: Validate certificate chain using system CA store

                            // First, verify each certificate is within its validity dates
                            for (java.security.cert.X509Certificate cert : chain) {
                                // Checks each certificate against the current time. Expired or
                                // not-yet-valid certificates throw CertificateException
                                // subclasses, which the catch below rethrows unchanged.
                                cert.checkValidity();
                            }

                            // Validate each certificate in the chain
                            for (int i = 0; i < chain.length - 1; i++) {
                                java.security.cert.X509Certificate cert = chain[i];
                                java.security.cert.X509Certificate issuer = chain[i + 1];
                                cert.verify(issuer.getPublicKey());
                            }

                            // Step 2: Check if the root certificate is trusted
                            java.security.cert.CertificateFactory cf =
                                java.security.cert.CertificateFactory.getInstance("X.509");

                            // Build certificate path for validation
                            java.security.cert.CertPath certPath = cf.generateCertPath(
                                java.util.Arrays.asList(chain)
                            );

                            // Create PKIXParameters with system trust anchors
                            java.security.cert.PKIXParameters params =
                                new java.security.cert.PKIXParameters(getSystemTrustAnchors());
                            // No CRL or OCSP lookups are made, so path validation needs no further
                            // network access.
                            params.setRevocationEnabled(false);

                            // Validate the certificate path
                            java.security.cert.CertPathValidator validator =
                                java.security.cert.CertPathValidator.getInstance("PKIX");
                            // Failure throws CertPathValidatorException, which isn't a
                            // CertificateException, so it is wrapped by the generic catch below.
                            validator.validate(certPath, params);

                            Log.d(TAG, "[SSL] Certificate chain validation passed");

                            // Step 3: Verify hostname
                            java.security.cert.X509Certificate cert = chain[0];
                            // The leaf is matched against the original hostname captured as
                            // sniHost, not against the IP the socket actually reached.
                            if (!verifyHostname(sniHost, cert)) {
                                throw new java.security.cert.CertificateException(
                                    "Hostname " + sniHost + " does not match certificate");
                            }
                            Log.d(TAG, "[SSL] Hostname verification passed for: " + sniHost);

                        } catch (java.security.cert.CertificateException e) {
                            // Keeps the specific certificate error and its message instead of
                            // wrapping it a second time.
                            throw e;
                        } catch (Exception e) {
                            Log.e(TAG, "[SSL] Certificate validation error: " + e.getMessage(), e);
                            throw new java.security.cert.CertificateException(
                                "Certificate validation failed: " + e.getMessage());
                        }
                    }

                    @Override
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return systemTm.getAcceptedIssuers();
                    }

                    // Get system trust anchors
                    private java.util.Set<java.security.cert.TrustAnchor> getSystemTrustAnchors()
                        throws Exception {
                        // Rebuilt from the Android CA store on every handshake. If the store
                        // yields no certificates, PKIXParameters rejects the empty set and the
                        // error is wrapped as a certificate failure.
                        java.util.Set<java.security.cert.TrustAnchor> anchors = new java.util.HashSet<>();
                        java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidCAStore");
                        ks.load(null, null);
                        java.util.Enumeration<String> aliases = ks.aliases();
                        while (aliases.hasMoreElements()) {
                            java.security.cert.Certificate cert = ks.getCertificate(aliases.nextElement());
                            if (cert instanceof java.security.cert.X509Certificate) {
                                anchors.add(new java.security.cert.TrustAnchor(
                                    (java.security.cert.X509Certificate) cert, null));
                            }
                        }
                        Log.d(TAG, "[SSL] Loaded " + anchors.size() + " trust anchors from system");
                        return anchors;
                    }

                    // Verify that the certificate is valid for the given hostname
                    private boolean verifyHostname(String hostname, java.security.cert.X509Certificate cert) {
                        try {
                            // Check SAN (Subject Alternative Names)
                            java.util.Collection<java.util.List<?>> san = cert.getSubjectAlternativeNames();
                            if (san != null) {
                                for (java.util.List<?> entry : san) {
                                    if (entry.size() >= 2) {
                                        int type = ((Number) entry.get(0)).intValue();
                                        String value = entry.get(1).toString();
                                        // DNS name (type 2)
                                        if (type == 2 && matchHostname(hostname, value)) {
                                            return true;
                                        }
                                    }
                                }
                            }

                            // Fall back to CN
                            String subjectDN = cert.getSubjectX500Principal().getName();
                            String[] parts = subjectDN.split(",");
                            for (String part : parts) {
                                part = part.trim();
                                if (part.toUpperCase().startsWith("CN=")) {
                                    String cn = part.substring(3);
                                    if (matchHostname(hostname, cn)) {
                                        return true;
                                    }
                                }
                            }

                            return false;
                        } catch (Exception e) {
                            Log.w(TAG, "[SSL] Error checking hostname: " + e.getMessage());
                            // Any parsing error counts as a mismatch, which makes
                            // checkServerTrusted throw.
                            return false;
                        }
                    }

                    // Match hostname with wildcard support
                    private boolean matchHostname(String hostname, String pattern) {
                        // The wildcard covers exactly one label. "*.example.com" gives base
                        // ".example.com"; "api.example.com" has suffix ".example.com" and matches,
                        // "a.b.example.com" has ".b.example.com" and doesn't, and bare
                        // "example.com" has ".com" and doesn't.
                        if (pattern.startsWith("*.")) {
                            // Wildcard certificate
                            String wildcardBase = pattern.substring(1); // Remove *
                            int dotIndex = hostname.indexOf('.');
                            // dotIndex must be greater than 0, so a host beginning with a dot or
                            // containing none never matches a wildcard.
                            if (dotIndex > 0) {
                                String hostSuffix = hostname.substring(dotIndex);
                                return hostSuffix.equalsIgnoreCase(wildcardBase);
                            }
                            return false;
                        }
                        return hostname.equalsIgnoreCase(pattern);
                    }
                };

                // No key managers, so no client certificate is offered; the wrapper is the only
                // trust manager.
                sslContext.init(null, new javax.net.ssl.TrustManager[]{wrapperTm}, null);

                // Use SniSSLSocketFactory so the TLS handshake carries the original hostname as SNI
                httpsConnection.setSSLSocketFactory(
                    new SniSSLSocketFactory(sslContext.getSocketFactory(), hostname));

                // Hostname is already verified by the trust manager against the original host
                httpsConnection.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
            }

            // The method is set before any headers are copied; an unsupported method throws here
            // and is handled by the caller's catch.
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            // 3xx responses are not followed against the IP-based URL; they are left to the WebView
            // (see below).
            connection.setInstanceFollowRedirects(false);

            // Copy request headers
            java.util.Map<String, String> requestHeaders = request.getRequestHeaders();
            if (requestHeaders != null) {
                for (java.util.Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                    String key = entry.getKey();
                    // Skip Host header and Cookie headers (will be set separately)
                    if (!"Host".equalsIgnoreCase(key) && !"Cookie".equalsIgnoreCase(key)) {
                        connection.setRequestProperty(key, entry.getValue());
                    }
                }
            }

            // Set Host header for virtual hosting
            connection.setRequestProperty("Host", hostname);

            // Get cookies for the target domain and add to request
            UnifiedWebState.syncCookiesToCookieManager(originalUrl);
            String cookies = UnifiedWebState.getCookieHeader(originalUrl, true);
            if (cookies == null || cookies.isEmpty()) {
                cookies = cookieManager.getCookie(originalUrl);
            }
            if (cookies != null && !cookies.isEmpty()) {
                connection.setRequestProperty("Cookie", cookies);
                Log.d(TAG, "Cookie set for " + hostname + ": " + cookies.length() + " chars");
            }

            // Handle request body for POST requests
            if ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method) || "PATCH".equalsIgnoreCase(method)) {
                connection.setDoOutput(true);
                // WebResourceRequest doesn't expose the request body, so these requests
                // are left to the WebView
                Log.w(TAG, "POST request detected, falling back to system DNS (WebView limitation)");
                // Release the connection and return null to let WebView handle the original request
                connection.disconnect();
                return null;
            }

            // For https this is where the handshake runs, through SniSSLSocketFactory and the
            // wrapper trust manager; its failures propagate to shouldInterceptRequest.
            connection.connect();

            int responseCode = connection.getResponseCode();
            Log.d(TAG, "Response: " + responseCode + " for " + hostname);
            // WebResourceResponse can't carry a 3xx status, so the WebView fetches the request itself
            // and follows the redirect
            if (responseCode >= 300 && responseCode <= 399) {
                connection.disconnect();
                return null;
            }

            // Handle Set-Cookie headers from response
            java.util.Map<String, java.util.List<String>> allHeaders = connection.getHeaderFields();
            // Both spellings of the header name are tried before concluding that the response set
            // no cookies.
            java.util.List<String> setCookieHeaders = allHeaders.get("Set-Cookie");
            if (setCookieHeaders == null) {
                setCookieHeaders = allHeaders.get("set-cookie");
            }
            if (setCookieHeaders != null) {
                for (String cookie : setCookieHeaders) {
                    // Each cookie goes to both stores under the original URL; CookieManager is
                    // flushed once after the loop.
                    UnifiedWebState.persistCookie(originalUrl, cookie);
                    cookieManager.setCookie(originalUrl, cookie);
                    Log.d(TAG, "Set-Cookie saved for " + hostname);
                }
                cookieManager.flush();
            }

            // Get response stream
            InputStream inputStream;
            // For 400 and above getInputStream throws, so the error stream is used, which lets the
            // page see the server's error body.
            if (responseCode >= 400) {
                inputStream = connection.getErrorStream();
            } else {
                inputStream = connection.getInputStream();
            }

            // 解析 Content-Type 和 charset
            String contentType = connection.getContentType();
            String mimeType = "text/html";
            String charset = "utf-8";

            // Without a Content-Type the defaults are text/html and utf-8. For example "text/html;
            // charset=\"UTF-8\"" gives mimeType "text/html" and, after skipping the 8 characters
            // of "charset=" and the quotes, charset "UTF-8".
            if (contentType != null) {
                String[] parts = contentType.split(";");
                mimeType = parts[0].trim();
                for (int i = 1; i < parts.length; i++) {
                    String param = parts[i].trim();
                    if (param.toLowerCase().startsWith("charset=")) {
                        charset = param.substring(8).trim();
                        if (charset.startsWith("\"") && charset.endsWith("\"")) {
                            charset = charset.substring(1, charset.length() - 1);
                        }
                    }
                }
            }

            // Build response headers
            java.util.Map<String, String> responseHeaders = new java.util.HashMap<>();
            // Only the first value of each header is kept, so a repeated header such as Set-Cookie
            // reaches the WebView once. The null-keyed entry, which HttpURLConnection uses for the
            // status line, is skipped.
            for (java.util.Map.Entry<String, java.util.List<String>> entry : allHeaders.entrySet()) {
                String key = entry.getKey();
                if (key != null) {
                    java.util.List<String> values = entry.getValue();
                    if (!values.isEmpty()) {
                        responseHeaders.put(key, values.get(0));
                    }
                }
            }

            String reason = connection.getResponseMessage();
            // WebResourceResponse refuses an empty reason phrase
            if (reason == null || reason.trim().isEmpty()) {
                reason = "Unknown";
            }

            return new WebResourceResponse(
                    mimeType,
                    charset,
                    responseCode,
                    reason,
                    responseHeaders,
                    inputStream
            );
        } catch (Exception e) {
            // Close the connection on failure; on success the response stream still needs it
            connection.disconnect();
            // Rethrows the original exception so the caller's catch branches can classify it by
            // type.
            throw e;
        }
    }

    /**
     * Check if host is localhost
     */
    private boolean isLocalHost(String host) {
        return "localhost".equals(host) ||
               host.startsWith("127.") ||
               host.startsWith("192.168.") ||
               host.startsWith("10.") ||
               "0.0.0.0".equals(host);
    }

    /**
     * Custom SSLSocketFactory that sets SNI to the original hostname before the
     * TLS handshake, since the connection itself goes to an IP address.
     */
    private static class SniSSLSocketFactory extends SSLSocketFactory {
        /**
         * Created per request from that request's SSLContext, so each factory carries the wrapper
         * trust manager and the hostname for that one connection.
         */
        private final SSLSocketFactory delegate;
        private final String sniHost;

        SniSSLSocketFactory(SSLSocketFactory delegate, String sniHost) {
            this.delegate = delegate;
            this.sniHost = sniHost;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public java.net.Socket createSocket(java.net.Socket socket, String host, int port, boolean autoClose)
                throws java.io.IOException {
            Log.d(TAG, "[SNI] createSocket(Socket) with sniHost: " + sniHost + " (original: " + host + ")");

            // The layered overload hands sniHost instead of the given host, which is the IP, to
            // the delegate, so the socket is labelled with the hostname before SNI is also set
            // explicitly.
            SSLSocket sslSocket = (SSLSocket) delegate.createSocket(socket, sniHost, port, autoClose);
            configureSniBeforeHandshake(sslSocket);
            return sslSocket;
        }

        @Override
        public java.net.Socket createSocket(String host, int port)
                throws java.io.IOException {
            Log.d(TAG, "[SNI] createSocket(String,int) host: " + host + ", will use sniHost: " + sniHost);

            // The remaining overloads create an unconnected socket, set SNI on it, then bind if
            // asked and connect to the given address, so the parameters are in place before any
            // handshake.
            SSLSocket sslSocket = (SSLSocket) delegate.createSocket();
            configureSniBeforeHandshake(sslSocket);
            sslSocket.connect(new java.net.InetSocketAddress(host, port));
            return sslSocket;
        }

        @Override
        public java.net.Socket createSocket(String host, int port, java.net.InetAddress localHost, int localPort)
                throws java.io.IOException {
            Log.d(TAG, "[SNI] createSocket(String,int,InetAddress,int) host: " + host);

            SSLSocket sslSocket = (SSLSocket) delegate.createSocket();
            configureSniBeforeHandshake(sslSocket);
            sslSocket.bind(new java.net.InetSocketAddress(localHost, localPort));
            sslSocket.connect(new java.net.InetSocketAddress(host, port));
            return sslSocket;
        }

        @Override
        public java.net.Socket createSocket(java.net.InetAddress host, int port)
                throws java.io.IOException {
            Log.d(TAG, "[SNI] createSocket(InetAddress,int) host: " + host);

            SSLSocket sslSocket = (SSLSocket) delegate.createSocket();
            configureSniBeforeHandshake(sslSocket);
            sslSocket.connect(new java.net.InetSocketAddress(host, port));
            return sslSocket;
        }

        @Override
        public java.net.Socket createSocket(java.net.InetAddress address, int port,
                                           java.net.InetAddress localAddress, int localPort)
                throws java.io.IOException {
            Log.d(TAG, "[SNI] createSocket(InetAddress,int,InetAddress,int)");

            SSLSocket sslSocket = (SSLSocket) delegate.createSocket();
            configureSniBeforeHandshake(sslSocket);
            sslSocket.bind(new java.net.InetSocketAddress(localAddress, localPort));
            sslSocket.connect(new java.net.InetSocketAddress(address, port));
            return sslSocket;
        }

        @Override
        public java.net.Socket createSocket() throws java.io.IOException {
            Log.d(TAG, "[SNI] createSocket() - empty");

            // Left unconnected; the caller connects it later, and SNI is already configured by
            // then.
            SSLSocket sslSocket = (SSLSocket) delegate.createSocket();
            configureSniBeforeHandshake(sslSocket);
            return sslSocket;
        }

        /**
         * Configure SSL parameters to set SNI BEFORE the socket connects.
         * The key is that setSSLParameters must be called before the socket
         * initiates the SSL handshake with the server.
         */
        private void configureSniBeforeHandshake(SSLSocket sslSocket) {
            // Failures are logged and swallowed, so the socket is still returned, just without
            // this explicit server name.
            try {
                // Set SNI hostname in SSLParameters
                // This tells the SSL layer which hostname to use during the TLS handshake
                Log.d(TAG, "[SNI] Configuring SNI hostname: " + sniHost);

                SSLParameters params = sslSocket.getSSLParameters();

                List<SNIServerName> sniNames = new ArrayList<>();
                // The list holds only the original hostname, which replaces any server names the
                // socket had.
                sniNames.add(new SNIHostName(sniHost));

                params.setServerNames(sniNames);
                sslSocket.setSSLParameters(params);

                Log.d(TAG, "[SNI] SNI configured successfully for: " + sniHost);
            } catch (Exception e) {
                Log.e(TAG, "[SNI] Failed to configure SNI for " + sniHost + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * Handle page navigation - 自定义 scheme 唤起外部 app，普通 HTTP(S) 继续 webview 加载
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true stops the WebView from loading the URL itself; returning the parent's
        // result keeps Capacitor's own navigation handling.
        Uri uri = request.getUrl();
        String scheme = uri.getScheme();

        // http/https 继续原有逻辑（Capacitor 处理）
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        // capacitor:// 本地资源已由 BridgeWebViewClient 处理，不要唤起外部 app
        if ("capacitor".equalsIgnoreCase(scheme)) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        Log.d(TAG, "Handling custom URL scheme: " + uri.toString());

        // 优先用 Android Intent.ACTION_VIEW 唤起微信等 app
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the target app open in its own task.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            bridge.getActivity().startActivity(intent);
            return true;
        } catch (android.content.ActivityNotFoundException e) {
            Log.w(TAG, "No app found to handle URL scheme: " + scheme);
            // 根据 scheme 给出更友好的提示
            String appName = getAppNameForScheme(scheme);
            if (appName != null) {
                Log.w(TAG, "User may need to install: " + appName);
            }
            // scheme 不被 webview 支持，返回 true 告知不应在 webview 内加载
            return true;
        }
    }

    /**
     * 根据 URL scheme 获取对应的 app 名称
     */
    private String getAppNameForScheme(String scheme) {
        // Maps a few known schemes, compared in lowercase, to display names that are only written
        // to the log; a null or unknown scheme gives null and no extra log line.
        if (scheme == null) return null;
        
        switch (scheme.toLowerCase()) {
            case "weixin":
            case "wechat":
                return "微信";
            case "alipay":
            case "alipays":
                return "支付宝";
            case "mqq":
            case "tim":
                return "QQ";
            case "sinaweibo":
                return "微博";
            case "meituan":
                return "美团";
            case "dianping":
                return "大众点评";
            case "taobao":
                return "淘宝";
            case "jd":
                return "京东";
            case "eleme":
                return "饿了么";
            default:
                return null;
        }
    }
}
