/*
 * Shows only the feedback string through TextFragment and adds no behaviour of its own.
 */
package im.crisp.client.internal.fragment;

import im.crisp.client.R;

/**
 * The feedback panel
 */
public final class FeedbackFragment extends TextFragment {

    public FeedbackFragment() {
        super(R.string.crisp_sdk_feedback);
    }
}
