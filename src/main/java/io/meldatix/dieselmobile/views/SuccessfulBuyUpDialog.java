/*
 * A small dialog that shows a message formatted with a purchased count and a single button. The
 * button dismisses the dialog, then runs an optional callback. Callers chain newInstance, setCount
 * and setButton. The values are read only in onViewCreated, so they must be set before the dialog
 * is shown.
 */
package io.meldatix.dieselmobile.views;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.interfaces.SimpleCallback;

public class SuccessfulBuyUpDialog extends DialogFragment {

    TextView message;
    TextView button;

    /**
     * Plain fields set by the chained setters and read only in onViewCreated.
     */
    int count;
    String buttonTitle;
    SimpleCallback callback;

    public static SuccessfulBuyUpDialog newInstance() {
        SuccessfulBuyUpDialog dialog = new SuccessfulBuyUpDialog();
        // No title bar, with the LightAlertDialog theme applied.
        dialog.setStyle(STYLE_NO_TITLE, R.style.LightAlertDialog);
        return dialog;
    }

    public SuccessfulBuyUpDialog setCount(int count) {
        this.count = count;
        return this;
    }

    public SuccessfulBuyUpDialog setButton(String title, SimpleCallback callback) {
        this.buttonTitle = title;
        this.callback = callback;
        return this;
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_successful_buy, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        message = view.findViewById(R.id.message);
        button = view.findViewById(R.id.button);

        message.setText(getString(R.string.you_bought_ups, count));
        // A null or empty title falls back to R.string.ok, so setButton is optional.
        button.setText((buttonTitle == null || buttonTitle.isEmpty()) ? getString(R.string.ok) : buttonTitle);
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The dialog is dismissed before the callback runs. The null check covers callers
                // that never called setButton.
                dismiss();
                if (callback != null) {
                    callback.onCall();
                }
            }
        });
    }

}
