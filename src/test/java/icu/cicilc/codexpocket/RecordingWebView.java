package icu.cicilc.codexpocket;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script the activity sends to the page, not only the last one. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

    @Implementation
    @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
    }
}
