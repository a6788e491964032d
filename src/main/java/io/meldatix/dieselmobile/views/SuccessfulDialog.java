/*
 * Shows an untitled success dialog with a message and a single button. The text and callback are
 * set on the instance through chained setters and read in onViewCreated. Tapping the button
 * dismisses the dialog and then runs the callback if one was given.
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

public class SuccessfulDialog extends DialogFragment {
    TextView button, message;
    String buttonTitle, messageDialog;
    SimpleCallback callback;
    int count, animation;

    public static SuccessfulDialog newInstance() {
        SuccessfulDialog fragment = new SuccessfulDialog();
        fragment.setStyle(STYLE_NO_TITLE, R.style.LightAlertDialog);
        return fragment;
    }

    public SuccessfulDialog setCount(int count) {
        this.count = count;
        return this;
    }

    /**
     * The title and callback are read only when the view is created, so they must be set before
     * the dialog is shown.
     */
    public SuccessfulDialog setButton(String buttonTitle, SimpleCallback callback) {
        this.buttonTitle = buttonTitle;
        this.callback = callback;
        return this;
    }

    public SuccessfulDialog setAnimation(int animation) {
        this.animation = animation;
        return this;
    }

    public SuccessfulDialog setMassage(String messageDialog) {
        this.messageDialog = messageDialog;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_successful_service, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        message = view.findViewById(R.id.message);
        button = view.findViewById(R.id.button);
        // The button and the message each fall back to the "ok" string when their field is null or
        // empty. For example, setButton(null, cb) shows "ok" on the button and still runs cb when
        // it is tapped.
        button.setText(buttonTitle != null && !buttonTitle.isEmpty() ? buttonTitle : getString(R.string.ok));
        message.setText(messageDialog != null && !messageDialog.isEmpty() ? messageDialog : getString(R.string.ok));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike SuccessfulCreateDialog, this dialog keeps the default cancelable state. A
                // back press closes it without calling the callback.
                dismiss();
                if (callback != null) {
                    callback.onCall();
                }
            }
        });
    }
}
