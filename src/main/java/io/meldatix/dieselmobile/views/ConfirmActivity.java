/*
 * Shows a six-box code entry screen for one of three confirmation flows, chosen by the intent
 * extra that a static factory sets. It sends the assembled code to ConfirmPresenter, which reports
 * back through the ConfirmInterface callbacks implemented here: success, errors, and the resend
 * text and progress. setUpEditText wires each box so that typing moves focus right and deleting
 * moves it left. Every text change re-checks whether all six boxes hold a character other than
 * the placeholder, and enables the confirm button only then. A broadcast receiver for the "sms.transfer" action is registered in
 * onCreate and unregistered in onDestroy. Each success callback sets RESULT_OK before finishing,
 * so a caller that started the screen for a result receives it.
 */
package io.meldatix.dieselmobile.views;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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
import io.meldatix.dieselmobile.interfaces.ConfirmInterface;
import io.meldatix.dieselmobile.presenters.ConfirmPresenter;
import io.meldatix.dieselmobile.utils.ActivityUtils;
import io.meldatix.dieselmobile.utils.Analytics;
import io.meldatix.dieselmobile.utils.Constants;
import io.meldatix.dieselmobile.utils.DataStorage;

/**
 * Окно подтверждения регистрации, смены пароля и телефона
 */

public class ConfirmActivity extends AppCompatActivity implements ConfirmInterface {
    /**
     * Created in onCreate after all views are bound; it receives this activity both as the context
     * and as the ConfirmInterface it reports to.
     */
    ConfirmPresenter presenter;

    /**
     * Recolor transition that toggleConfirmButton uses to animate the confirm text between its
     * enabled and disabled colours.
     */
    Transition transition;
    /**
     * Slide plus Fade set for showing and hiding the error banner; toggleErrorMessage swaps its
     * interpolator on every call.
     */
    Transition errorMessageTransition;

    View close;
    TextView confirm;
    TextView resendCode;
    TextView resendCodeToEmail;
    ProgressBar progressBar;
    TextView errorMessage;

    ProgressBar resendProgressBar;
    ProgressBar sendCodeToEmailProgressBar;

    /**
     * Each box holds a single character, and a space serves as the placeholder for a box that
     * looks empty.
     */
    EditText confirmCode0;
    EditText confirmCode1;
    EditText confirmCode2;
    EditText confirmCode3;
    EditText confirmCode4;
    EditText confirmCode5;

    /**
     * Each factory sets only one of these, and confirmCodes tests them in the order register,
     * number, password, so if several were set the first one would win.
     */
    public boolean isRegister;
    public boolean isNumber;
    public boolean isPassword;

    /**
     * Request codes that callers can pass when starting this screen for a result in each flow.
     */
    public static final int RequestCode = 109;
    public static final int RequestPassword = 110;
    public static final int RequestNumber = 111;

