/*
 * Checks that Extractor.getStreams reads the player response embedded in a served watch page and
 * maps it to title, uploader, duration, thumbnail and three stream lists. Also checks that an
 * empty URL and a page without that data reject with their own messages.
 */
package com.melmedor.app;

import static org.junit.Assert.assertEquals;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ExtractorPluginTest {
    /**
     * A player response with two muxed entries under formats and three under adaptiveFormats: a
     * 1080p video-only stream and two audio streams.
     */
    private static final String PLAYER = "{\"videoDetails\":{\"title\":\"A song\",\"author\":\"The band\",\"lengthSeconds\":\"213\","
            + "\"thumbnail\":{\"thumbnails\":[{\"url\":\"http://img/s.jpg\"},{\"url\":\"http://img/l.jpg\"}]}},"
            + "\"streamingData\":{\"formats\":[{\"url\":\"http://v/360\",\"qualityLabel\":\"360p\",\"mimeType\":\"video/mp4; codecs=\\\"avc1\\\"\"},"
            + "{\"url\":\"http://v/720\",\"qualityLabel\":\"720p\",\"mimeType\":\"video/webm\"}],"
            + "\"adaptiveFormats\":[{\"url\":\"http://vo/1080\",\"qualityLabel\":\"1080p\",\"mimeType\":\"video/mp4\"},"
            + "{\"url\":\"http://a/128\",\"averageBitrate\":129500,\"mimeType\":\"audio/mp4; codecs=\\\"mp4a.40.2\\\"\"},"
            + "{\"url\":\"http://a/160\",\"averageBitrate\":160000,\"mimeType\":\"audio/webm\"}]}}";

    @Test
    public void getStreamsReadsThePlayerResponseOfTheWatchPage() throws Exception {
        try (Site site = new Site()) {
            // More script follows the JSON, so the extractor has to stop at the end of the object
            // rather than at the end of the script.
            site.files.put("/watch", ("<html><script>var ytInitialPlayerResponse = " + PLAYER + ";var x = 1;</script></html>")
                    .getBytes(StandardCharsets.UTF_8));
            JSObject r = new AppHost().call("Extractor", "getStreams", "{\"url\":\"" + site.url("/watch") + "\"}");
            assertEquals("A song", r.getString("title"));
            assertEquals("The band", r.getString("uploader"));
            // lengthSeconds is a string in the JSON and comes back as the number 213.
            assertEquals(213, r.getLong("duration"));
            // The last of the two thumbnail entries is the one chosen.
            assertEquals("http://img/l.jpg", r.getString("thumbnail"));
            JSONArray videos = r.getJSONArray("videos");
            assertEquals(2, videos.length());
            assertEquals("360p", videos.getJSONObject(0).getString("resolution"));
            // The format is the MIME subtype with the codecs parameter dropped, so "video/mp4;
            // codecs=..." gives mp4.
            assertEquals("mp4", videos.getJSONObject(0).getString("format"));
            assertEquals("webm", videos.getJSONObject(1).getString("format"));
            assertEquals("http://vo/1080", r.getJSONArray("videosOnly").getJSONObject(0).getString("url"));
            // Only the adaptive entry with a video MIME type is video-only; the two audio entries
            // go to audios.
            assertEquals(1, r.getJSONArray("videosOnly").length());
            JSONArray audios = r.getJSONArray("audios");
            assertEquals(2, audios.length());
            // averageBitrate is reported in whole kbps: 129500 / 1000 = 129.5, which comes back as
            // 129.
            assertEquals(129, audios.getJSONObject(0).getInt("bitrate"));
            // The MIME type audio/mp4 is named m4a.
            assertEquals("m4a", audios.getJSONObject(0).getString("format"));
        }
    }

    @Test
    public void getStreamsRejectsAnEmptyUrlAndAPageWithoutPlayerData() throws Exception {
        AppHost host = new AppHost();
        // The empty URL rejects first; the page without player data rejects in a second call.
        assertEquals("No URL", host.rejection("Extractor", "getStreams", "{\"url\":\"\"}"));
        try (Site site = new Site()) {
            site.files.put("/watch", "<html>nothing here</html>".getBytes(StandardCharsets.UTF_8));
            assertEquals("No player response in the page",
                    host.rejection("Extractor", "getStreams", "{\"url\":\"" + site.url("/watch") + "\"}"));
        }
    }
}
