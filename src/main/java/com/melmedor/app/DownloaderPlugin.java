/*
 * Exposes a download call to the web layer that hands a URL to the system DownloadManager, saving
 * the file into a subfolder of the public Downloads directory with a completion notification. The
 * call resolves as soon as the request is enqueued, not when the file finishes.
 */
package com.melmedor.app;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Downloader")
public class DownloaderPlugin extends Plugin {

    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url");
        // The filename defaults to "download" and is also the notification title; the MIME type is
        // set only when given.
        String filename = call.getString("filename", "download");
        String mime = call.getString("mime", null);
        if (url == null || url.isEmpty()) { call.reject("No URL"); return; }
        try {
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            if (mime != null) req.setMimeType(mime);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "MelmeDor/" + filename);
            req.setTitle(filename);
            req.setDescription("MelmeDor");
            // Downloads may run over metered and roaming networks.
            req.setAllowedOverMetered(true);
            req.setAllowedOverRoaming(true);
            DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) { call.reject("DownloadManager unavailable"); return; }
            dm.enqueue(req);
            call.resolve();
        } catch (Exception e) {
            // Any exception while building or enqueuing the request rejects with its message, or a
            // generic one when it has none.
            call.reject(e.getMessage() != null ? e.getMessage() : "Download failed");
        }
    }
}
