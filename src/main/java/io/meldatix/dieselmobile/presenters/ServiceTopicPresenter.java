/*
 * Lets a topic-settings screen switch one of three promotions (up, highlight or pin, chosen by the
 * int type 1, 2 or 3) on or off through server calls, and lets it change the time or duration
 * those promotions use. toggleTopic picks the add or cancel request from topic.active. Every
 * request swaps the activate button for a progress indicator, sends a ServiceTopicRequest through
 * ApiClient.instance with a Retrofit Callback, and then restores the controls. On success it logs
 * the action to Analytics and shows a toast; add and cancel also close the screen with RESULT_OK.
 * onItemClick opens a picker dialog whose confirm listener writes the chosen value back into the
 * topic and, only for an already active topic, sends the matching update request while the screen
 * stays open. The picker fields are assigned in showTimePickerDialog before the dialog appears,
 * and the listeners read them later when the user confirms.
 */
package io.meldatix.dieselmobile.presenters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.NumberPicker;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.items.ServiceAdapterItem;
import io.meldatix.dieselmobile.interfaces.ServiceTopicInterface;
import io.meldatix.dieselmobile.models.ServiceTopicModel;
import io.meldatix.dieselmobile.models.requests.ServiceTopicRequest;
import io.meldatix.dieselmobile.models.responses.BaseErrorResponse;
import io.meldatix.dieselmobile.utils.Analytics;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.ErrorUtils;
import io.meldatix.dieselmobile.utils.views.TimePicker;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds no topic of its own: every public method takes the ServiceTopicModel or adapter item to
 * act on, and all UI changes go through serviceTopicInterface, so this class needs no view
 * references.
 */
public class ServiceTopicPresenter {

    /**
     * Used to resolve string resources, to build the picker views and dialog, and to pass to
     * Analytics and ErrorUtils.
     */
    private Context context;

    /**
     * Selects the promotion kind for the whole presenter: 1 is up, 2 is highlight and 3 is pin.
     * Any other value makes updateButton and toggleTopic do nothing.
     */
    private int type;
    /**
     * Receives every visibility change, toast, list refresh and close request that this presenter
     * makes.
     */
    private ServiceTopicInterface serviceTopicInterface;

    //TimePickerDialog
    private TimePicker timePicker;

    // NumberPickerDialog
    private NumberPicker numberPicker;

    /**
     * The type is fixed for the lifetime of the presenter, so one instance handles only one of the
     * three promotion kinds.
     */
    public ServiceTopicPresenter(Context context, int type, ServiceTopicInterface serviceTopicInterface) {
        this.context = context;
        this.type = type;
        this.serviceTopicInterface = serviceTopicInterface;
    }

    /**
     * Sets the label to the cancel text when the topic is active and to the activate text when it
     * is not. For example, with type 2 and topic.active false, the label reads from
     * R.string.highlight_topic.
     */
    public void updateButton(ServiceTopicModel topic) {
        switch (type) {
            case 1:
                serviceTopicInterface.setActivateButtonText(context.getString(topic.active ? R.string.cancel_up_topic : R.string.up_topic));
                break;
            case 2:
                serviceTopicInterface.setActivateButtonText(context.getString(topic.active ? R.string.cancel_highlight_topic : R.string.highlight_topic));
                break;
            case 3:
                serviceTopicInterface.setActivateButtonText(context.getString(topic.active ? R.string.cancel_pin_topic : R.string.pin_topic));
                break;
        }
    }

    /**
     * Sends a cancel request for an active topic and an add request for an inactive one.
     * topic.active is not changed here; the screen closes after a successful request.
     */
    public void toggleTopic(ServiceTopicModel topic) {
        switch (type) {
            case 1:
                if (topic.active) cancelTopicUp(topic);
                else upTopic(topic);
                break;
            case 2:
                if (topic.active) cancelTopicHighlight(topic);
                else highlightTopic(topic);
                break;
            case 3:
                if (topic.active) cancelTopicPin(topic);
                else pinTopic(topic);
                break;
        }
    }

