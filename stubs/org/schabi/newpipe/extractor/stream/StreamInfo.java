// Stand-in for the video site's extractor library (org.schabi.newpipe.extractor): fetches a watch
// page through the downloader given to NewPipe.init and reads the player response JSON it carries
// ("ytInitialPlayerResponse = {...};"): videoDetails for title, author, length and thumbnails,
// streamingData for the streams (formats: video with audio; adaptiveFormats: video-only or
// audio-only by their mime type).
package org.schabi.newpipe.extractor.stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StreamInfo {
    private static final String MARKER = "ytInitialPlayerResponse";

    private String name;
    private String uploaderName;
    private long duration;
    private final List<Image> thumbnails = new ArrayList<>();
    private final List<VideoStream> videoStreams = new ArrayList<>();
    private final List<VideoStream> videoOnlyStreams = new ArrayList<>();
    private final List<AudioStream> audioStreams = new ArrayList<>();

    private StreamInfo() {
    }

    public static StreamInfo getInfo(StreamingService service, String url) throws IOException, JSONException {
        Response page = NewPipe.getDownloader().execute(new Request("GET", url, Collections.emptyMap(), null));
        if (page.responseCode() != 200) throw new IOException("HTTP " + page.responseCode());
        String html = page.responseBody();
        int at = html.indexOf(MARKER);
        int open = at < 0 ? -1 : html.indexOf('{', at);
        if (open < 0) throw new IOException("No player response in the page");
        JSONObject player = (JSONObject) new JSONTokener(html.substring(open)).nextValue();

        StreamInfo info = new StreamInfo();
        JSONObject details = player.optJSONObject("videoDetails");
        if (details == null) throw new IOException("The player response has no video details");
        info.name = details.optString("title");
        info.uploaderName = details.optString("author", null);
        info.duration = details.optLong("lengthSeconds");
        JSONObject thumbnail = details.optJSONObject("thumbnail");
        JSONArray thumbs = thumbnail == null ? null : thumbnail.optJSONArray("thumbnails");
        for (int i = 0; thumbs != null && i < thumbs.length(); i++) {
            info.thumbnails.add(new Image(thumbs.getJSONObject(i).optString("url")));
        }

        JSONObject streaming = player.optJSONObject("streamingData");
        JSONArray formats = streaming == null ? null : streaming.optJSONArray("formats");
        for (int i = 0; formats != null && i < formats.length(); i++) {
            JSONObject f = formats.getJSONObject(i);
            info.videoStreams.add(new VideoStream(f.optString("url"), f.optString("qualityLabel"),
                    MediaFormat.fromMimeType(f.optString("mimeType"))));
        }
        JSONArray adaptive = streaming == null ? null : streaming.optJSONArray("adaptiveFormats");
        for (int i = 0; adaptive != null && i < adaptive.length(); i++) {
            JSONObject f = adaptive.getJSONObject(i);
            String mime = f.optString("mimeType");
            MediaFormat format = MediaFormat.fromMimeType(mime);
            if (mime.startsWith("video/")) {
                info.videoOnlyStreams.add(new VideoStream(f.optString("url"), f.optString("qualityLabel"), format));
            } else if (mime.startsWith("audio/")) {
                info.audioStreams.add(new AudioStream(f.optString("url"), f.optInt("averageBitrate") / 1000, format));
            }
        }
        return info;
    }

    public String getName() {
        return name;
    }

    public String getUploaderName() {
        return uploaderName;
    }

    public long getDuration() {
        return duration;
    }

    public List<Image> getThumbnails() {
        return thumbnails;
    }

    public List<VideoStream> getVideoStreams() {
        return videoStreams;
    }

    public List<VideoStream> getVideoOnlyStreams() {
        return videoOnlyStreams;
    }

    public List<AudioStream> getAudioStreams() {
        return audioStreams;
    }
}
