/*
 * Fetches a YouTube video's metadata and stream lists on the device and returns them to the web
 * layer. ensureInit sets up the extraction library once per process with the shared downloader
 * before any lookup; getStreams then runs the lookup on its own thread and flattens the result
 * into JSON arrays for the caller to pick from.
 */
package com.melmedor.app;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.VideoStream;

/**
 * YouTube extraction on-device via NewPipeExtractor.
 * Resolves with:
 *   videos      - streams with audio and video
 *   videosOnly  - video-only streams
 *   audios      - audio-only streams
 */
@CapacitorPlugin(name = "Extractor")
public class ExtractorPlugin extends Plugin {
    /**
     * Read and set only inside the synchronized ensureInit, so concurrent calls initialise the
     * library once.
     */
    private static boolean inited = false;

    private static synchronized void ensureInit() {
        if (!inited) {
            NewPipe.init(NpDownloader.getInstance());
            inited = true;
        }
    }

    @PluginMethod
    public void getStreams(PluginCall call) {
        final String url = call.getString("url");
        if (url == null || url.isEmpty()) { call.reject("No URL"); return; }
        // Extraction does network work, so each call gets a new thread, and the PluginCall is
        // resolved or rejected from that thread.
        new Thread(() -> {
            try {
                ensureInit();
                StreamInfo info = StreamInfo.getInfo(ServiceList.YouTube, url);

                JSObject out = new JSObject();
                out.put("title", info.getName());
                // A null uploader becomes an empty string, keeping the field a string.
                out.put("uploader", info.getUploaderName() == null ? "" : info.getUploaderName());
                out.put("duration", info.getDuration());
                String thumb = "";
                // Takes the last thumbnail in the list; any error leaves thumbnail empty instead
                // of failing the whole call.
                try {
                    if (info.getThumbnails() != null && !info.getThumbnails().isEmpty())
                        thumb = info.getThumbnails().get(info.getThumbnails().size() - 1).getUrl();
                } catch (Throwable ignore) {}
                out.put("thumbnail", thumb);

                // streams with audio and video
                JSArray videos = new JSArray();
                for (VideoStream s : info.getVideoStreams()) {
                    // Entries without a URL are skipped, so each array may be shorter than the
                    // library's list, or empty.
                    if (s.getContent() == null || s.getContent().isEmpty()) continue;
                    JSObject o = new JSObject();
                    o.put("url", s.getContent());
                    o.put("resolution", s.getResolution() == null ? "" : s.getResolution());
                    // format is the suffix of the stream's format, or empty when unknown.
                    o.put("format", s.getFormat() == null ? "" : s.getFormat().getSuffix());
                    videos.put(o);
                }
                // video-only streams
                JSArray videosOnly = new JSArray();
                for (VideoStream s : info.getVideoOnlyStreams()) {
                    if (s.getContent() == null || s.getContent().isEmpty()) continue;
                    JSObject o = new JSObject();
                    o.put("url", s.getContent());
                    o.put("resolution", s.getResolution() == null ? "" : s.getResolution());
                    o.put("format", s.getFormat() == null ? "" : s.getFormat().getSuffix());
                    videosOnly.put(o);
                }
                // audio-only streams
                JSArray audios = new JSArray();
                for (AudioStream a : info.getAudioStreams()) {
                    if (a.getContent() == null || a.getContent().isEmpty()) continue;
                    JSObject o = new JSObject();
                    o.put("url", a.getContent());
                    // Audio entries carry the average bitrate in place of a resolution.
                    o.put("bitrate", a.getAverageBitrate());
                    o.put("format", a.getFormat() == null ? "" : a.getFormat().getSuffix());
                    audios.put(o);
                }
                out.put("videos", videos);
                out.put("videosOnly", videosOnly);
                out.put("audios", audios);
                call.resolve(out);
            } catch (Throwable t) {
                // Any error, from initialisation, network or parsing, rejects with its message or
                // a fallback text.
                call.reject(t.getMessage() != null ? t.getMessage() : "extraction failed");
            }
        }).start();
    }
}
