// Stand-in for the video site's extractor library (org.schabi.newpipe.extractor): a thumbnail.
package org.schabi.newpipe.extractor;

public final class Image {
    private final String url;

    public Image(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
