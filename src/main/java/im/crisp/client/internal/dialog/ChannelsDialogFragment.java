/*
 * Shows an alert titled with the channels string and one close button. The button has no listener,
 * so pressing it only dismisses the dialog.
 */
package im.crisp.client.internal.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import im.crisp.client.R;

/**
 * The debug dialog
 */
public final class ChannelsDialogFragment extends DialogFragment {

    @NonNull
    public static ChannelsDialogFragment newInstance() {
        return new ChannelsDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built from requireContext, so it must run while the fragment is attached.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.crisp_sdk_channels)
                .setPositiveButton(R.string.crisp_sdk_close, null)
                .create();
    }
}
