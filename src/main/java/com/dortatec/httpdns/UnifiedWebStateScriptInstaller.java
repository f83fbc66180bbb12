package com.dortatec.httpdns;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSExport;

import java.util.Collections;

/**
 * Loads the app's unified-state script (asset unified-web-state.js) and puts it into pages.
 */
public class UnifiedWebStateScriptInstaller {

    /** The script, or null when the asset cannot be read */
    public static String loadScript(Bridge bridge) {
        String script = JSExport.getFilesContent(bridge.getContext(), "unified-web-state.js");
        return script.isEmpty() ? null : script;
    }

    /** Runs the script at the start of every document, where the WebView supports that */
    public static void installDocumentStart(WebView webView, String script) {
        if (script != null && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(webView, script, Collections.singleton("*"));
        }
    }

    /** Runs the script in the current page */
    public static void injectFallback(WebView webView, String script) {
        if (script != null) {
            webView.evaluateJavascript(script, null);
        }
    }
}
