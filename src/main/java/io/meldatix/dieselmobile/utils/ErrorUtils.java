/*
 * Turns Retrofit responses and network failures into text for the user, and handles the server's
 * invalid-token reply with one shared dialog. getMessage and getErrorMessage read the message
 * field of a BaseErrorResponse, fall back to generic resource strings and map a few known server
 * messages to local strings. checkResponse and checkSimpleResponse use that text. When an
 * unsuccessful reply carries the invalid-token literal, they show a non-cancelable dialog that
 * lets the user log in again or go on, re-sending the original call where that choice allows it,
 * and they tell the caller the outcome through CheckResponseCallback. The dialog and its builder
 * sit in static fields shared by both check methods, so a newer dialog replaces an older one.
 */
package io.meldatix.dieselmobile.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;

import com.google.gson.Gson;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.interfaces.LoginCallback;
import io.meldatix.dieselmobile.models.responses.BaseErrorResponse;
import io.meldatix.dieselmobile.views.LoginActivity;
import io.meldatix.dieselmobile.views.MainActivity;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.ResponseBody;
import okhttp3.internal.http2.StreamResetException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ErrorUtils {
    @SuppressWarnings("ConstantConditions")
    public static <T extends BaseErrorResponse> String getMessage(Context context, Response<T> response) {
        // With an empty default, a server message of "empty" falls back to the generic error
        // string.
        return getMessage(context, response, "");
    }

    @SuppressWarnings("ConstantConditions")
    public static <T extends BaseErrorResponse> String getMessage(Context context, Response<T> response, @StringRes int defaultMessageId) {
        // Resolves the resource id to text before delegating.
        return getMessage(context, response, context.getString(defaultMessageId));
    }

    /**
     * A successful reply reads message from the parsed body, and a failed one parses the raw error
     * body as BaseErrorResponse JSON; any exception on the way, such as a missing body or
     * unparsable JSON, is printed and leaves the message empty, which selects the fallback text
     * below.
     */
    public static <T extends BaseErrorResponse> String getMessage(Context context, Response<T> response, String defaultMessage) {
        String message = "";

        try {
            //noinspection ConstantConditions
            if (response.isSuccessful()) {
                message = response.body().message;
            } else {
                // OkHttp lets a response body be read only once, so after string() the error body
                // is consumed.
                message = new Gson().fromJson(response.errorBody().string(), BaseErrorResponse.class).message;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (message == null || message.isEmpty()) {
            // Example: a 503 with an unreadable body gives message_server_internal_error, while a
            // 404 with one gives error_message.
            if (response.code() >= 500 && response.code() <= 599) {
                message = context.getString(R.string.message_server_internal_error);
            } else {
                message = context.getString(R.string.error_message);
            }
        } else {
            // Known server texts map to local strings; any other message is returned unchanged.
            switch (message) {
                case Empty:
                    if (defaultMessage.isEmpty()) {
                        message = context.getString(R.string.error_message);
                    } else {
                        message = defaultMessage;
                    }
                    break;
                case NotFound:
                    message = context.getString(R.string.search_error);
                    break;
                case CantSearchNow:
                    message = context.getString(R.string.cant_search_error);
                    break;
            }
        }
        return message;
    }

    /**
     * Unknown host or a reset HTTP/2 stream gives the connection error text, a socket timeout
     * gives the timeout text, and anything else gives the generic error.
     */
    public static String getMessage(Context context, Throwable t) {
        String message = "";

        if (t instanceof UnknownHostException || t instanceof StreamResetException) {
            message = context.getString(R.string.message_server_connection_error);
        } else if (t instanceof SocketTimeoutException) {
            message = context.getString(R.string.message_server_timeout);
        } else {
            message = context.getString(R.string.error_message);
        }
        return message;
    }

    /**
     * Static and shared by both check methods, so a second invalid-token reply can close the
     * dialog already on screen before showing its own.
     */
    private static AlertDialog invalidTokenAlert;
    private static AlertDialog.Builder invalidTokenAlertBuilder;


    public static <T extends BaseErrorResponse> void checkResponse(final Context context, final boolean tokenErrorBackToMain, final Callback<T> callback, final Call<T> call, Response<T> response, CheckResponseCallback callResponse) {
        checkResponse(context, tokenErrorBackToMain, "", callback, call, response,callResponse);
    }

    public static <T extends BaseErrorResponse> void checkResponse(final Context context, final boolean tokenErrorBackToMain, @StringRes int defaultMessageId, final Callback<T> callback, final Call<T> call, Response<T> response, CheckResponseCallback callResponse) {
        checkResponse(context, tokenErrorBackToMain, context.getString(defaultMessageId), callback, call, response,callResponse);
    }

    /**
     * The comparison happens after getMessage has mapped the text; the invalid-token literal is
     * not one of the mapped values, so it arrives unchanged. Every other outcome, success
     * included, goes to tokenIsValid with the mapped text.
     */
    public static <T extends BaseErrorResponse> void checkResponse(final Context context, final boolean tokenErrorBackToMain, String defaultErrorMessage, final Callback<T> callback, final Call<T> call, Response<T> response, CheckResponseCallback callResponse) {
        String errorMessage = getMessage(context, response, defaultErrorMessage);

        if (!response.isSuccessful() && errorMessage.equals("Не верный токен")) {
            // Keeps a single invalid-token dialog on screen: an open one is closed before the new
            // one takes its place.
            if (invalidTokenAlert != null && invalidTokenAlert.isShowing()) {
                invalidTokenAlert.dismiss();
            }

            invalidTokenAlertBuilder = new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setMessage(R.string.invalid_token_error_title)
                    .setPositiveButton(R.string.authorize, new DialogInterface.OnClickListener() {
                                // Logs out first, then asks LoginActivity to authorize; if that
                                // succeeds, the original request is retried.
                                public void onClick(DialogInterface dialog, int id) {
                                    DataStorage.logOut();
                                    if (context instanceof MainActivity) {
                                        ((MainActivity) context).updateMailBadge();
                                    }
                                    LoginActivity.checkAuthorization(context, new LoginCallback() {
                                        @Override
                                        public void userAuthorized() {
                                            // A Retrofit Call can be executed only once, so a
                                            // clone is enqueued with the original callback.
                                            call.clone().enqueue(callback);
                                        }

                                        @Override
                                        public void userNotAuthorized() {
                                            // If login is declined, the same dialog is shown
                                            // again, or built from the saved builder when none
                                            // exists yet, so the user still has to pick an option.
                                            if (invalidTokenAlert != null && !invalidTokenAlert.isShowing()) {
                                                invalidTokenAlert.show();
                                            } else if (invalidTokenAlert == null && invalidTokenAlertBuilder != null) {
                                                invalidTokenAlert = invalidTokenAlertBuilder.create();
                                                invalidTokenAlert.show();
                                            }
                                        }
                                    });
                                }
                            }
                    );

            // tokenErrorBackToMain picks the second button: either log out and return to
            // MainActivity with the stack above it cleared, or log out, stay, and retry the call.
            if (tokenErrorBackToMain) {
                invalidTokenAlertBuilder.setNegativeButton(R.string.back_to_main, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        DataStorage.logOut();
                        MainActivity.gotoMain(context, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                });
            } else {
                invalidTokenAlertBuilder.setNegativeButton(R.string.continue_anonymously, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DataStorage.logOut();
                        if (context instanceof MainActivity) {
                            ((MainActivity) context).updateMailBadge();
                        }
                        call.clone().enqueue(callback);
                    }
                });
            }


            // Created only after the negative button is set, because create uses the builder's
            // state at that moment.
            invalidTokenAlert = invalidTokenAlertBuilder.create();
            invalidTokenAlert.show();

            // The caller learns of the token failure once the dialog is showing; any retry later
            // arrives through the original callback.
            callResponse.tokenIsInvalid();
        } else {
            callResponse.tokenIsValid(errorMessage);
        }
    }

    public interface CheckResponseCallback{
        void tokenIsInvalid();
        void tokenIsValid(String errorMessage);
    }


    /**
     * Same flow as checkResponse for untyped calls, but the text comes from getErrorMessage, which
     * reads only the error body and takes no default message.
     */
    public static void checkSimpleResponse(final Context context, final boolean tokenErrorBackToMain, final Callback callback, final Call call, Response response, CheckResponseCallback callResponse) {
        String errorMessage = getErrorMessage(context, response.errorBody(), response.code());

        if (!response.isSuccessful() && errorMessage.equals("Не верный токен")) {
            if (invalidTokenAlert != null && invalidTokenAlert.isShowing()) {
                invalidTokenAlert.dismiss();
            }

            invalidTokenAlertBuilder = new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setMessage(R.string.invalid_token_error_title)
                    .setPositiveButton(R.string.authorize, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    DataStorage.logOut();
                                    if (context instanceof MainActivity) {
                                        ((MainActivity) context).updateMailBadge();
                                    }
                                    LoginActivity.checkAuthorization(context, new LoginCallback() {
                                        @Override
                                        public void userAuthorized() {
                                            call.clone().enqueue(callback);
                                        }

                                        @Override
                                        public void userNotAuthorized() {
                                            if (invalidTokenAlert != null && !invalidTokenAlert.isShowing()) {
                                                invalidTokenAlert.show();
                                            } else if (invalidTokenAlert == null && invalidTokenAlertBuilder != null) {
                                                invalidTokenAlert = invalidTokenAlertBuilder.create();
                                                invalidTokenAlert.show();
                                            }
                                        }
                                    });
                                }
                            }
                    );

            if (tokenErrorBackToMain) {
                invalidTokenAlertBuilder.setNegativeButton(R.string.back_to_main, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DataStorage.logOut();
                        MainActivity.gotoMain(context, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                });
            } else {
                invalidTokenAlertBuilder.setNegativeButton(R.string.continue_anonymously, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DataStorage.logOut();
                        if (context instanceof MainActivity) {
                            ((MainActivity) context).updateMailBadge();
                        }
                        call.clone().enqueue(callback);
                    }
                });
            }

            invalidTokenAlert = invalidTokenAlertBuilder.create();
            invalidTokenAlert.show();

            callResponse.tokenIsInvalid();
        } else {
            callResponse.tokenIsValid(errorMessage);
        }
    }

    /**
     * Parses the error body as BaseErrorResponse JSON; a null body or bad JSON is caught and leads
     * to the status-based fallback, so code 500 gives message_server_internal_error.
     */
    public static String getErrorMessage(Context context, ResponseBody body, int code){
        String message = "";

        try {
            message = new Gson().fromJson(body.string(), BaseErrorResponse.class).message;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (message == null || message.isEmpty()) {
            if (code >= 500 && code <= 599) {
                message = context.getString(R.string.message_server_internal_error);
            } else {
                message = context.getString(R.string.error_message);
            }
        } else {
            switch (message) {
                // Unlike getMessage, "empty" here always becomes the generic error string.
                case Empty:
                    message = context.getString(R.string.error_message);
                    break;
                case NotFound:
                    message = context.getString(R.string.search_error);
                    break;
                case CantSearchNow:
                    message = context.getString(R.string.cant_search_error);
                    break;
            }
        }
        return message;
    }

    /**
     * Server texts compared by both switches; NotFound is public, while the other two are used
     * only in this class.
     */
    private static final String Empty = "empty";
    public static final String NotFound = "Не найдено";
    private static final String CantSearchNow = "Can't search now";

}
