// Stand-in for the video site's extractor library (org.schabi.newpipe.extractor): a video site.
package org.schabi.newpipe.extractor;

public final class StreamingService {
    StreamingService() {
    }
}
