// Stand-in for the video site's extractor library (org.schabi.newpipe.extractor): an audio-only
// stream; the average bitrate is in kbps.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

public final class AudioStream {
    private final String content;
    private final int averageBitrate;
    private final MediaFormat format;

    AudioStream(String content, int averageBitrate, MediaFormat format) {
        this.content = content;
        this.averageBitrate = averageBitrate;
        this.format = format;
    }

    public String getContent() {
        return content;
    }

    public int getAverageBitrate() {
        return averageBitrate;
    }

    public MediaFormat getFormat() {
        return format;
    }
}
