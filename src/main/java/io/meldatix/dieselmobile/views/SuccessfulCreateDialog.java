/*
 * Shows a non-cancelable, untitled "created" dialog with a Lottie animation, a message, a positive
 * button, a "do not show again" button and three icons that open web pages. Callers chain the
 * setters after newInstance() to store texts, callbacks and the animation in fields. onViewCreated
 * reads those fields only once, so every setter must run before the dialog's view is created.
 * Either button re-enables cancelling, dismisses the dialog and then runs its own callback. The
 * negative button also writes a flag to DataStorage first.
 */
package io.meldatix.dieselmobile.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.interfaces.SimpleCallback;
import io.meldatix.dieselmobile.utils.DataStorage;

public class SuccessfulCreateDialog extends DialogFragment implements View.OnClickListener {
    LottieAnimationView lottieAnimationView;
    TextView header, message, button, do_not_show_again;
    ImageView ic_crown, ic_pin, ic_up_service;
    String buttonPositive, buttonNegative, messageDialog;
    SimpleCallback callback, negativeCallback;
    int count, animation;

    /**
     * The no-title style is set here on the new fragment, before any window exists, so the dialog
     * is always built without a title bar.
     */
    public static SuccessfulCreateDialog newInstance() {
        SuccessfulCreateDialog fragment = new SuccessfulCreateDialog();
        fragment.setStyle(STYLE_NO_TITLE, R.style.LightAlertDialog);
        return fragment;
    }

    public SuccessfulCreateDialog setCount(int count) {
        this.count = count;
        return this;
    }

    /**
     * Stores the label and the callback that onViewCreated attaches to the main button. A null
     * callback is allowed and just dismisses the dialog.
     */
    public SuccessfulCreateDialog setButtonPositive(String buttonPositive, SimpleCallback callback) {
        this.buttonPositive = buttonPositive;
        this.callback = callback;
        return this;
    }

    /**
     * Same as setButtonPositive, but for the "do not show again" text, which also persists a flag
     * when tapped.
     */
    public SuccessfulCreateDialog setButtonNegative(String buttonNegative, SimpleCallback callback) {
        this.buttonNegative = buttonNegative;
        this.negativeCallback = callback;
        return this;
    }

    public SuccessfulCreateDialog setAnimation(int animation) {
        this.animation = animation;
        return this;
    }

    public SuccessfulCreateDialog setMassage(String messageDialog) {
        this.messageDialog = messageDialog;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_successful_create, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // While the dialog is non-cancelable, back presses and outside taps are ignored, so one of
        // the two buttons is the only way to close it.
        setCancelable(false);
        super.onViewCreated(view, savedInstanceState);
        lottieAnimationView = view.findViewById(R.id.animation_view);
        header = view.findViewById(R.id.header);
        message = view.findViewById(R.id.message);
        button = view.findViewById(R.id.button);
        do_not_show_again = view.findViewById(R.id.do_not_show_again);

        ic_crown = view.findViewById(R.id.ic_crown);
        ic_crown.setOnClickListener(this);

        ic_pin = view.findViewById(R.id.ic_pin);
        ic_pin.setOnClickListener(this);

        ic_up_service = view.findViewById(R.id.ic_up_service);
        ic_up_service.setOnClickListener(this);

        // The value is passed to Lottie as a raw resource id.
        lottieAnimationView.setAnimation(animation);
        button.setText(buttonPositive);
        do_not_show_again.setText(buttonNegative);
        // A null or empty message falls back to the "ok" string, so a caller that never calls
        // setMassage still sees that text.
        message.setText(messageDialog != null && !messageDialog.isEmpty() ? messageDialog : getString(R.string.ok));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelable is switched back on before dismiss(), and the callback runs only
                // after dismissal is requested.
                setCancelable(true);
                dismiss();
                if (callback != null) {
                    callback.onCall();
                }
            }
        });

        do_not_show_again.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCancelable(true);
                dismiss();

                // The flag is stored before negativeCallback runs, so the callback runs after the
                // write has been requested.
                DataStorage.setDoNotShowAgainPopup(2);
                if (negativeCallback != null) {
                    negativeCallback.onCall();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each icon id maps to its own string resource. That string is parsed as a URI and opened
        // with ACTION_VIEW. Clicks from any other view fall through without action.
        switch (v.getId()) {
            case R.id.ic_crown:
                Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.topic_highlight)));
                startActivity(web);
                break;
            case R.id.ic_pin:
                web = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.topic_pin)));
                startActivity(web);
                break;
            case R.id.ic_up_service:
                web = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.topic_up)));
                startActivity(web);
                break;
        }
    }
}
