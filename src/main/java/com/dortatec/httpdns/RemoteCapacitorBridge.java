package com.dortatec.httpdns;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSExport;

import java.util.HashSet;
import java.util.Set;

/**
 * Gives pages of remote origins Capacitor's bridge script (its asset native-bridge.js), which Capacitor
 * itself puts only into pages of its own host.
 */
public class RemoteCapacitorBridge {

    /** Installs the script at document start for the remote origins the app may navigate to */
    public static void installDocumentStartScript(Bridge bridge) {
        Set<String> remoteOrigins = new HashSet<>(bridge.getAllowedOriginRules());
        remoteOrigins.remove(bridge.getScheme() + "://" + bridge.getHost());
        if (!remoteOrigins.isEmpty() && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(bridge.getWebView(), bridgeScript(bridge), remoteOrigins);
        }
    }

    /** Runs the script in the current page when that page is on a remote origin */
    public static void injectNow(WebView view, Bridge bridge) {
        String url = view.getUrl();
        if (url != null && url.startsWith("http") && !bridge.getHost().equals(Uri.parse(url).getHost())) {
            view.evaluateJavascript(bridgeScript(bridge), null);
        }
    }

    private static String bridgeScript(Bridge bridge) {
        return JSExport.getFilesContent(bridge.getContext(), "native-bridge.js");
    }
}
