/*
 * Drives the change-password form through ChangePasswordPresenter, which gets this activity as its
 * ChangePasswordInterface. The button hides any old error and hands all three field values to the
 * presenter; the presenter answers through setProgressBarVisible, showErrorMessage or
 * changePasswordSuccess. The last of these opens the confirmation screen, and onActivityResult
 * passes a successful confirmation back to the caller.
 */
package io.meldatix.dieselmobile.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.transitionseverywhere.Fade;
import com.transitionseverywhere.Slide;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.TransitionSet;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.interfaces.ChangePasswordInterface;
import io.meldatix.dieselmobile.presenters.ChangePasswordPresenter;
import io.meldatix.dieselmobile.utils.Analytics;

/**
 * Change-password form: current, new and repeated password. The presenter stores them and the
 * temporary token, and the SMS code is then entered in ConfirmActivity's password mode.
 */
public class ChangePasswordActivity extends BaseActivity implements ChangePasswordInterface {
    View close;
    EditText currentPassword;
    EditText newPassword;
    EditText confirmPassword;
    TextView changePassword;
    ProgressBar progressBar;
    TextView errorMessage;
    Transition errorMessageTransition;
    ChangePasswordPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        Analytics.openView(this);
        // The slide and fade set is used only to show and hide the error banner.
        errorMessageTransition = new TransitionSet().addTransition(new Slide()).addTransition(new Fade());

        close = findViewById(R.id.close);
        currentPassword = (EditText) findViewById(R.id.currentPassword);
        newPassword = (EditText) findViewById(R.id.newPassword);
        confirmPassword = (EditText) findViewById(R.id.confirmPassword);
        changePassword = (TextView) findViewById(R.id.changePassword);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        errorMessage = (TextView) findViewById(R.id.errorMessage);
        // Only the banner slides and fades: a transition over the whole screen would also take in the
        // button that the presenter hides and shows, and could leave it hidden.
        errorMessageTransition.addTarget(errorMessage);

        // Built after the views are found, since its callbacks write into them.
        presenter = new ChangePasswordPresenter(this, this);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three values go to the presenter as typed, with no checks here; comparing
                // them is left to the presenter.
                toggleErrorMessage(false);
                presenter.changePassword(currentPassword.getText().toString(),
                        newPassword.getText().toString(), confirmPassword.getText().toString());
            }
        });
        errorMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the banner only hides it.
                toggleErrorMessage(false);
            }
        });
    }

    /**
     * The button gives way to the progress bar while the request runs.
     */
    @Override
    public void setProgressBarVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the button's space, so nothing below it moves.
        changePassword.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void showErrorMessage(String message) {
        String error = getString(R.string.error);
        // Only the prefix before the joining space takes the error colour; the message keeps the
        // default text colour.
        SpannableString span = new SpannableString(error + " " + message);
        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.loginErrorWindowBackground)),
                0, error.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        errorMessage.setText(span);
        toggleErrorMessage(true);
    }

    @Override
    public void changePasswordSuccess() {
        hideKeyboard();
        // The confirmation screen answers with the RequestPassword code, which onActivityResult
        // below waits for.
        startActivityForResult(ConfirmActivity.newInstancePassword(this), ConfirmActivity.RequestPassword);
    }

    /**
     * A confirmed change closes this screen too; a cancelled confirmation leaves the form open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ConfirmActivity.RequestPassword && resultCode == RESULT_OK) {
            // RESULT_OK is returned without any extra data.
            setResult(RESULT_OK);
            finish();
        }
    }

    private void toggleErrorMessage(boolean isVisible) {
        // The shared transition's interpolator is set again on each call, to suit showing or
        // hiding.
        errorMessageTransition.setInterpolator(isVisible ? new LinearOutSlowInInterpolator() : new AccelerateDecelerateInterpolator());
        // Ending a running transition first stops a quick show and hide from overlapping.
        TransitionManager.endTransitions((ViewGroup) errorMessage.getParent());
        TransitionManager.beginDelayedTransition((ViewGroup) errorMessage.getParent(), errorMessageTransition);
        errorMessage.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }
}
