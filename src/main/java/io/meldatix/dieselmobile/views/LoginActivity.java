package io.meldatix.dieselmobile.views;

import android.app.Activity;
import android.content.Context;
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
import io.meldatix.dieselmobile.interfaces.LoginCallback;
import io.meldatix.dieselmobile.interfaces.LoginInterface;
import io.meldatix.dieselmobile.presenters.LoginPresenter;
import io.meldatix.dieselmobile.utils.Analytics;
import io.meldatix.dieselmobile.utils.DataStorage;

/**
 * Login screen and the shared "must be logged in" gate. The callback handed to checkAuthorization
 * waits in DataStorage.loginCallback while this screen is open: a login (or a registration that
 * ends logged in) runs userAuthorized, leaving the screen any other way runs userNotAuthorized.
 */
public class LoginActivity extends BaseActivity implements LoginInterface {
    View close;
    EditText username;
    EditText password;
    TextView login;
    TextView register;
    ProgressBar progressBar;
    TextView errorMessage;
    Transition errorMessageTransition;
    LoginPresenter presenter;

    /**
     * Runs the callback at once for a logged-in user; otherwise keeps it and opens the login screen.
     */
    public static void checkAuthorization(Context context, LoginCallback callback) {
        if (DataStorage.isAuthorized()) {
            callback.userAuthorized();
        } else {
            DataStorage.get().loginCallback = callback;
            Intent intent = new Intent(context, LoginActivity.class);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Analytics.openView(this);
        errorMessageTransition = new TransitionSet().addTransition(new Slide()).addTransition(new Fade());

        close = findViewById(R.id.close);
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        login = (TextView) findViewById(R.id.login);
        register = (TextView) findViewById(R.id.register);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        errorMessage = (TextView) findViewById(R.id.errorMessage);
        // Only the banner slides and fades: a transition over the whole screen would also take in the
        // button that the presenter hides and shows, and could leave it hidden.
        errorMessageTransition.addTarget(errorMessage);

        presenter = new LoginPresenter(this, this);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleErrorMessage(false);
                presenter.login(username.getText().toString(), password.getText().toString());
            }
        });
        // Registration goes through the agreement screen; a confirmed registration comes back with
        // RESULT_OK and a stored token.
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(LoginActivity.this, AgreementActivity.class), AgreementActivity.RequestCode);
            }
        });
        errorMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleErrorMessage(false);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AgreementActivity.RequestCode && resultCode == RESULT_OK && DataStorage.isAuthorized()) {
            successLogin();
        }
    }

    @Override
    public void setLoginVisible(boolean visible) {
        login.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The kept callback is taken out of DataStorage before it runs, so it runs once.
     */
    @Override
    public void successLogin() {
        hideKeyboard();
        LoginCallback callback = DataStorage.get().loginCallback;
        DataStorage.get().loginCallback = null;
        if (callback != null) {
            callback.userAuthorized();
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void errorLogin(String message) {
        String error = getString(R.string.error);
        SpannableString span = new SpannableString(error + " " + message);
        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.loginErrorWindowBackground)),
                0, error.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        errorMessage.setText(span);
        toggleErrorMessage(true);
    }

    @Override
    public void connectionError() {
        showNoInternet();
    }

    @Override
    public void serverError() {
        showNoServerConnection();
    }

    private void toggleErrorMessage(boolean isVisible) {
        errorMessageTransition.setInterpolator(isVisible ? new LinearOutSlowInInterpolator() : new AccelerateDecelerateInterpolator());
        TransitionManager.endTransitions((ViewGroup) errorMessage.getParent());
        TransitionManager.beginDelayedTransition((ViewGroup) errorMessage.getParent(), errorMessageTransition);
        errorMessage.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Leaving without a login (close, back) tells the waiting caller; a rotation does not.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing() && DataStorage.get().loginCallback != null) {
            LoginCallback callback = DataStorage.get().loginCallback;
            DataStorage.get().loginCallback = null;
            callback.userNotAuthorized();
        }
    }
}
