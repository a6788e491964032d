/*
 * Drives the change-number form through ChangeNumberPresenter, which gets this activity as its
 * ChangeNumberInterface. Every edit of the number field goes to the presenter twice: once for the
 * availability check, whose progress and outcome come back through the check callbacks that switch
 * the status icon and the field's error, and once for the field check that turns the send button
 * on or off. The button hands the number to the presenter; changeNumberSuccess opens the
 * confirmation screen, and onActivityResult closes the form when that screen reports success.
 */
package io.meldatix.dieselmobile.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.transitionseverywhere.Fade;
import com.transitionseverywhere.Recolor;
import com.transitionseverywhere.Slide;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.TransitionSet;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.interfaces.ChangeNumberInterface;
import io.meldatix.dieselmobile.presenters.ChangeNumberPresenter;
import io.meldatix.dieselmobile.utils.Analytics;
import io.meldatix.dieselmobile.utils.DataStorage;

/**
 * Change-number form: the new number (digits, no "+") is checked for availability as it is typed,
 * the change is sent once it is free, and the SMS code is then entered in ConfirmActivity's number
 * mode. Started with the current number in the "mobile" extra; returns RESULT_OK with the new one.
 */
public class ChangeNumberActivity extends BaseActivity implements ChangeNumberInterface, TextWatcher {
    /**
     * Found in onCreate; the presenter's callbacks write into these views, so they must not run
     * before those lookups.
     */
    View close;
    TextView currentNumber;
    EditText mobile;
    TextInputLayout mobileError;
    ImageView checkMobileStatus;
    ProgressBar checkMobileProgress;
    TextView changeNumber;
    ProgressBar progressBar;
    TextView errorMessage;
    Transition transition, errorMessageTransition;
    ChangeNumberPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_number);
        Analytics.openView(this);
        // Recolor animates the button's text colour change in setChangeNumberButtonEnabled; the
        // slide and fade set shows and hides the error banner.
        transition = new Recolor();
        errorMessageTransition = new TransitionSet().addTransition(new Slide()).addTransition(new Fade());

        close = findViewById(R.id.close);
        currentNumber = (TextView) findViewById(R.id.currentNumber);
        mobile = (EditText) findViewById(R.id.mobile);
        mobileError = (TextInputLayout) findViewById(R.id.mobileError);
        checkMobileStatus = (ImageView) findViewById(R.id.checkMobileStatus);
        checkMobileProgress = (ProgressBar) findViewById(R.id.checkMobileProgress);
        changeNumber = (TextView) findViewById(R.id.changeNumber);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        errorMessage = (TextView) findViewById(R.id.errorMessage);
        // Only the banner slides and fades: a transition over the whole screen would also take in the
        // button that the presenter hides and shows, and could leave it hidden.
        errorMessageTransition.addTarget(errorMessage);

        // A missing extra becomes an empty string, so the current-number line never receives null
        // as its argument.
        String current = getIntent().getStringExtra("mobile");
        currentNumber.setText(getString(R.string.current_number, current == null ? "" : current));

        presenter = new ChangeNumberPresenter(this, this);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        changeNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A stale error is hidden before the new request goes out, so it does not stay up
                // beside the result of this one.
                toggleErrorMessage(false);
                presenter.changeNumber(mobile.getText().toString());
            }
        });
        // Shown only when a check could not finish; a tap runs it again.
        checkMobileStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.checkMobile(mobile.getText().toString());
            }
        });
        errorMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleErrorMessage(false);
            }
        });
        // The retry icon starts inert; only mobileNotChecked makes it clickable.
        checkMobileStatus.setClickable(false);
        // The watcher is added after the presenter exists, so an edit can never reach a null
        // presenter.
        mobile.addTextChangedListener(this);
        // This must come after setOnClickListener above, which makes the button clickable again;
        // here it starts grey and inert until the presenter enables it.
        setChangeNumberButtonEnabled(false);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both checks run on every edit with the full current text, so each change of even one
        // digit starts a new availability check.
        presenter.checkMobile(mobile.getText().toString());
        presenter.checkFields(mobile.getText().toString());
    }

    @Override
    public void setProgressBarVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the button's space, so the spinner takes its place
        // without moving the rest of the form.
        changeNumber.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void setChangeNumberButtonEnabled(boolean enabled) {
        // The delayed transition on the button's parent lets Recolor animate from the old text
        // colour to the new one.
        TransitionManager.beginDelayedTransition((ViewGroup) changeNumber.getParent(), transition);
        changeNumber.setTextColor(ContextCompat.getColor(this, enabled ? R.color.white : R.color.textForRegistrationButton));
        changeNumber.setClickable(enabled);
    }

    @Override
    public void changeNumberSuccess() {
        hideKeyboard();
        // The confirmation screen answers with the RequestNumber code, which onActivityResult
        // below waits for.
        startActivityForResult(ConfirmActivity.newInstanceNumber(this), ConfirmActivity.RequestNumber);
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shown as a short toast, exactly like showToast.
     */
    @Override
    public void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showErrorMessage(String message) {
        String error = getString(R.string.error);
        // The prefix and the message are joined by one space, and only the prefix takes the error
        // colour: with a five-character prefix the span covers indexes 0 to 4 and the message
        // keeps the default colour.
        SpannableString span = new SpannableString(error + " " + message);
        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.loginErrorWindowBackground)),
                0, error.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        errorMessage.setText(span);
        toggleErrorMessage(true);
    }

    @Override
    public void mobileExist() {
        // A taken number shows its error on the field and hides the status icon without making it
        // a retry button.
        mobileError.setError(getString(R.string.mobile_is_not_free));
        checkMobileStatus.setVisibility(View.GONE);
        checkMobileStatus.setClickable(false);
    }

    @Override
    public void mobileNotExist() {
        // Clearing the text and then disabling the error also gives back the space the error line
        // held under the field.
        mobileError.setError(null);
        mobileError.setErrorEnabled(false);
        checkMobileStatus.setImageResource(R.drawable.ic_done);
        checkMobileStatus.setVisibility(View.VISIBLE);
        checkMobileStatus.setClickable(false);
    }

    @Override
    public void showMobileCheckProgress() {
        // The spinner takes the icon's place while the check runs.
        checkMobileStatus.setVisibility(View.GONE);
        checkMobileProgress.setVisibility(View.VISIBLE);
    }

    /**
     * A new value clears the result of the previous check, its error included.
     */
    @Override
    public void hideCheckMobileResult() {
        mobileError.setError(null);
        mobileError.setErrorEnabled(false);
        checkMobileStatus.setVisibility(View.GONE);
        checkMobileStatus.setClickable(false);
    }

    @Override
    public void hideMobileCheckProgress() {
        checkMobileProgress.setVisibility(View.GONE);
    }

    @Override
    public void mobileNotChecked() {
        // An unfinished check turns the icon into a clickable retry button, which runs the check
        // again on the current text.
        checkMobileStatus.setImageResource(R.drawable.ic_retry_white);
        checkMobileStatus.setVisibility(View.VISIBLE);
        checkMobileStatus.setClickable(true);
    }

    /**
     * A confirmed number closes this screen with the stored new number; a cancelled confirmation
     * leaves the form open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ConfirmActivity.RequestNumber && resultCode == RESULT_OK) {
            // The new number is read from DataStorage.shared.mobile, not from the confirmation's
            // returned data.
            setResult(RESULT_OK, new Intent().putExtra("mobile", DataStorage.shared.mobile));
            finish();
        }
    }

    private void toggleErrorMessage(boolean isVisible) {
        // The one transition object is shared by showing and hiding, so its interpolator is set
        // again on every call.
        errorMessageTransition.setInterpolator(isVisible ? new LinearOutSlowInInterpolator() : new AccelerateDecelerateInterpolator());
        // Ending any running transition first makes a quick show and hide jump straight to the
        // last state instead of overlapping.
        TransitionManager.endTransitions((ViewGroup) errorMessage.getParent());
        TransitionManager.beginDelayedTransition((ViewGroup) errorMessage.getParent(), errorMessageTransition);
        errorMessage.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }
}
