package im.crisp.client.internal.content;

import java.net.URL;

/**
 * A media item picked from the media panel
 */
public final class MediaContent extends Content {

    /**
     * A null url leaves the media pending.
     */
    public MediaContent(URL url) {
        super(url);
    }
}
