/*
 * Shows a registration form for username, mobile, email and a password typed twice, and hands each
 * user action to a RegistrationPresenter, which calls back through the RegistrationInterface
 * methods implemented here to update the screen. Each edit runs afterTextChanged, which asks the
 * presenter to check the focused field and then to re-evaluate the whole form. Username, mobile
 * and email each have a status icon and a spinner; the icon shows a done mark after a successful
 * check, or a retry mark that reruns the check when tapped. After registration the confirm screen
 * is opened, and this screen closes with RESULT_OK once confirmation succeeds.
 */
package io.meldatix.dieselmobile.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v7.app.AppCompatActivity;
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
import io.meldatix.dieselmobile.interfaces.RegistrationInterface;
import io.meldatix.dieselmobile.presenters.RegistrationPresenter;
import io.meldatix.dieselmobile.utils.Analytics;
import io.meldatix.dieselmobile.utils.Constants;

public class RegistrationActivity extends AppCompatActivity
    implements TextWatcher, RegistrationInterface {
  /**
   * Request code a caller can use when starting this screen for a result; the only result set here
   * is RESULT_OK, after the confirm step succeeds.
   */
  public static final int RequestCode = 755;
  View close;
  TextView register;
  TextView howToRegister;
  TextView errorMessage;
  ProgressBar progressBar;
  EditText username;
  TextInputLayout usernameError;
  ImageView checkUsernameStatus;
  ProgressBar checkUsernameProgress;
  EditText mobile;
  TextInputLayout mobileError;
  ImageView checkMobileStatus;
  ProgressBar checkMobileProgress;
  EditText email;
  TextInputLayout emailError;
  ImageView checkEmailStatus;
  ProgressBar checkEmailProgress;
  EditText password;
  TextInputLayout confirmPasswordError;
  EditText confirmPassword;
  /**
   * transition recolors the register button; errorMessageTransition moves the error banner in and
   * out.
   */
  Transition transition, errorMessageTransition;
  /**
   * Created at the end of onCreate; the listeners registered there read it only when they fire.
   */
  RegistrationPresenter presenter;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_registration);
    Analytics.openView(this);

    transition = new Recolor();
    errorMessageTransition = new Recolor();
    // A TransitionSet runs its members together by default, so the banner slides and fades at the
    // same time.
    errorMessageTransition =
        new TransitionSet().addTransition(new Slide()).addTransition(new Fade());

    close = findViewById(R.id.close);
    register = (TextView) findViewById(R.id.register);
    howToRegister = (TextView) findViewById(R.id.howToRegister);
    errorMessage = (TextView) findViewById(R.id.errorMessage);
    progressBar = (ProgressBar) findViewById(R.id.progressBar);
    username = (EditText) findViewById(R.id.username);
    usernameError = (TextInputLayout) findViewById(R.id.usernameError);
    checkUsernameStatus = (ImageView) findViewById(R.id.checkUsernameStatus);
    checkUsernameProgress = (ProgressBar) findViewById(R.id.checkUsernameProgress);
    mobile = (EditText) findViewById(R.id.mobile);
    mobileError = (TextInputLayout) findViewById(R.id.mobileError);
    checkMobileStatus = (ImageView) findViewById(R.id.checkMobileStatus);
    checkMobileProgress = (ProgressBar) findViewById(R.id.checkMobileProgress);
    email = (EditText) findViewById(R.id.email);
    emailError = (TextInputLayout) findViewById(R.id.emailError);
    checkEmailStatus = (ImageView) findViewById(R.id.checkEmailStatus);
    checkEmailProgress = (ProgressBar) findViewById(R.id.checkEmailProgress);
    password = (EditText) findViewById(R.id.password);
    confirmPasswordError = (TextInputLayout) findViewById(R.id.confirmPasswordError);
    confirmPassword = (EditText) findViewById(R.id.confirmPassword);

    close.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finish();
      }
    });
    // All five raw texts are passed as typed; checking them is left to the presenter.
    register.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        presenter.register(username.getText().toString(), password.getText().toString(),
            confirmPassword.getText().toString(), mobile.getText().toString(),
            email.getText().toString());
      }
    });

    checkUsernameStatus.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        presenter.checkUsername(username.getText().toString());
      }
    });
    checkMobileStatus.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        presenter.checkMobile(mobile.getText().toString());
      }
    });
    checkEmailStatus.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        presenter.checkEmail(email.getText().toString());
      }
    });
    howToRegister.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Opens the Constants.howToRegister address in whatever app handles ACTION_VIEW for that
        // URI.
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.howToRegister));
        startActivity(myIntent);
      }
    });
    // The banner stays visible until the user taps it.
    errorMessage.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        toggleErrorMessage(false);
      }
    });
    // Status icons start untappable; only the NotChecked callbacks make one tappable as a retry
    // button.
    checkUsernameStatus.setClickable(false);
    checkMobileStatus.setClickable(false);
    checkEmailStatus.setClickable(false);
    // One watcher serves every field, so afterTextChanged tells them apart by which view has
    // focus.
    username.addTextChangedListener(this);
    password.addTextChangedListener(this);
    confirmPassword.addTextChangedListener(this);
    mobile.addTextChangedListener(this);
    confirmPassword.addTextChangedListener(this);
    email.addTextChangedListener(this);
    presenter = new RegistrationPresenter(this, this);
  }

  /**
   * Reruns all three availability checks on the current text each time the screen returns to the
   * foreground, so the status icons reflect the latest answers.
   */
  @Override protected void onResume() {
    super.onResume();
    presenter.profileDelete();
    presenter.checkEmail(email.getText().toString());
    presenter.checkMobile(mobile.getText().toString());
    presenter.checkUsername(username.getText().toString());
  }

  @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

  }

  /**
   * An Editable does not say which field it belongs to, so the focused view picks the check:
   * typing in mobile runs checkMobile and then checkFields. Text changed in an unfocused field
   * runs only checkFields.
   */
  @Override public void afterTextChanged(Editable s) {
    if (getCurrentFocus() == username) {
      presenter.checkUsername(username.getText().toString());
    } else if (getCurrentFocus() == mobile) {
      presenter.checkMobile(mobile.getText().toString());
    } else if (getCurrentFocus() == confirmPassword || getCurrentFocus() == password) {
      passwordsMatch();
    } else if (getCurrentFocus() == email) {
      presenter.checkEmail(email.getText().toString());
    }
    // Runs after every edit whatever the focus, so the presenter can re-decide whether
    // registration is allowed.
    presenter.checkFields(username.getText().toString(), password.getText().toString(),
        confirmPassword.getText().toString(), mobile.getText().toString(),
        email.getText().toString());
  }

  /**
   * beginDelayedTransition must come before the color change so Recolor animates from the old
   * color to the new one; the button is tappable only while enabled.
   */
  @Override public void setRegistrationButtonEnabled(boolean enable) {
    TransitionManager.beginDelayedTransition((ViewGroup) register.getParent(), transition);
    register.setTextColor(
        ContextCompat.getColor(this, enable ? R.color.white : R.color.textForRegistrationButton));
    register.setClickable(enable);
  }

  /**
   * The icon and spinner share a spot; the hide methods only remove the spinner, and a result
   * callback brings the icon back.
   */
  @Override public void showUsernameCheckProgress() {
    checkUsernameStatus.setVisibility(View.GONE);
    checkUsernameProgress.setVisibility(View.VISIBLE);
  }

  @Override public void hideUsernameCheckProgress() {
    checkUsernameProgress.setVisibility(View.GONE);
  }

  @Override public void usernameNotExist() {
    usernameError.setError(null);
    usernameError.setErrorEnabled(false);
    checkUsernameStatus.setImageResource(R.drawable.ic_done);
    checkUsernameStatus.setVisibility(View.VISIBLE);
    checkUsernameStatus.setClickable(false);
  }

  /**
   * Shows the error and leaves the icon untappable, since rechecking a taken name would give the
   * same answer.
   */
  @Override public void usernameExist() {
    usernameError.setError(getString(R.string.username_is_not_free));
    checkUsernameStatus.setClickable(false);
  }

  /**
   * The check could not be completed, so the retry icon is shown and made tappable; tapping it
   * calls checkUsername through the listener set in onCreate.
   */
  @Override public void usernameNotChecked() {
    usernameError.setError(null);
    usernameError.setErrorEnabled(false);
    checkUsernameStatus.setImageResource(R.drawable.ic_retry_white);
    checkUsernameStatus.setVisibility(View.VISIBLE);
    checkUsernameStatus.setClickable(true);
  }

  @Override public void hideCheckUsernameResult() {
    checkUsernameStatus.setVisibility(View.GONE);
    checkUsernameStatus.setClickable(false);
  }

  @Override public void showMobileCheckProgress() {
    checkMobileStatus.setVisibility(View.GONE);
    checkMobileProgress.setVisibility(View.VISIBLE);
  }

  @Override public void hideMobileCheckProgress() {
    checkMobileProgress.setVisibility(View.GONE);
  }

  @Override public void mobileNotExist() {
    mobileError.setError(null);
    mobileError.setErrorEnabled(false);
    checkMobileStatus.setImageResource(R.drawable.ic_done);
    checkMobileStatus.setVisibility(View.VISIBLE);
    checkMobileStatus.setClickable(false);
  }

  @Override public void mobileExist() {

  }

  @Override public void mobileNotChecked() {
    // Unlike mobileNotExist, this leaves any error already on mobileError in place.
    checkMobileStatus.setImageResource(R.drawable.ic_retry_white);
    checkMobileStatus.setVisibility(View.VISIBLE);
    checkMobileStatus.setClickable(true);
  }

  @Override public void hideCheckMobileResult() {
    checkMobileStatus.setVisibility(View.GONE);
    checkMobileStatus.setClickable(false);
  }

  /**
   * Sets the error when the two texts differ and clears it when they are equal: "abc" with "abd"
   * shows it, while two empty fields clear it.
   */
  @Override public void passwordsMatch() {
    if (!password.getText().toString().equals(confirmPassword.getText().toString()) && !confirmPassword
        .getText()
        .toString()
        .equals(password.getText().toString())) {
      confirmPasswordError.setError(getString(R.string.passwords_does_not_match));
    } else {
      confirmPasswordError.setError(null);
      confirmPasswordError.setErrorEnabled(false);
    }
  }

  /**
   * Unlike the username and mobile versions, this also clears the email error, so an old invalid
   * or taken message goes away as a new check starts.
   */
  @Override public void showEmailCheckProgress() {
    emailError.setError(null);
    emailError.setErrorEnabled(false);
    checkEmailStatus.setVisibility(View.GONE);
    checkEmailProgress.setVisibility(View.VISIBLE);
  }

  @Override public void hideEmailCheckProgress() {
    checkEmailProgress.setVisibility(View.GONE);
  }

  @Override public void emailNotExist() {
    emailError.setError(null);
    emailError.setErrorEnabled(false);
    checkEmailStatus.setImageResource(R.drawable.ic_done);
    checkEmailStatus.setVisibility(View.VISIBLE);
    checkEmailStatus.setClickable(false);
  }

  @Override public void emailExist() {
    emailError.setError(getString(R.string.email_is_not_free));
    checkEmailStatus.setClickable(false);
  }

  @Override public void emailNotChecked() {
    checkEmailStatus.setImageResource(R.drawable.ic_retry_white);
    checkEmailStatus.setVisibility(View.VISIBLE);
    checkEmailStatus.setClickable(true);
  }

  /**
   * Shown for a malformed address; the icon stays untappable because a retry would fail the same
   * way.
   */
  @Override public void emailNotValid() {
    emailError.setError(getString(R.string.incorrect_email));
    checkEmailStatus.setClickable(false);
  }

  @Override public void hideCheckEmailResult() {
    checkEmailStatus.setVisibility(View.GONE);
    checkEmailStatus.setClickable(false);
  }

  @Override public void setProgressVisible(boolean visible) {
    progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  @Override public void setRegisterVisible(boolean visible) {
    // INVISIBLE keeps the button's space, so the layout does not shift while the progress bar
    // shows in its place.
    register.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * true shows the banner with LinearOutSlowIn easing, false hides it with AccelerateDecelerate.
   * endTransitions cuts any running slide or fade first, so the new transition starts from the
   * banner's current state.
   */
  private void toggleErrorMessage(boolean toggle) {
    errorMessageTransition.setInterpolator(
        toggle ? new LinearOutSlowInInterpolator() : new AccelerateDecelerateInterpolator());
    TransitionManager.endTransitions((ViewGroup) errorMessage.getParent());
    TransitionManager.beginDelayedTransition((ViewGroup) errorMessage.getParent(),
        errorMessageTransition);
    errorMessage.setVisibility(toggle ? View.VISIBLE : View.GONE);
  }

  /**
   * A short toast, unlike showErrorMessage, whose banner stays until tapped.
   */
  @Override public void showError(String message) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
  }

  /**
   * Builds the label, a space and the message, and colors only the label: with a label "Error" and
   * message "Timeout" the text is "Error Timeout" and characters 0 to 4 are colored.
   */
  @Override public void showErrorMessage(String error) {
    String errorLabel = getString(R.string.error);
    SpannableString spanRed = new SpannableString(errorLabel + " " + error);
    spanRed.setSpan(new ForegroundColorSpan(
            ContextCompat.getColor(this, R.color.loginErrorWindowBackground)), 0, errorLabel.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    errorMessage.setText(spanRed);
    toggleErrorMessage(true);
  }

  /**
   * The confirm screen is started for a result under ConfirmActivity.RequestCode, which
   * onActivityResult waits for.
   */
  @Override public void gotoConfirm() {
    Analytics.userAction(this, "Registration goto Confirm");
    Intent returnIntent = new Intent();
    returnIntent.putExtra("isRegister", true);
    startActivityForResult(ConfirmActivity.newInstanceRegister(this), ConfirmActivity.RequestCode);
  }

  /**
   * Clearing the text alone would leave the TextInputLayout's error space; disabling the error
   * removes it.
   */
  @Override public void resetUsernameError() {
    usernameError.setError(null);
    usernameError.setErrorEnabled(false);
  }

  @Override public void resetEmailError() {
    emailError.setError(null);
    emailError.setErrorEnabled(false);
  }

  /**
   * ConfirmActivity.RequestCode is the confirm step started in gotoConfirm; only a RESULT_OK from
   * it is passed on to this screen's caller and closes registration, any other result leaves the
   * form open.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case ConfirmActivity.RequestCode: {
        if (resultCode == RESULT_OK) {
          setResult(RESULT_OK);
          finish();
        }
        break;
      }
    }
  }
}
