/*
 * Shows a chat file in a dialog titled with its name. The file travels as a serializable argument,
 * so it survives the fragment being recreated. A pending file, one with no address yet, gets no
 * message; any other file shows its address as text.
 */
package im.crisp.client.internal.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import im.crisp.client.R;
import im.crisp.client.internal.content.FileContent;

/**
 * Shows a file of the chat: its name and its address
 */
public final class GalleryDialogFragment extends DialogFragment {

    private static final String ARG_FILE = "file";

    @NonNull
    public static GalleryDialogFragment newInstance(@NonNull FileContent file) {
        GalleryDialogFragment fragment = new GalleryDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_FILE, file);
        fragment.setArguments(arguments);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // newInstance stores a FileContent under this key, so the cast holds for fragments built
        // through it.
        FileContent file = (FileContent) requireArguments().getSerializable(ARG_FILE);
        return new AlertDialog.Builder(requireContext())
                .setTitle(file.getName())
                .setMessage(file.isPending() ? null : file.getUrl().toString())
                .setPositiveButton(R.string.crisp_sdk_close, null)
                .create();
    }
}
