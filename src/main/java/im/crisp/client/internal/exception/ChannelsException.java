package im.crisp.client.internal.exception;

import androidx.annotation.NonNull;

import im.crisp.client.internal.channel.Channels;

import java.util.List;

/**
 * Raised when the chat can't be used here, with the channels to use instead
 */
public final class ChannelsException extends Exception {

    private final List<Channels.Channel> channels;

    /**
     * The list is kept as given, not copied, so later changes to it show through getChannels.
     */
    public ChannelsException(@NonNull List<Channels.Channel> channels) {
        this.channels = channels;
    }

    @NonNull
    public List<Channels.Channel> getChannels() {
        return channels;
    }
}
