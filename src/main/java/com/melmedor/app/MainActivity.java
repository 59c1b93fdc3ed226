/*
 * Hosts the web app, registering its native plugins and passing every launch and new intent to
 * SharePlugin.capture.
 */
package com.melmedor.app;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge that loads them.
        registerPlugin(DownloaderPlugin.class);
        registerPlugin(ExtractorPlugin.class);
        registerPlugin(MuxPlugin.class);
        registerPlugin(SharePlugin.class);
        registerPlugin(MusicPlugin.class);
        super.onCreate(savedInstanceState);
        SharePlugin.capture(getIntent());
    }
    /**
     * setIntent makes later getIntent calls return this newest intent.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); SharePlugin.capture(intent); }
}
