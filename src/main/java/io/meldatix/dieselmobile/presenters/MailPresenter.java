/*
 * Loads the mailbox list into a MailAdapter, counts its unread items into DataStorage and
 * refreshes the badge. While the user types a filter, it also runs a delayed remote user search.
 * filter stores the text in query and posts userSearchRunnable on userSearchHandler; the runnable
 * reads query when it fires, so each search uses the newest text. Both requests are kept in fields
 * so onDestroy can cancel them.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.MailAdapter;
import io.meldatix.dieselmobile.interfaces.MailInterface;
import io.meldatix.dieselmobile.models.MailModel;
import io.meldatix.dieselmobile.models.requests.SearchUserRequest;
import io.meldatix.dieselmobile.models.responses.MailResponse;
import io.meldatix.dieselmobile.models.responses.SearchUserResponse;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.utils.ErrorUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MailPresenter {
    private Context context;
    private MailInterface mailInterface;
    private RecyclerView recyclerView;
    private MailAdapter adapter;
    private Call<MailResponse> messagesCall;
    private Call<SearchUserResponse> userSearchCall;
    /**
     * The last text given to filter, read by the runnable when it runs rather than captured when
     * it was posted.
     */
    private String query;
    /**
     * Built with the no-argument Handler constructor, so it posts to the Looper of the thread that
     * creates the presenter, and that thread must have one.
     */
    private Handler userSearchHandler = new Handler();
    private Runnable userSearchRunnable = new Runnable() {
        @Override
        public void run() {
            userSearchCall = ApiClient.instance.searchUser(new SearchUserRequest(query), new Callback<SearchUserResponse>() {
                @Override
                public void onResponse(Call<SearchUserResponse> call, Response<SearchUserResponse> response) {
                    // Any reply ends the loading row and clears the error first. The error comes
                    // back only when neither found users nor locally filtered messages are left to
                    // show.
                    adapter.setUsersIsLoading(false);
                    mailInterface.hideErrorMessage();
                    if (response.isSuccessful() && response.body().success) {
                        if (response.body().users == null || response.body().users.isEmpty()) {
                            adapter.showUsers(new ArrayList<>());
                            if (!adapter.haveFilteredMessages()) {
                                mailInterface.showErrorMessage(context.getString(R.string.couldnt_find_anysing));
                            }
                        } else {
                            adapter.showUsers(response.body().users);
                        }
                    } else {
                        ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
                            @Override
                            public void tokenIsValid(String message) {
                                adapter.showUsers(new ArrayList<>());
                                if (!adapter.haveFilteredMessages()) {
                                    mailInterface.showErrorMessage(message);
                                }
                            }

                            @Override
                            public void tokenIsInvalid() {
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Call<SearchUserResponse> call, Throwable t) {
                    // A call cancelled by filter for newer text leaves the pending search alone.
                    if (call.isCanceled()) return;
                    adapter.setUsersIsLoading(false);
                    mailInterface.hideErrorMessage();
                    adapter.showUsers(new ArrayList<>());
                    if (!adapter.haveFilteredMessages()) {
                        mailInterface.showErrorMessage(ErrorUtils.getMessage(context, t));
                    }
                }
            });
        }
    };

    /**
     * Attaches the adapter and layout manager to the recycler view once, at construction.
     */
    public MailPresenter(Context context, RecyclerView recyclerView, LinearLayoutManager linearLayoutManager,
                         MailAdapter adapter, MailInterface mailInterface) {
        this.context = context;
        this.mailInterface = mailInterface;
        this.recyclerView = recyclerView;
        this.adapter = adapter;
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setLayoutManager(linearLayoutManager);
    }

    /**
     * Filters the loaded messages locally at once, then delays the remote search. The previous
     * request is cancelled and any pending run removed before a new one is posted 1000 ms later,
     * so typing "a", "ab", "abc" within a second sends one search, for "abc". Empty text sends
     * nothing and shows the empty-mailbox text when no messages pass the filter.
     */
    public void filter(String text) {
        query = text;
        adapter.filter(text);
        if (userSearchCall != null) {
            userSearchCall.cancel();
        }
        mailInterface.hideErrorMessage();
        userSearchHandler.removeCallbacks(userSearchRunnable);
        if (!text.isEmpty()) {
            // The list holds the users found even when an empty mailbox left it hidden.
            mailInterface.setRecyclerViewVisible(true);
            adapter.setUsersIsLoading(true);
            userSearchHandler.postDelayed(userSearchRunnable, 1000);
        } else {
            adapter.setUsersIsLoading(false);
            if (!adapter.haveFilteredMessages()) {
                mailInterface.showErrorMessage(context.getString(R.string.no_mails));
            }
        }
    }

    /**
     * Pull-to-refresh is not disabled while this loads; only the error branch re-enables it.
     */
    public void getMail() {
        mailInterface.setRecyclerViewVisible(false);
        mailInterface.setProgressBarVisible(true);
        mailInterface.hideErrorMessage();
        messagesCall = ApiClient.instance.getMail(new Callback<MailResponse>() {
            @Override
            public void onResponse(Call<MailResponse> call, Response<MailResponse> response) {
                mailInterface.setProgressBarVisible(false);
                mailInterface.setSwipeToRefreshRefreshing(false);
                if (response.isSuccessful() && response.body().success) {
                    if (response.body().messages == null || response.body().messages.isEmpty()) {
                        DataStorage.setUnreadMessages(0);
                        mailInterface.showErrorMessage(context.getString(R.string.no_mails));
                    } else {
                        // Counts the flagged items: five messages with two unread stores 2. An
                        // empty mailbox and error replies store 0.
                        int unreadMessages = 0;
                        for (MailModel mailModel : response.body().messages) {
                            if (mailModel.unread) {
                                unreadMessages++;
                            }
                        }
                        DataStorage.setUnreadMessages(unreadMessages);
                        mailInterface.setRecyclerViewVisible(true);
                        adapter.showMessages(response.body().messages);
                    }
                } else {
                    DataStorage.setUnreadMessages(0);
                    mailInterface.setSwipeToRefreshEnabled(true);
                    ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
                        @Override
                        public void tokenIsValid(String message) {
                            mailInterface.showErrorMessage(message);
                        }

                        @Override
                        public void tokenIsInvalid() {
                        }
                    });
                }
                // The badge is refreshed after every server reply, success or error, once the
                // stored count is set. A network failure skips this and leaves the earlier count.
                mailInterface.updateBadge();
            }

            @Override
            public void onFailure(Call<MailResponse> call, Throwable t) {
                mailInterface.setProgressBarVisible(false);
                mailInterface.setSwipeToRefreshRefreshing(false);
                mailInterface.showErrorMessage(ErrorUtils.getMessage(context, t));
            }
        });
    }

    /**
     * Cancels whichever requests are tracked; Retrofit then reports them through onFailure, where
     * the search callback returns early on cancellation.
     */
    public void onDestroy() {
        if (messagesCall != null) {
            messagesCall.cancel();
        }
        if (userSearchCall != null) {
            userSearchCall.cancel();
        }
    }
}