    /**
     * Takes the "code" extra from the broadcast and hands it to fillCode; the screen stays open
     * until the presenter reports the confirmation.
     */
    BroadcastReceiver smsCodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String code = intent.getStringExtra("code");
                fillCode(code);
            }
        }
    };

    /**
     * Builds the intent for the registration flow; only isRegister is put, so onCreate reads the
     * other two flags as their default false.
     */
    public static Intent newInstanceRegister(Context context) {
        return new Intent(context, ConfirmActivity.class).putExtra("isRegister", true);
    }

    public static Intent newInstancePassword(Context context) {
        return new Intent(context, ConfirmActivity.class).putExtra("isPassword", true);
    }

    public static Intent newInstanceNumber(Context context) {
        return new Intent(context, ConfirmActivity.class).putExtra("isNumber", true);
    }

    /**
     * Order matters here: the views are bound before setUpEditText links them, and the presenter
     * exists before any listener can call it.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm);
        Analytics.openView(this);
        transition = new Recolor();
        errorMessageTransition = new TransitionSet()
            .addTransition(new Slide())
            .addTransition(new Fade());

        // A missing extra reads as false; with none of the three set, confirmCodes sends nothing.
        isPassword = getIntent().getBooleanExtra("isPassword", false);
        isRegister = getIntent().getBooleanExtra("isRegister", false);
        isNumber = getIntent().getBooleanExtra("isNumber", false);

        close = findViewById(R.id.close);
        confirm = findViewById(R.id.confirm);
        resendCode = findViewById(R.id.resendCode);
        resendCodeToEmail = findViewById(R.id.resendCodeToEmail);
        progressBar = findViewById(R.id.progressBar);
        errorMessage = findViewById(R.id.errorMessage);
        resendProgressBar = findViewById(R.id.resendProgressBar);
        sendCodeToEmailProgressBar = findViewById(R.id.sendCodeToEmailProgressBar);

        confirmCode0 = findViewById(R.id.confirmCode0);
        confirmCode1 = findViewById(R.id.confirmCode1);
        confirmCode2 = findViewById(R.id.confirmCode2);
        confirmCode3 = findViewById(R.id.confirmCode3);
        confirmCode4 = findViewById(R.id.confirmCode4);
        confirmCode5 = findViewById(R.id.confirmCode5);

        // Each box gets its left and right neighbours. The first box is its own left neighbour and
        // the last its own right, so focus stops at the ends instead of wrapping.
        setUpEditText(confirmCode0, confirmCode0, confirmCode1);
        setUpEditText(confirmCode1, confirmCode0, confirmCode2);
        setUpEditText(confirmCode2, confirmCode1, confirmCode3);
        setUpEditText(confirmCode3, confirmCode2, confirmCode4);
        setUpEditText(confirmCode4, confirmCode3, confirmCode5);
        setUpEditText(confirmCode5, confirmCode4, confirmCode5);

        presenter = new ConfirmPresenter(this, this);

        // The button starts grey and unclickable; the text watchers enable it once every box has a
        // character.
        toggleConfirmButton(false);
        resendCode.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                presenter.resendCode();
            }
        });

        resendCodeToEmail.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                presenter.resendCodeToEmail();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The keyboard is hidden before finishing so that it does not stay on screen over
                // the previous activity.
                hideKeyboard();
                finish();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                confirmCodes();
            }
        });
        errorMessage.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Tapping the error banner dismisses it with the same animation that showed it.
                toggleErrorMessage(false);
            }
        });
        // SMS permissions are requested at runtime only from API 23 on, and only on devices that
        // report telephony; older versions rely on the manifest grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && DataStorage.isFeatureAvailable(this, PackageManager.FEATURE_TELEPHONY)) {
            int hasReceivePermission = checkSelfPermission(Manifest.permission.RECEIVE_SMS);
            int hasReadPermission = checkSelfPermission(Manifest.permission.READ_SMS);
            if (hasReceivePermission != PackageManager.PERMISSION_GRANTED || hasReadPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS}, 0);
            }
        }
        // The receiver is registered for every flow, and onDestroy unregisters it, so these two
        // calls must stay paired.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("sms.transfer");
        registerReceiver(smsCodeReceiver, intentFilter);
    }

    /**
     * Splits a six-character code into the boxes, one character each, then submits it through
     * confirmCodes for the active flow. For example, "123456" puts '1' in confirmCode0 through '6'
     * in confirmCode5, while a code of any other length is ignored.
     */
    @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD) void fillCode(String code) {
        if ((isRegister || isPassword || isNumber) && !code.isEmpty() && code.length() == 6) {
            confirmCode0.setText(String.valueOf(code.charAt(0)));
            confirmCode1.setText(String.valueOf(code.charAt(1)));
            confirmCode2.setText(String.valueOf(code.charAt(2)));
            confirmCode3.setText(String.valueOf(code.charAt(3)));
            confirmCode4.setText(String.valueOf(code.charAt(4)));
            confirmCode5.setText(String.valueOf(code.charAt(5)));
            confirmCodes();
        }
    }

    /**
     * Joins the six box texts in order and routes the result to the presenter method for the
     * active flow; for example, boxes 1, 2, 3, 4, 5, 6 give "123456". A box that still holds the
     * placeholder space contributes a space.
     */
    public void confirmCodes() {
        if (isRegister) {
            presenter.confirmCode(confirmCode0.getText().toString() + confirmCode1.getText().toString() + confirmCode2.getText().toString() + confirmCode3.getText().toString() + confirmCode4.getText().toString() + confirmCode5.getText().toString());
        } else if (isNumber) {
            presenter.confirmNumber(confirmCode0.getText().toString() + confirmCode1.getText().toString() + confirmCode2.getText().toString() + confirmCode3.getText().toString() + confirmCode4.getText().toString() + confirmCode5.getText().toString());
        } else if (isPassword) {
            presenter.confirmPassword(confirmCode0.getText().toString() + confirmCode1.getText().toString() + confirmCode2.getText().toString() + confirmCode3.getText().toString() + confirmCode4.getText().toString() + confirmCode5.getText().toString());
        }
    }

    private void setUpEditText(final EditText editText, final EditText leftET, final EditText rightET) {
        // работа с переходами фокуса от текущего EditText, содержащего цифру к предыдущему/следующему EditText
        // позиция курсора всегда 1
        // leftET - предыдущий или текущий при выходе за левую границу
        // rightET - следующий или текущий при выходе за правую границу
        editText.setText(" ");
        editText.setFocusableInTouchMode(true);
        editText.setNextFocusLeftId(leftET.getId());
        editText.setNextFocusRightId(rightET.getId());
        // A tap puts the cursor after the single character, so new input is appended and the
        // watcher can pick it out by its start index.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                editText.setSelection(1);
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("asd", "onTextChanged: start(" + start + ") before(" + before + ") count(" + count + ")");
                // The watcher is removed while it rewrites its own box and re-added at the end;
                // otherwise its clear and append would call onTextChanged again recursively.
                editText.removeTextChangedListener(this);
                // Empty text means the last character was deleted: focus moves back to the nearest
                // filled box and this box gets its placeholder back.
                if (s.toString().isEmpty()) {
                    moveLeft(editText);
                    editText.getEditableText()
                            .clear();
                    editText.getEditableText()
                            .append(' ');
                    editText.setSelection(1);
                } else {
                    // Only the first inserted character stays here and focus moves right; extra
                    // pasted characters go to the next box, whose watcher spreads them on. Pasting
                    // "89" into box 0 holding " " gives s=" 89", start=1 and count=2, so box 0
                    // keeps "8" and box 1 receives "9". In the last box the next box is the box
                    // itself, so the extras are appended and then cleared away.
                    EditText nextEditText = moveRight(editText);
                    CharSequence inserted = s.subSequence(start, start + count);
                    if (inserted.length() > 1) {
                        nextEditText.getEditableText()
                                .append(inserted.subSequence(1, count));
                    }
                    editText.getEditableText()
                            .clear();
                    editText.getEditableText()
                            .append(inserted.charAt(0));
                    editText.setSelection(1);
                }
                editText.addTextChangedListener(this);
            }

            // Zero length disables the button. Otherwise the button is enabled only while all six
            // boxes hold a character other than the placeholder.
            @Override public void afterTextChanged(Editable s) {
                Log.d("asd", "afterTextChanged: length(" + s.length() + ")");
                if (s.length() == 0) {
                    toggleConfirmButton(false);
                } else {
                    toggleConfirmButton(isValid(confirmCode0) && isValid(confirmCode1) && isValid(confirmCode2) && isValid(confirmCode3) && isValid(confirmCode4) && isValid(confirmCode5));
                }
            }
        });
    }

    /**
     * Focuses the left neighbour and, if it holds nothing or only the placeholder, keeps walking
     * left recursively. With boxes "1", " ", " ", a deletion in the third box skips the second box
     * and stops at the first.
     */
    private EditText moveLeft(EditText editText) {
        EditText nextEditText = findViewById(editText.getNextFocusLeftId());
        Log.d("asd", "lT(" + nextEditText.getText().length() + ")");
        Log.d("asd", "lF(" + nextEditText.requestFocusFromTouch() + ")");
        Log.d("asd", "lF(" + nextEditText.getId() + " " + getCurrentFocus().getId() + ")");
        if (nextEditText.getText()
                .length() > 0) {
            nextEditText.setSelection(1);
        }
        String text = nextEditText.getText()
                .toString();
        EditText left = findViewById(nextEditText.getNextFocusLeftId());
        // The first box is its own left neighbour, which is what ends the recursion.
        if (nextEditText.getId() != left.getId()) {
            if (text.isEmpty() || text.equals(" ")) {
                return moveLeft(nextEditText);
            }
        }
        return nextEditText;
    }

    /**
     * Moves focus exactly one box right and returns that box, so the caller can push overflow
     * characters into it.
     */
    private EditText moveRight(EditText editText) {
        EditText nextEditText = findViewById(editText.getNextFocusRightId());
        Log.d("asd", "rT(" + nextEditText.getText().length() + ")");
        Log.d("asd", "rF(" + nextEditText.requestFocusFromTouch() + ")");
        if (nextEditText.getText()
                .length() > 0) {
            nextEditText.setSelection(1);
        }
        return nextEditText;
    }

    /**
     * Animates the colour change on the button's parent. The clickable flag gates whether the
     * confirm listener can fire.
     */
    private void toggleConfirmButton(boolean isActive) {
        TransitionManager.beginDelayedTransition((ViewGroup) confirm.getParent(), transition);
        confirm.setTextColor(ContextCompat.getColor(this, isActive ? R.color.white : R.color.textForRegistrationButton));
        confirm.setClickable(isActive);
    }

    /**
     * A box that holds only the placeholder space does not count as filled.
     */
    private boolean isValid(EditText editText) {
        return editText.getText()
                .toString().trim().length() > 0;
    }

    /**
     * Logs the success to both analytics calls, hides the keyboard and returns RESULT_OK.
     */
    @Override public void confirmSuccess() {
        Analytics.userAction(this, "Registration success");
        Analytics.facebookUserAction(this, "Registration success");
        hideKeyboard();
        setResult(RESULT_OK);
        finish();
    }

    @Override public void confirmPasswordSuccess() {
        Analytics.userAction(this, "Password changed");
        hideKeyboard();
        Toast.makeText(this, R.string.password_changed, Toast.LENGTH_SHORT)
                .show();
        setResult(RESULT_OK);
        finish();
    }

    @Override public void confirmNumberSuccess() {
        Analytics.userAction(this, "Number changed");
        hideKeyboard();
        Toast.makeText(this, R.string.number_changed, Toast.LENGTH_SHORT)
                .show();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Any running transition is ended first, so a quick second toggle starts from the final state
     * instead of overlapping. Showing uses a decelerating interpolator and hiding uses
     * accelerate-decelerate.
     */
    private void toggleErrorMessage(boolean isVisible) {
        errorMessageTransition.setInterpolator(isVisible ? new LinearOutSlowInInterpolator() : new AccelerateDecelerateInterpolator());
        TransitionManager.endTransitions((ViewGroup) errorMessage.getParent());
        TransitionManager.beginDelayedTransition((ViewGroup) errorMessage.getParent(), errorMessageTransition);
        errorMessage.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Prefixes the message with the localised error label and colours only the label's characters.
     * For example, a label "Error" and the message "bad code" give "Error bad code" with the first
     * 5 characters coloured.
     */
    @Override public void showError(String errorString) {
        CharSequence text = getString(R.string.error);
        SpannableString span = new SpannableString(text + " " + errorString);
        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.loginErrorWindowBackground)), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        errorMessage.setText(span);
        toggleErrorMessage(true);
    }

    @Override public void showAlert(CharSequence charSequence) {
        Toast.makeText(this, charSequence, Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * When enabled the link is white and underlined. When disabled it is grey and its paint flags
     * are reset to 0, which drops the underline along with any other paint flag.
     */
    @Override public void setResendText(CharSequence text, Boolean isEnabled) {
        if (isEnabled) {
            resendCode.setTextColor(getResources().getColor(R.color.white));
            resendCode.setPaintFlags(resendCode.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            resendCode.setTextColor(getResources().getColor(R.color.blue_gray));
            resendCode.setPaintFlags(0);
        }
        resendCode.setText(text);
    }

    /**
     * Same styling rules as setResendText, applied to the send-to-email link.
     */
    @Override public void setResendCodeText(CharSequence text, Boolean isEnabled) {
        if (isEnabled) {
            resendCodeToEmail.setTextColor(getResources().getColor(R.color.white));
            resendCodeToEmail.setPaintFlags(resendCodeToEmail.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            resendCodeToEmail.setTextColor(getResources().getColor(R.color.blue_gray));
            resendCodeToEmail.setPaintFlags(0);
        }
        resendCodeToEmail.setText(text);
    }

    @Override public void showResendProgress() {
        resendProgressBar.setVisibility(View.VISIBLE);
    }

    @Override public void hideResendProgress() {
        resendProgressBar.setVisibility(View.GONE);
    }

    @Override public void showResendCodeProgress() {
        sendCodeToEmailProgressBar.setVisibility(View.VISIBLE);
    }

    @Override public void hideResendCodeProgress() {
        sendCodeToEmailProgressBar.setVisibility(View.GONE);
    }

    @Override public void showConfirmButton() {
        confirm.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE, so the button keeps its space in the layout.
     */
    @Override public void hideConfirmButton() {
        confirm.setVisibility(View.INVISIBLE);
    }

    @Override public void showConfirmProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override public void hideConfirmProgress() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens the registration address from Constants through a browser picker.
     */
    @Override public void openRegisterWeb() {
        ActivityUtils.showBrowserPicker(this, Uri.parse(Constants.forumRegistrationUrl));
    }

    /**
     * Needs the focused view's window token, so it does nothing when no view has focus.
     */
    void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Unregisters the receiver registered in onCreate.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        hideKeyboard();
        unregisterReceiver(smsCodeReceiver);
    }
}
