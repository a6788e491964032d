/*
 * Drives one conversation screen, fixed to the mail id given at construction. It loads the thread,
 * deletes single messages and sends replies, and switches the loading, error and compose widgets
 * on the view interface around each request. Every successful delete or send ends by calling
 * getMessages again, so the list is rebuilt from the server rather than changed locally. The
 * public member, owner, mass-message and notification fields keep their Java defaults (null,
 * false, 0) until the first successful load, and each successful load then overwrites them.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;
import android.widget.Toast;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.interfaces.MailMessagesInterface;
import io.meldatix.dieselmobile.models.MailMessageModel;
import io.meldatix.dieselmobile.models.MemberModel;
import io.meldatix.dieselmobile.models.requests.PrivateMessageRequest;
import io.meldatix.dieselmobile.models.responses.BaseErrorResponse;
import io.meldatix.dieselmobile.models.responses.CommentResponse;
import io.meldatix.dieselmobile.models.responses.MailMessagesResponse;
import io.meldatix.dieselmobile.utils.Analytics;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.ErrorUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MailMessagesPresenter {
    private Context context;
    private MailMessagesInterface mailMessagesInterface;
    private Call<CommentResponse> sendMessageCall;
    /**
     * Filled from the last successful load, even one that returns no messages, for other code to
     * read.
     */
    public List<MemberModel> members;
    public boolean ignore_notifications;
    public int max_mass_pm;
    public boolean owner;
    private int mailId;

    public MailMessagesPresenter(Context context, int mailId, MailMessagesInterface mailMessagesInterface) {
        this.context = context;
        this.mailId = mailId;
        this.mailMessagesInterface = mailMessagesInterface;
    }

    /**
     * Puts the screen in a loading state before the request: list hidden, spinner shown, and
     * pull-to-refresh disabled so the gesture cannot start a second load. Both callbacks undo the
     * spinner and swipe state first, whatever the outcome.
     */
    public void getMessages() {
        mailMessagesInterface.setRecyclerViewVisible(false);
        mailMessagesInterface.setProgressBarVisible(true);
        mailMessagesInterface.setSwipeToRefreshEnabled(false);
        mailMessagesInterface.hideErrorMessage();
        ApiClient.instance.getMailMessages(mailId, new Callback<MailMessagesResponse>() {
            @Override
            public void onResponse(Call<MailMessagesResponse> call, Response<MailMessagesResponse> response) {
                mailMessagesInterface.setProgressBarVisible(false);
                mailMessagesInterface.setSwipeToRefreshRefreshing(false);
                mailMessagesInterface.setSwipeToRefreshEnabled(true);
                // isSuccessful is checked first, so body(), which Retrofit leaves null for error
                // responses, is only read on 2xx replies.
                if (response.isSuccessful() && response.body().success) {
                    mailMessagesInterface.setCommentLayoutVisible(true);
                    mailMessagesInterface.setTitle(response.body().title);
                    // These values are copied before the empty check, so a conversation with no
                    // messages still updates them.
                    max_mass_pm = response.body().max_mass_pm;
                    owner = response.body().owner;
                    ignore_notifications = response.body().ignore_notifications;
                    members = response.body().members;

                    // An empty or missing list shows the no-messages text and returns. The list
                    // stays hidden from the loading state, while the compose layout made visible
                    // above stays shown.
                    if (response.body().messages == null || response.body().messages.isEmpty()) {
                        mailMessagesInterface.showErrorMessage(context.getString(R.string.no_messages));
                        return;
                    }
                    mailMessagesInterface.setRecyclerViewVisible(true);

                    List<MailMessageModel> mailMessageModels = new ArrayList<>();

                    // Each message's content is replaced in place by its parsed form, and only
                    // index 0 also receives the conversation title. For three messages, the first
                    // is parsed with the title and the other two with their content alone.
                    for (int i = 0; i < response.body().messages.size(); i++) {
                        MailMessageModel mailMessageModel = response.body().messages.get(i);
                        if (i == 0) {
                            mailMessageModel.content = MailMessageModel.parseMessageContent(mailMessageModel.content, response.body().title);
                        } else {
                            mailMessageModel.content = MailMessageModel.parseMessageContent(mailMessageModel.content);
                        }
                        mailMessageModels.add(mailMessageModel);
                    }
                    mailMessagesInterface.onMailMessagesSuccess(mailMessageModels);
                } else {
                    // Non-2xx or success=false replies go to ErrorUtils with the no-messages
                    // string resource. Only a valid-token outcome shows the returned text; an
                    // invalid token leaves the view untouched here.
                    ErrorUtils.checkResponse(context, true, R.string.no_messages, this, call, response, new ErrorUtils.CheckResponseCallback() {
                        @Override
                        public void tokenIsValid(String message) {
                            mailMessagesInterface.showErrorMessage(message);
                        }

                        @Override
                        public void tokenIsInvalid() {
                        }
                    });
                }
            }

            // Network or conversion failures restore the same controls as a reply does, keep the
            // list hidden and show the throwable's message.
            @Override
            public void onFailure(Call<MailMessagesResponse> call, Throwable t) {
                mailMessagesInterface.setProgressBarVisible(false);
                mailMessagesInterface.setSwipeToRefreshRefreshing(false);
                mailMessagesInterface.setSwipeToRefreshEnabled(true);
                mailMessagesInterface.showErrorMessage(ErrorUtils.getMessage(context, t));
            }
        });
    }

    /**
     * The analytics event is logged before the request, so it is recorded even if the delete
     * fails. On success the whole thread reloads through getMessages. On failure the text goes to
     * the error area, not a toast, and the list stays as it was.
     */
    public void deleteMessage(int messageId) {
        Analytics.userAction(context, "Delete Message");

        ApiClient.instance.deleteMailMessage(messageId, new Callback<BaseErrorResponse>() {
            @Override
            public void onResponse(Call<BaseErrorResponse> call, Response<BaseErrorResponse> response) {
                if (response.isSuccessful() && response.body().success) {
                    mailMessagesInterface.showToast(context.getString(R.string.message_deleted));
                    getMessages();
                } else {
                    ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
                        @Override
                        public void tokenIsValid(String message) {
                            mailMessagesInterface.showErrorMessage(message);
                        }

                        @Override
                        public void tokenIsInvalid() {
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<BaseErrorResponse> call, Throwable t) {
                mailMessagesInterface.showErrorMessage(ErrorUtils.getMessage(context, t));
            }
        });
    }

    /**
     * Empty text is rejected locally with a toast and nothing is sent. While the request runs, the
     * send button, input and extend button are disabled and a progress indicator is shown; both
     * callbacks restore all four before handling the result.
     */
    public void sendMessage(String messageText) {
        if (messageText.isEmpty()) {
            mailMessagesInterface.showToast(context.getString(R.string.comment_is_empty));
            return;
        }

        mailMessagesInterface.setSendCommentVisible(false);
        mailMessagesInterface.setCommentEnabled(false);
        mailMessagesInterface.setCommentProgressVisible(true);
        mailMessagesInterface.setExtendCommentClickable(false);

        sendMessageCall = ApiClient.instance.sendPrivateMessage(new PrivateMessageRequest(mailId, messageText, null), new Callback<CommentResponse>() {
            @Override
            public void onResponse(Call<CommentResponse> call, Response<CommentResponse> response) {
                mailMessagesInterface.setSendCommentVisible(true);
                mailMessagesInterface.setCommentEnabled(true);
                mailMessagesInterface.setCommentProgressVisible(false);
                mailMessagesInterface.setExtendCommentClickable(true);
                // On success the thread reloads first, then the view is told the comment was sent
                // and the input is cleared. The confirmation toast goes straight through Toast
                // with the presenter's context. Errors here appear as toasts and leave the typed
                // text in place.
                if (response.isSuccessful() && response.body().success) {
                    getMessages();
                    mailMessagesInterface.commentSent();
                    mailMessagesInterface.clearComment();
                    Toast.makeText(context, R.string.comment_sent, Toast.LENGTH_LONG).show();
                } else {
                    ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
                        @Override
                        public void tokenIsValid(String message) {
                            mailMessagesInterface.showToast(message);
                        }

                        @Override
                        public void tokenIsInvalid() {
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<CommentResponse> call, Throwable t) {
                mailMessagesInterface.setSendCommentVisible(true);
                mailMessagesInterface.setCommentEnabled(true);
                mailMessagesInterface.setCommentProgressVisible(false);
                mailMessagesInterface.setExtendCommentClickable(true);
                mailMessagesInterface.showToast(ErrorUtils.getMessage(context, t));
            }
        });
    }
}
