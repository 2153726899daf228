/*
 * Groups the Channel value type and cannot itself be instantiated. A Channel pairs a name with an
 * address and is serializable, so ChannelsFragment can carry a list of them in a Bundle.
 */
package im.crisp.client.internal.channel;

import androidx.annotation.NonNull;

import java.io.Serializable;

/**
 * The other channels through which a website can be reached
 */
public final class Channels {

    private Channels() {
    }

    public static final class Channel implements Serializable {

        private final String name;
        private final String url;

        public Channel(@NonNull String name, @NonNull String url) {
            this.name = name;
            this.url = url;
        }

        @NonNull
        public String getName() {
            return name;
        }

        @NonNull
        public String getUrl() {
            return url;
        }
    }
}
