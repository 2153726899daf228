/*
 * Shows a loading message in a dialog with no buttons, so only code can close it.
 */
package im.crisp.client.internal.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import im.crisp.client.R;

/**
 * Shown while the chat loads; it can't be cancelled
 */
public final class LoadingDialogFragment extends DialogFragment {

    @NonNull
    public static LoadingDialogFragment newInstance() {
        LoadingDialogFragment fragment = new LoadingDialogFragment();
        // Turns off dismissal by the back button and by touching outside, so the caller must
        // dismiss the fragment itself.
        fragment.setCancelable(false);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.crisp_sdk_loading)
                .create();
    }
}
