// Stand-in for the video site's extractor library (org.schabi.newpipe.extractor): the one service
// the app asks for.
package org.schabi.newpipe.extractor;

public final class ServiceList {
    public static final StreamingService YouTube = new StreamingService();

    private ServiceList() {
    }
}
