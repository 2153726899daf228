/*
 * Base for panels whose whole view is one padded TextView. Text passed to setText is kept in a
 * field. It can therefore be set before the view exists or after it is destroyed, and onCreateView
 * shows it in place of the initial string resource.
 */
package im.crisp.client.internal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

/**
 * A fragment whose view is one text, which starts as the given string
 */
abstract class TextFragment extends Fragment {

    @StringRes
    private final int initialTextRes;
    private CharSequence text;
    private TextView textView;

    TextFragment(@StringRes int initialTextRes) {
        this.initialTextRes = initialTextRes;
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        textView = new TextView(inflater.getContext());
        // Converts 16 dp to pixels and truncates the result; a density of 2.625 gives 42 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(text != null ? text : getString(initialTextRes));
        return textView;
    }

    @Override
    public void onDestroyView() {
        textView = null;
        super.onDestroyView();
    }

    /**
     * Package-private, so only subclasses in this package change the text.
     */
    void setText(@NonNull CharSequence text) {
        this.text = text;
        if (textView != null) {
            textView.setText(text);
        }
    }
}
