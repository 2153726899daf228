/*
 * Shows a list of channels as text, one "name: address" line each, with no line break after the
 * last. For example, channels A and B at a and b give "A: a", then "B: b" on the next line.
 */
package im.crisp.client.internal.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;

import im.crisp.client.R;
import im.crisp.client.internal.channel.Channels;

import java.util.ArrayList;
import java.util.List;

/**
 * The channels panel: lists the channels it is given, one a line
 */
public final class ChannelsFragment extends TextFragment {

    private static final String ARG_CHANNELS = "channels";

    /**
     * Needed so the system can recreate the fragment; the list then comes back from the restored
     * arguments.
     */
    public ChannelsFragment() {
        super(R.string.crisp_sdk_channels);
    }

    public ChannelsFragment(@NonNull List<Channels.Channel> channels) {
        this();
        Bundle arguments = new Bundle();
        // Copied into an ArrayList, which is serializable whatever list type the caller passed.
        arguments.putSerializable(ARG_CHANNELS, new ArrayList<>(channels));
        setArguments(arguments);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Channels.Channel> channels =
                (List<Channels.Channel>) requireArguments().getSerializable(ARG_CHANNELS);
        StringBuilder lines = new StringBuilder();
        for (Channels.Channel channel: channels) {
            // An empty list leaves the text empty, which replaces the initial channels string
            // rather than showing it.
            if (lines.length() > 0) {
                lines.append('\n');
            }
            lines.append(channel.getName()).append(": ").append(channel.getUrl());
        }
        setText(lines);
    }
}
