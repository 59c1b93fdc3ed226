// Stand-in for the video site's extractor library (org.schabi.newpipe.extractor): the answer to a
// request: its code and body.
package org.schabi.newpipe.extractor.downloader;

public final class Response {
    private final int responseCode;
    private final String responseBody;

    public Response(int responseCode, String responseBody) {
        this.responseCode = responseCode;
        this.responseBody = responseBody;
    }

    public int responseCode() {
        return responseCode;
    }

    public String responseBody() {
        return responseBody;
    }
}
