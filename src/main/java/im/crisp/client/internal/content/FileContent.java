package im.crisp.client.internal.content;

import androidx.annotation.NonNull;

import java.net.URL;

/**
 * A file sent in the chat: its name and, once uploaded, its address
 */
public final class FileContent extends Content {

    private final String name;

    /**
     * url is null until the file is uploaded; the name is required from the start.
     */
    public FileContent(@NonNull String name, URL url) {
        super(url);
        this.name = name;
    }

    @NonNull
    public String getName() {
        return name;
    }
}
