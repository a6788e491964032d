/*
 * Checks the login fields, sends the login request and, on success, stores the username and token
 * in DataStorage. Each outcome is mapped to a LoginInterface callback. While the request is
 * pending, the login control is hidden and progress is shown, and both callbacks restore them.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;
import android.util.Log;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.interfaces.LoginInterface;
import io.meldatix.dieselmobile.models.requests.LoginRequest;
import io.meldatix.dieselmobile.models.responses.LoginResponse;
import io.meldatix.dieselmobile.utils.Analytics;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.utils.ErrorUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginPresenter {

	private Context context;

	private LoginInterface loginInterface;

	public LoginPresenter(Context context, LoginInterface loginInterface) {
		this.context = context;
		this.loginInterface = loginInterface;
	}

	public void login(String userName, String password) {
		// An empty username or password shows login_error and sends nothing.
		if (userName.isEmpty() || password.isEmpty())
			loginInterface.errorLogin(context.getString(R.string.login_error));
		else {
			loginInterface.setLoginVisible(false);
			loginInterface.setProgressVisible(true);
			ApiClient.instance.login(new LoginRequest(userName, password), new Callback<LoginResponse>() {
				@Override
				public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
					// Restored before any branching, so every reply path re-enables the login
					// control.
					loginInterface.setLoginVisible(true);
					loginInterface.setProgressVisible(false);

					if (response.isSuccessful()) {
						// A 2xx reply with success=false shows the body's message as a login error.
						if (response.body().success) {
							DataStorage.setUsername(response.body().user_name);
							DataStorage.setToken(response.body().token);
							// The unread-messages flag is cleared on each successful login.
							DataStorage.shared.gotUnreadMessages = false;
							Analytics.userAction(context, "Login");
							Analytics.facebookUserAction(context, "LoginSuccess");
							loginInterface.successLogin();
						} else
							loginInterface.errorLogin(ErrorUtils.getMessage(context, response));
					} else {
						// Status 400 is treated as a credentials error with the server's message;
						// any other non-2xx code, such as 500, calls serverError.
						if (response.code() == 400)
							loginInterface.errorLogin(ErrorUtils.getMessage(context, response));
						else {
							Log.d("getSections", "server error");
							loginInterface.serverError();
						}
					}
				}

				@Override
				public void onFailure(Call<LoginResponse> call, Throwable t) {
					Log.d("getSections", "connection error");
					// Network failures and exceptions call connectionError, whatever their cause.
					loginInterface.connectionError();
					loginInterface.setLoginVisible(true);
					loginInterface.setProgressVisible(false);
				}
			});
		}
	}
}
