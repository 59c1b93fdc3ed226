// Stand-in for the video site's extractor library (org.schabi.newpipe.extractor): a video stream,
// with or without audio.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

public final class VideoStream {
    private final String content;
    private final String resolution;
    private final MediaFormat format;

    VideoStream(String content, String resolution, MediaFormat format) {
        this.content = content;
        this.resolution = resolution;
        this.format = format;
    }

    public String getContent() {
        return content;
    }

    public String getResolution() {
        return resolution;
    }

    public MediaFormat getFormat() {
        return format;
    }
}
