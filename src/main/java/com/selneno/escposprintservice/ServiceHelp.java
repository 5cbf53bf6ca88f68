/*
 * Shows the bundled help.html asset in a WebView with JavaScript enabled, and exposes a
 * ToastBridge bound to this activity to page scripts under the name "Android".
 */
package com.selneno.escposprintservice;

import app.printui.OrientationLock;

import app.callbacks.ToastBridge;

import debug.DebugLog;

import android.os.Bundle;
import android.webkit.WebView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import streams.AssetReader;

public class ServiceHelp extends OrientationLock {

    /**
     * Decodes the whole asset as UTF-8. Any I/O failure is rethrown unchecked, so onCreate fails
     * instead of showing an empty page.
     */
    private String loadHelpHtml() {

        try {
            InputStream file = getAssets().open("help.html");
            return AssetReader.read(file, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        DebugLog.enabled = false;

        DebugLog.trace();

        OrientationLock.lockCurrentOrientation(this);

        // The returned instance is not kept.
        FirebaseAnalytics.getInstance(this);
        WebView browser = findViewById(R.id.help);
        browser.getSettings().setJavaScriptEnabled(true);
        ToastBridge jsBridge = new ToastBridge();
        // The context is set before the bridge is registered and before any page content is
        // loaded.
        jsBridge.context = this;
        browser.addJavascriptInterface(jsBridge, "Android");
        String htmlContent = loadHelpHtml();
        browser.loadDataWithBaseURL("", htmlContent, "text/html", "utf-8", "");
    }
}
