package com.melmedor.app;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Links and text shared into the app. MainActivity hands every intent to capture; the web layer
 * takes the kept text once with getSharedText.
 */
@CapacitorPlugin(name = "Share")
public class SharePlugin extends Plugin {
    private static String pending;

    /** Keeps the text of an ACTION_SEND text/plain intent; other intents are ignored. */
    public static synchronized void capture(Intent intent) {
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction()) || !"text/plain".equals(intent.getType())) return;
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null) pending = text;
    }

    private static synchronized String take() {
        String text = pending;
        pending = null;
        return text;
    }

    @PluginMethod
    public void getSharedText(PluginCall call) {
        String text = take();
        JSObject r = new JSObject();
        if (text != null) r.put("text", text);
        call.resolve(r);
    }
}
