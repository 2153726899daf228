/*
 * Shows only the media string through TextFragment and adds no behaviour of its own.
 */
package im.crisp.client.internal.fragment;

import im.crisp.client.R;

/**
 * The media panel
 */
public final class MediaFragment extends TextFragment {

    public MediaFragment() {
        super(R.string.crisp_sdk_media);
    }
}