    /**
     * Starts the up promotion. It sends topic.time, the value set by the time picker, rather than
     * topic.duration, and it has no zero check, unlike highlight and pin.
     */
    private void upTopic(final ServiceTopicModel topic) {
        // Hiding the button while the request is in flight keeps the user from firing a second
        // request for the same topic.
        serviceTopicInterface.setActivateButtonVisible(false);
        serviceTopicInterface.setActivateProgressVisible(true);

        ApiClient.instance.addTopicUp(new ServiceTopicRequest(topic.topic_id, topic.time),
                new Callback<BaseErrorResponse>() {
                    @Override
                    public void onResponse(Call<BaseErrorResponse> call, Response<BaseErrorResponse> response) {
                        // Restoring the controls before checking the result keeps the button
                        // usable on both the success path and the error path.
                        serviceTopicInterface.setActivateButtonVisible(true);
                        serviceTopicInterface.setActivateProgressVisible(false);

                        // isSuccessful is true only for an HTTP 2xx status. Any other status falls
                        // through to ErrorUtils.
                        if (response.isSuccessful()) {
                            Analytics.userAction(context, "upTopic");
                            Analytics.facebookUserAction(context, "upTopic");
                            serviceTopicInterface.showToast(context.getString(R.string.success_up));
                            // RESULT_OK lets the screen that opened this one know that the topic's
                            // promotion state changed.
                            serviceTopicInterface.closeActivity(Activity.RESULT_OK);
                        } else {
                            // Passes the context, the flag true, this callback, the call and the
                            // response to ErrorUtils. What the flag controls is decided inside
                            // ErrorUtils.
                            ErrorUtils.checkResponse(context, true, this, call,
                                    response, new ErrorUtils.CheckResponseCallback() {

                                        @Override
                                        public void tokenIsValid(String message) {
                                            // When ErrorUtils reports the token as valid, the
                                            // server's error message is shown as a toast.
                                            serviceTopicInterface.showToast(message);
                                        }

                                        @Override
                                        public void tokenIsInvalid() {

                                        }


                                    });

                        }
                    }

                    // Runs when no HTTP response arrives, for example on a network error. The
                    // controls are restored and ErrorUtils turns the Throwable into a readable
                    // message.
                    @Override
                    public void onFailure(Call<BaseErrorResponse> call, Throwable t) {
                        serviceTopicInterface.setActivateButtonVisible(true);
                        serviceTopicInterface.setActivateProgressVisible(false);
                        serviceTopicInterface.showToast(ErrorUtils.getMessage(context, t));
                    }
                });
    }

    /**
     * Sends a changed up time for a topic that is already active. Unlike the other requests, it
     * hides the whole list and activate area behind the main progress bar, and on success it
     * leaves the screen open.
     */
    private void updateTopicUp(final ServiceTopicModel topic) {
        serviceTopicInterface.setRecyclerViewVisible(false);
        serviceTopicInterface.setActivateLayoutVisible(false);
        serviceTopicInterface.setProgressBarVisible(true);

        // The request carries topic.time, which the picker listener in onItemClick has already
        // overwritten with the new value.
        ApiClient.instance.updateTopicUp(new ServiceTopicRequest(topic.topic_id, topic.time),
                new Callback<BaseErrorResponse>() {
                    @Override
                    public void onResponse(Call<BaseErrorResponse> call, Response<BaseErrorResponse> response) {
                        // The list and activate area come back on both outcomes, so a failed
                        // update leaves the screen usable.
                        serviceTopicInterface.setRecyclerViewVisible(true);
                        serviceTopicInterface.setActivateLayoutVisible(true);
                        serviceTopicInterface.setProgressBarVisible(false);

                        if (response.isSuccessful()) {
                            Analytics.userAction(context, "updateTopicUp");
                            Analytics.facebookUserAction(context, "updateTopicUp");
                            // No closeActivity call here: after the toast, the user stays on the
                            // screen and can keep adjusting the topic.
                            serviceTopicInterface.showToast(context.getString(R.string.success_update_up_time));
                        } else {
                            ErrorUtils.checkResponse(context, true, this, call,
                                    response, new ErrorUtils.CheckResponseCallback() {

                                        @Override
                                        public void tokenIsValid(String message) {
                                            serviceTopicInterface.showToast(message);
                                        }

                                        @Override
                                        public void tokenIsInvalid() {

                                        }


                                    });

                        }
                    }

                    @Override
                    public void onFailure(Call<BaseErrorResponse> call, Throwable t) {
                        // Undoes the same three visibility changes as onResponse, so a network
                        // failure never leaves the main progress bar on screen.
                        serviceTopicInterface.setRecyclerViewVisible(true);
                        serviceTopicInterface.setActivateLayoutVisible(true);
                        serviceTopicInterface.setProgressBarVisible(false);

                        serviceTopicInterface.showToast(ErrorUtils.getMessage(context, t));
                    }
                });
    }

