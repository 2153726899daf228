/*
 * Asks a yes-or-no question and passes the answer to the ConfirmDialogListener given to
 * newInstance. The listener lives only in a field, not in the arguments bundle. When the system
 * recreates the fragment, the listener is null, and onCreate dismisses the dialog instead of
 * letting it ask.
 */
package im.crisp.client.internal.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import im.crisp.client.R;

/**
 * Asks the user to confirm or decline
 */
public final class ConfirmDialogFragment extends DialogFragment {

    private ConfirmDialogListener listener;

    @NonNull
    public static ConfirmDialogFragment newInstance(@NonNull ConfirmDialogListener listener) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        // Kept in a field rather than the arguments, so it does not survive a recreated fragment.
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog restored after its caller is gone has no one to answer to
        if (listener == null) {
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each button calls the listener once, and the dialog closes after the click, as
        // AlertDialog buttons do.
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.crisp_sdk_confirm)
                .setPositiveButton(R.string.crisp_sdk_confirm_yes, (dialog, which) -> listener.onConfirm())
                .setNegativeButton(R.string.crisp_sdk_confirm_no, (dialog, which) -> listener.onDecline())
                .create();
    }

    public interface ConfirmDialogListener {
        void onConfirm();

        void onDecline();
    }
}
