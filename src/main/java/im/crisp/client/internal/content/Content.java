package im.crisp.client.internal.content;

import java.io.Serializable;
import java.net.URL;

/**
 * The content of a message. It is pending while its address is not known yet.
 */
public abstract class Content implements Serializable {

    private final URL url;

    /**
     * url may be null, and isPending is then true; being final, it never changes afterwards.
     */
    protected Content(URL url) {
        this.url = url;
    }

    public URL getUrl() {
        return url;
    }

    public boolean isPending() {
        return url == null;
    }
}