    /**
     * Cancel requests carry only topic_id, because the server needs no time or duration to stop a
     * promotion.
     */
    private void cancelTopicUp(final ServiceTopicModel topic) {
        serviceTopicInterface.setActivateButtonVisible(false);
        serviceTopicInterface.setActivateProgressVisible(true);

        ApiClient.instance.cancelTopicUp(new ServiceTopicRequest(topic.topic_id),
                new Callback<BaseErrorResponse>() {
                    @Override
                    public void onResponse(Call<BaseErrorResponse> call, Response<BaseErrorResponse> response) {
                        serviceTopicInterface.setActivateButtonVisible(true);
                        serviceTopicInterface.setActivateProgressVisible(false);

                        if (response.isSuccessful()) {
                            Analytics.userAction(context, "cancelTopicUp");
                            Analytics.facebookUserAction(context, "cancelTopicUp");
                            serviceTopicInterface.showToast(context.getString(R.string.success_cancel_up));
                            // A successful cancel closes the screen just as a successful add does,
                            // so the caller refreshes in both cases.
                            serviceTopicInterface.closeActivity(Activity.RESULT_OK);
                        } else {
                            ErrorUtils.checkResponse(context, true, this, call,
                                    response, new ErrorUtils.CheckResponseCallback() {

                                        @Override
                                        public void tokenIsValid(String message) {
                                            serviceTopicInterface.showToast(message);
                                        }

                                        @Override
                                        public void tokenIsInvalid() {

                                        }

                                    });

                        }
                    }

                    @Override
                    public void onFailure(Call<BaseErrorResponse> call, Throwable t) {
                        // The button comes back after a failure, so the user can retry the cancel.
                        serviceTopicInterface.setActivateButtonVisible(true);
                        serviceTopicInterface.setActivateProgressVisible(false);

                        serviceTopicInterface.showToast(ErrorUtils.getMessage(context, t));
                    }
                });
    }

    /**
     * Starts a highlight and sends topic.duration. A duration of 0 means no value has been picked
     * yet: for example, a new topic whose duration was never set shows highlight_duration_error
     * and sends no request. The picker's minimum of 1 means any picked value passes this check.
     */
    private void highlightTopic(final ServiceTopicModel topic) {
        if (topic.duration == 0) {
            serviceTopicInterface.showToast(context.getString(R.string.highlight_duration_error));
            return;
        }

        // The controls are swapped only after the check passes, so a rejected duration leaves the
        // button visible and the progress hidden.
        serviceTopicInterface.setActivateButtonVisible(false);
        serviceTopicInterface.setActivateProgressVisible(true);

        ApiClient.instance.addTopicHighlight(new ServiceTopicRequest(topic.topic_id, topic.duration),
                new Callback<BaseErrorResponse>() {
                    @Override
                    public void onResponse(Call<BaseErrorResponse> call, Response<BaseErrorResponse> response) {
                        serviceTopicInterface.setActivateButtonVisible(true);
                        serviceTopicInterface.setActivateProgressVisible(false);

                        // On success the screen closes, so any further change has to be made from
                        // a fresh screen.
                        if (response.isSuccessful()) {
                            Analytics.userAction(context, "highlightTopic");
                            Analytics.facebookUserAction(context, "highlightTopic");
                            serviceTopicInterface.showToast(context.getString(R.string.success_highlight));
                            serviceTopicInterface.closeActivity(Activity.RESULT_OK);
                        } else {
                            ErrorUtils.checkResponse(context, true, this, call,
                                    response, new ErrorUtils.CheckResponseCallback() {

                                        @Override
                                        public void tokenIsValid(String message) {
                                            serviceTopicInterface.showToast(message);
                                        }

                                        @Override
                                        public void tokenIsInvalid() {

                                        }

                                    });

                        }
                    }

                    @Override
                    public void onFailure(Call<BaseErrorResponse> call, Throwable t) {
                        // Restoring the controls here lets the user retry after a network failure
                        // without reopening the screen.
                        serviceTopicInterface.setActivateButtonVisible(true);
                        serviceTopicInterface.setActivateProgressVisible(false);

                        serviceTopicInterface.showToast(ErrorUtils.getMessage(context, t));
                    }
                });
    }

