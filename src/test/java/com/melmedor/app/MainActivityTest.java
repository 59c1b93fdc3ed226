/*
 * Checks through AppHost that MainActivity registers the five plugins under their web names. It
 * also checks that text shared as ACTION_SEND text/plain, at launch or as a new intent while
 * running, reaches getSharedText exactly once, and that other intents share nothing.
 */
package com.melmedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void registersTheFivePluginsUnderTheirNames() {
        AppHost host = new AppHost();
        assertTrue(host.bridge().getPlugin("Downloader") instanceof DownloaderPlugin);
        assertTrue(host.bridge().getPlugin("Extractor") instanceof ExtractorPlugin);
        assertTrue(host.bridge().getPlugin("Mux") instanceof MuxPlugin);
        assertTrue(host.bridge().getPlugin("Share") instanceof SharePlugin);
        assertTrue(host.bridge().getPlugin("Music") instanceof MusicPlugin);
    }

    private static Intent share(String text) {
        // Builds the intent shape that SharePlugin.capture accepts.
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    @Test
    public void sharedLinksReachTheWebLayerOnceAtLaunchAndWhileRunning() throws Exception {
        AppHost host = new AppHost(share("https://example.org/watch?v=1"));
        assertEquals("https://example.org/watch?v=1", host.call("Share", "getSharedText", "{}").getString("text"));
        // A second read finds nothing, because reading the text clears it.
        assertFalse(host.call("Share", "getSharedText", "{}").has("text"));

        // A new intent while the activity runs is handled the same way as the launch intent.
        host.controller.newIntent(share("https://example.org/watch?v=2"));
        assertEquals("https://example.org/watch?v=2", host.call("Share", "getSharedText", "{}").getString("text"));
        assertFalse(host.call("Share", "getSharedText", "{}").has("text"));
    }

    @Test
    public void aPlainLaunchOrAnotherIntentSharesNothing() throws Exception {
        AppHost host = new AppHost();
        // EXTRA_TEXT is present but the type is not text/plain, so nothing is kept.
        host.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TEXT, "x"));
        assertFalse(host.call("Share", "getSharedText", "{}").has("text"));
    }
}
