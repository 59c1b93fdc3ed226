/*
 * Drives the Downloader plugin through AppHost and checks the request that Robolectric's
 * DownloadManager shadow recorded: its URL, a destination ending in Download/MelmeDor/ plus the
 * filename, and its MIME type. Also checks that an empty url rejects with "No URL".
 */
package com.melmedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class DownloaderPluginTest {

    @Test
    public void downloadEnqueuesARequestIntoDownloadsMelmeDor() throws Exception {
        AppHost host = new AppHost();
        host.call("Downloader", "download", "{\"url\":\"http://127.0.0.1/v.mp4\",\"filename\":\"v.mp4\",\"mime\":\"video/mp4\"}");
        ShadowDownloadManager dm = shadowOf((DownloadManager) host.activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one request, from the single download call.
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest req = shadowOf(dm.getRequest(0));
        assertEquals("http://127.0.0.1/v.mp4", req.getUri().toString());
        // Only the end of the path is checked, below whatever storage root the environment gives.
        assertTrue(req.getDestination().getPath().endsWith("/Download/MelmeDor/v.mp4"));
        assertEquals("video/mp4", req.getMimeType());

        assertEquals("No URL", host.rejection("Downloader", "download", "{\"url\":\"\"}"));
    }
}