    /**
     * Pushes a new highlight duration for an already active topic. It uses the button and progress
     * swap rather than the full-screen progress bar that updateTopicUp uses.
     */
    private void updateTopicHighlight(final ServiceTopicModel topic) {
        serviceTopicInterface.setActivateButtonVisible(false);
        serviceTopicInterface.setActivateProgressVisible(true);

        // Sends the duration just written by the number picker listener in onItemClick.
        ApiClient.instance.updateTopicHighlight(new ServiceTopicRequest(topic.topic_id, topic.duration),
                new Callback<BaseErrorResponse>() {
                    @Override
                    public void onResponse(Call<BaseErrorResponse> call, Response<BaseErrorResponse> response) {
                        serviceTopicInterface.setActivateButtonVisible(true);
                        serviceTopicInterface.setActivateProgressVisible(false);

                        if (response.isSuccessful()) {
                            Analytics.userAction(context, "updateTopicHighlight");
                            Analytics.facebookUserAction(context, "updateTopicHighlight");
                            // The screen stays open after a successful update, and topic.active is
                            // left as it was.
                            serviceTopicInterface.showToast(context.getString(R.string.success_update_highlight_time));
                        } else {
                            ErrorUtils.checkResponse(context, true, this, call,
                                    response, new ErrorUtils.CheckResponseCallback() {

                                        @Override
                                        public void tokenIsValid(String message) {
                                            serviceTopicInterface.showToast(message);
                                        }

                                        @Override
                                        public void tokenIsInvalid() {

                                        }


                                    });

                        }
                    }

                    @Override
                    public void onFailure(Call<BaseErrorResponse> call, Throwable t) {
                        // Only the button and its progress indicator are touched, which matches
                        // the swap made at the start of this method.
                        serviceTopicInterface.setActivateButtonVisible(true);
                        serviceTopicInterface.setActivateProgressVisible(false);

                        serviceTopicInterface.showToast(ErrorUtils.getMessage(context, t));
                    }
                });
    }

    /**
     * Stops the highlight. The request is built the same way as cancelTopicUp and differs only in
     * the ApiClient method it calls.
     */
    private void cancelTopicHighlight(final ServiceTopicModel topic) {
        serviceTopicInterface.setActivateButtonVisible(false);
        serviceTopicInterface.setActivateProgressVisible(true);

        ApiClient.instance.cancelTopicHighlight(new ServiceTopicRequest(topic.topic_id),
                new Callback<BaseErrorResponse>() {
                    @Override
                    public void onResponse(Call<BaseErrorResponse> call, Response<BaseErrorResponse> response) {
                        serviceTopicInterface.setActivateButtonVisible(true);
                        serviceTopicInterface.setActivateProgressVisible(false);

                        if (response.isSuccessful()) {
                            Analytics.userAction(context, "cancelTopicHighlight");
                            Analytics.facebookUserAction(context, "cancelTopicHighlight");
                            serviceTopicInterface.showToast(context.getString(R.string.success_cancel_highlight));
                            // The screen closes here, so the caller sees the topic in its new,
                            // inactive state.
                            serviceTopicInterface.closeActivity(Activity.RESULT_OK);
                        } else {
                            ErrorUtils.checkResponse(context, true, this, call,
                                    response, new ErrorUtils.CheckResponseCallback() {

                                        @Override
                                        public void tokenIsValid(String message) {
                                            serviceTopicInterface.showToast(message);
                                        }

                                        @Override
                                        public void tokenIsInvalid() {

                                        }

                                    });

                        }
                    }

                    @Override
                    public void onFailure(Call<BaseErrorResponse> call, Throwable t) {
                        // The button is restored after a failure, so the user can retry the
                        // cancel.
                        serviceTopicInterface.setActivateButtonVisible(true);
                        serviceTopicInterface.setActivateProgressVisible(false);

                        serviceTopicInterface.showToast(ErrorUtils.getMessage(context, t));
                    }
                });
    }

