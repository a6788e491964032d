/*
 * Shows a no-title dialog with a description, a personal account number, optional attention text
 * with a highlighted part, and one button. Callers chain the setters on the instance from
 * newInstance before showing it, and onViewCreated reads the stored fields once to fill the views.
 * Pressing the button dismisses the dialog and runs the button callback, and every dismissal runs
 * the onDismiss callback.
 */
package io.meldatix.dieselmobile.views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.interfaces.SimpleCallback;
import io.meldatix.dieselmobile.utils.StringUtils;

public class PersonalAccountDialog extends DialogFragment {
    /**
     * STYLE_NO_TITLE removes the framework title bar, so the description shown in the layout's
     * title view acts as the heading.
     */
    public static PersonalAccountDialog newInstance() {
        PersonalAccountDialog dialog = new PersonalAccountDialog();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.LightAlertDialog);
        return dialog;
    }

    SimpleCallback callback;
    SimpleCallback onDismiss;

    String description;
    String attentionText;
    String attentionHighlight;
    String buttonTitle;

    int personal_account;

    /**
     * Each setter only stores its value and returns this for chaining; the values live in plain
     * fields, not fragment arguments, so they must be set before the view is created and exist
     * only on this instance.
     */
    public PersonalAccountDialog setPersonalAccount(int personal_account) {
        this.personal_account = personal_account;
        return this;
    }

    public PersonalAccountDialog setDescription(String description) {
        this.description = description;
        return this;
    }

    public PersonalAccountDialog setAttentionText(String attentionText) {
        this.attentionText = attentionText;
        return this;
    }

    public PersonalAccountDialog setAttentionHighlight(String attentionHighlight) {
        this.attentionHighlight = attentionHighlight;
        return this;
    }

    public PersonalAccountDialog setButton(String buttonTitle, SimpleCallback callback) {
        this.buttonTitle = buttonTitle;
        this.callback = callback;
        return this;
    }

    public PersonalAccountDialog setOnDismiss(SimpleCallback callback) {
        this.onDismiss = callback;
        return this;
    }

    TextView title;
    TextView account;
    TextView attention;
    TextView button;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_personal_account, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        title = (TextView) view.findViewById(R.id.title);
        account = (TextView) view.findViewById(R.id.account);
        attention = (TextView) view.findViewById(R.id.attention);
        button = (TextView) view.findViewById(R.id.button);

        title.setText(description);
        // String concatenation turns the int into text; if the setter was never called it shows 0.
        account.setText("" + personal_account);

        // Null or empty attention text hides the whole row with GONE, so it takes no space.
        if (attentionText == null || attentionText.isEmpty()) {
            attention.setVisibility(View.GONE);
        } else {
            attention.setVisibility(View.VISIBLE);
            // The highlight is applied only when it is non-empty; otherwise the attention text is
            // shown plain.
            if (attentionHighlight != null && !attentionHighlight.isEmpty()) {
                attention.setText(StringUtils.attentionSpannable(getContext(), attentionText, attentionHighlight));
            } else {
                attention.setText(attentionText);
            }
        }

        // Falls back to the ok string when no title was set, so the button always has a label.
        button.setText(buttonTitle != null && !buttonTitle.isEmpty() ? buttonTitle : getString(R.string.ok));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing here also triggers onDismiss below, so a caller that set both
                // callbacks gets both.
                dismiss();
                if (callback != null) {
                    callback.onCall();
                }
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Runs for every way the dialog closes, including the button and cancellation.
        if (onDismiss != null) {
            onDismiss.onCall();
        }
    }
}
