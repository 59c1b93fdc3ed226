// Stand-in for the video site's extractor library (org.schabi.newpipe.extractor): the type an app
// implements to perform the library's HTTP requests.
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException;
}