    /**
     * Starts a pin with the same zero-duration check as highlightTopic, but it shows
     * pin_duration_error and calls addTopicPin.
     */
    private void pinTopic(final ServiceTopicModel topic) {
        if (topic.duration == 0) {
            serviceTopicInterface.showToast(context.getString(R.string.pin_duration_error));
            return;
        }

        serviceTopicInterface.setActivateButtonVisible(false);
        serviceTopicInterface.setActivateProgressVisible(true);

        // topic.duration here is the pin duration picked through the service_pin_duration row.
        ApiClient.instance.addTopicPin(new ServiceTopicRequest(topic.topic_id, topic.duration),
                new Callback<BaseErrorResponse>() {
                    @Override
                    public void onResponse(Call<BaseErrorResponse> call, Response<BaseErrorResponse> response) {
                        serviceTopicInterface.setActivateButtonVisible(true);
                        serviceTopicInterface.setActivateProgressVisible(false);

                        if (response.isSuccessful()) {
                            Analytics.userAction(context, "pinTopic");
                            Analytics.facebookUserAction(context, "pinTopic");
                            serviceTopicInterface.showToast(context.getString(R.string.success_pin));
                            // A successful pin closes the screen with RESULT_OK, in the same way
                            // as the other add requests.
                            serviceTopicInterface.closeActivity(Activity.RESULT_OK);
                        } else {
                            ErrorUtils.checkResponse(context, true, this, call,
                                    response, new ErrorUtils.CheckResponseCallback() {


                                        @Override
                                        public void tokenIsValid(String message) {
                                            serviceTopicInterface.showToast(message);
                                        }

                                        @Override
                                        public void tokenIsInvalid() {

                                        }

                                    });

                        }
                    }

                    @Override
                    public void onFailure(Call<BaseErrorResponse> call, Throwable t) {
                        // Restores the controls and shows the message ErrorUtils builds from the
                        // Throwable.
                        serviceTopicInterface.setActivateButtonVisible(true);
                        serviceTopicInterface.setActivateProgressVisible(false);

                        serviceTopicInterface.showToast(ErrorUtils.getMessage(context, t));
                    }
                });
    }

    /**
     * Stops the pin and sends only topic_id, mirroring cancelTopicHighlight.
     */
    private void cancelTopicPin(final ServiceTopicModel topic) {
        serviceTopicInterface.setActivateButtonVisible(false);
        serviceTopicInterface.setActivateProgressVisible(true);

        ApiClient.instance.cancelTopicPin(new ServiceTopicRequest(topic.topic_id),
                new Callback<BaseErrorResponse>() {
                    @Override
                    public void onResponse(Call<BaseErrorResponse> call, Response<BaseErrorResponse> response) {
                        serviceTopicInterface.setActivateButtonVisible(true);
                        serviceTopicInterface.setActivateProgressVisible(false);

                        if (response.isSuccessful()) {
                            Analytics.userAction(context, "cancelTopicPin");
                            Analytics.facebookUserAction(context, "cancelTopicPin");
                            serviceTopicInterface.showToast(context.getString(R.string.success_cancel_pin));
                            // The screen closes after a successful cancel, so the caller can show
                            // the updated state.
                            serviceTopicInterface.closeActivity(Activity.RESULT_OK);
                        } else {
                            ErrorUtils.checkResponse(context, true, this, call,
                                    response, new ErrorUtils.CheckResponseCallback() {

                                        @Override
                                        public void tokenIsValid(String message) {
                                            serviceTopicInterface.showToast(message);
                                        }

                                        @Override
                                        public void tokenIsInvalid() {

                                        }

                                    });

                        }
                    }

                    @Override
                    public void onFailure(Call<BaseErrorResponse> call, Throwable t) {
                        // The button and its progress indicator go back to their idle state after
                        // a network failure.
                        serviceTopicInterface.setActivateButtonVisible(true);
                        serviceTopicInterface.setActivateProgressVisible(false);

                        serviceTopicInterface.showToast(ErrorUtils.getMessage(context, t));
                    }
                });
    }

    /**
     * Pushes a new pin duration for an active topic. It is reached only from the
     * service_pin_duration listener, when topic.active is true.
     */
    private void updateTopicPin(final ServiceTopicModel topic) {
        serviceTopicInterface.setActivateButtonVisible(false);
        serviceTopicInterface.setActivateProgressVisible(true);

        // Sends the duration already written into the topic by the picker listener.
        ApiClient.instance.updateTopicPin(new ServiceTopicRequest(topic.topic_id, topic.duration),
                new Callback<BaseErrorResponse>() {
                    @Override
                    public void onResponse(Call<BaseErrorResponse> call, Response<BaseErrorResponse> response) {
                        serviceTopicInterface.setActivateButtonVisible(true);
                        serviceTopicInterface.setActivateProgressVisible(false);

                        if (response.isSuccessful()) {
                            Analytics.userAction(context, "updateTopicPin");
                            Analytics.facebookUserAction(context, "updateTopicPin");
                            // A successful update shows a toast and keeps the screen open.
                            serviceTopicInterface.showToast(context.getString(R.string.success_update_pin_time));
                        } else {
                            ErrorUtils.checkResponse(context, true, this, call,
                                    response, new ErrorUtils.CheckResponseCallback() {

                                        @Override
                                        public void tokenIsValid(String message) {
                                            serviceTopicInterface.showToast(message);
                                        }

                                        @Override
                                        public void tokenIsInvalid() {

                                        }

                                    });

                        }
                    }

                    @Override
                    public void onFailure(Call<BaseErrorResponse> call, Throwable t) {
                        // Restores the controls after a network failure, as the other update
                        // methods do.
                        serviceTopicInterface.setActivateButtonVisible(true);
                        serviceTopicInterface.setActivateProgressVisible(false);

                        serviceTopicInterface.showToast(ErrorUtils.getMessage(context, t));
                    }
                });
    }

