// Stand-in for the video site's extractor library (org.schabi.newpipe.extractor): a stream's
// container, told by its mime type.
package org.schabi.newpipe.extractor;

public enum MediaFormat {
    MPEG_4("mp4"),
    M4A("m4a"),
    WEBM("webm");

    private final String suffix;

    MediaFormat(String suffix) {
        this.suffix = suffix;
    }

    public String getSuffix() {
        return suffix;
    }

    /** "video/mp4; codecs=..." is MPEG_4, "audio/mp4" is M4A, any webm is WEBM; others null. */
    public static MediaFormat fromMimeType(String mimeType) {
        String type = mimeType == null ? "" : mimeType.split(";")[0].trim();
        switch (type) {
            case "video/mp4": return MPEG_4;
            case "audio/mp4": return M4A;
            case "video/webm":
            case "audio/webm": return WEBM;
            default: return null;
        }
    }
}
