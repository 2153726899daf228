/*
 * Holds one upload request: an id fixed at construction and an address that stays null until
 * setUrl fills it in. Being Serializable, it can go through Java object streams.
 */
package im.crisp.client.internal.network.events.outbound;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.net.URL;

/**
 * Asks for an upload address for one file
 */
public final class BucketUrlUploadGenerateEvent implements Serializable {

    private final String id;
    private URL url;

    public BucketUrlUploadGenerateEvent(@NonNull String id) {
        this.id = id;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }
}