    /**
     * Handles taps on the settings rows, matched by view resource id. Ids other than the three
     * listed here are ignored. Each listener first saves the picked value into the topic and
     * refreshes the list, so the new value is shown even when no request is sent.
     */
    public void onItemClick(final ServiceAdapterItem item) {
        switch (item.id) {
            case R.id.up_service_time:
                showTimePickerDialog(item, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // timePicker was assigned by showTimePickerDialog just before this dialog
                        // was shown, so it holds the picker the user actually edited.
                        item.topic.time = timePicker.getTime();
                        serviceTopicInterface.setTopic(item.topic);
                        serviceTopicInterface.updateAdapter();
                        // The active flag has not changed, so this only reapplies the same label.
                        // It still runs so that the label matches the topic passed to setTopic.
                        updateButton(item.topic);
                        // An inactive topic only keeps the new time locally; it is sent later by
                        // upTopic when the user presses the activate button.
                        if (item.topic.active) updateTopicUp(item.topic);
                    }
                });
                break;
            // Despite the helper's name, every id other than up_service_time gets a number picker,
            // so this dialog shows a number picker.
            case R.id.service_highlight_duration:
                showTimePickerDialog(item, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The value is in the range 1 to 10 set on the picker, so it can never be
                        // the 0 that highlightTopic rejects.
                        item.topic.duration = numberPicker.getValue();
                        serviceTopicInterface.setTopic(item.topic);
                        serviceTopicInterface.updateAdapter();
                        updateButton(item.topic);
                        // Only an active highlight is updated on the server right away. An
                        // inactive one sends this duration later through highlightTopic.
                        if (item.topic.active) updateTopicHighlight(item.topic);
                    }
                });
                break;
            case R.id.service_pin_duration:
                showTimePickerDialog(item, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The pin and highlight rows share the single numberPicker field, which is
                        // safe because each dialog recreates that picker before it is shown.
                        item.topic.duration = numberPicker.getValue();
                        serviceTopicInterface.setTopic(item.topic);
                        serviceTopicInterface.updateAdapter();
                        updateButton(item.topic);
                        // An active pin is updated at once; otherwise the duration waits for
                        // pinTopic.
                        if (item.topic.active) updateTopicPin(item.topic);
                    }
                });
                break;
        }
    }

    /**
     * Builds the picker and shows it in a confirm/cancel dialog. The picker is stored in a field
     * because the confirm listener reads it after this method has returned.
     */
    private void showTimePickerDialog(ServiceAdapterItem item, DialogInterface.OnClickListener onClickListener) {
        View view;
        int title;
        // Only the up time row gets the TimePicker view with the up_time title. Every other item
        // gets a number picker titled with the duration string.
        if (item.id == R.id.up_service_time) {
            timePicker = new TimePicker(context);
            view = timePicker.getView();
            title = R.string.up_time;
        } else {
            numberPicker = new NumberPicker(context);
            // Blocking descendant focus stops the picker's inner text field from taking focus, so
            // values change only by scrolling and no keyboard appears.
            numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            numberPicker.setId(R.id.numberPicker);
            // Sets the selectable range to 1 through 10. Together with the zero checks in
            // highlightTopic and pinTopic, this means a duration comes only from this picker.
            numberPicker.setMinValue(1);
            numberPicker.setMaxValue(10);
            // An active topic opens at its current duration; an inactive one always opens at 1.
            // For example, an inactive topic whose duration was earlier set to 7 shows 1 again,
            // and confirming stores 1.
            numberPicker.setValue(item.topic.active ? item.topic.duration : 1);
            view = numberPicker;
            title = R.string.duration;
        }

        // The title resource is shown as the dialog message. The negative button has no listener,
        // so cancelling just closes the dialog and leaves the topic and picker values unsaved.
        new AlertDialog.Builder(context)
                .setMessage(title)
                .setView(view)
                .setPositiveButton(R.string.choose, onClickListener)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

}
