/*
 * Drives a conversation's info screen by filling the adapter with member, notification and leave
 * rows, running a delayed user search, and sending ban, unban, add-member, delete and
 * notification-toggle requests through ApiClient. Each request method shows the progress bar
 * first, hides it when the reply or failure arrives, and hands the outcome to
 * ConversationInfoInterface. Unsuccessful replies go to ErrorUtils.checkResponse; its tokenIsValid
 * message is shown, and its tokenIsInvalid case does nothing here. The search path shares the
 * handler, the pending call and the query field between searchUser and the delayed runnable, so
 * the runnable reads the query as it stands when it fires.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.ConversationInfoAdapter;
import io.meldatix.dieselmobile.adapters.items.ConversationInfoAdapterItem;
import io.meldatix.dieselmobile.interfaces.ConversationInfoInterface;
import io.meldatix.dieselmobile.models.MemberModel;
import io.meldatix.dieselmobile.models.UserModel;
import io.meldatix.dieselmobile.models.requests.AddMemberRequest;
import io.meldatix.dieselmobile.models.requests.SearchUserRequest;
import io.meldatix.dieselmobile.models.requests.ToggleNotificationsRequest;
import io.meldatix.dieselmobile.models.responses.BaseErrorResponse;
import io.meldatix.dieselmobile.models.responses.SearchUserResponse;
import io.meldatix.dieselmobile.utils.Analytics;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.ErrorUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConversationInfoPresenter {
    private ConversationInfoInterface conversationInfoInterface;
    private Context context;
    private RecyclerView recyclerView;
    private ConversationInfoAdapter adapter;

    /**
     * Attaches the adapter and the given layout manager to the recycler view straight away, so the
     * list can render as soon as showInfo supplies items; the layout manager itself is not kept.
     */
    public ConversationInfoPresenter(Context context,
                                     RecyclerView recyclerView,
                                     LinearLayoutManager linearLayoutManager,
                                     ConversationInfoAdapter adapter,
                                     ConversationInfoInterface conversationInfoInterface) {
        this.conversationInfoInterface = conversationInfoInterface;
        this.context = context;
        this.recyclerView = recyclerView;
        this.adapter = adapter;
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setLayoutManager(linearLayoutManager);
    }

    /**
     * Rebuilds the whole list on each call. It adds a members header given the loaded count and
     * the total, one row per member, and an add-user row only when fewer members are loaded than
     * membersCount. It ends with a notification header, a switch row and a leave row. With 3 users
     * and membersCount 5 that is 8 items; with 5 of 5 the add-user row is dropped, giving 9. A
     * null list is treated as empty, so the header gets 0.
     */
    public void showInfo(int membersCount,
                         boolean ignoreNotifications,
                         List<MemberModel> users) {
        List<ConversationInfoAdapterItem> items = new ArrayList<>();
        if (users == null) {
            users = new ArrayList<>();
        }
        // item types: 0 = header, 4 = "add member" row, 6 = delete row
        items.add(new ConversationInfoAdapterItem(ConversationInfoAdapterItem.Header,
                context.getString(R.string.conversation_members, users.size(), membersCount)));
        for (int i = 0, count = users.size(); i < count; i++) {
            MemberModel user = users.get(i);
            items.add(new ConversationInfoAdapterItem(context, user));
        }
        if (users.size() < membersCount) {
            items.add(new ConversationInfoAdapterItem(ConversationInfoAdapterItem.AddUser));
        }
        items.add(new ConversationInfoAdapterItem(ConversationInfoAdapterItem.Header,
                context.getString(R.string.notification_settings)));
        // The switch row receives the inverse of ignoreNotifications, so true here means
        // notifications are on.
        items.add(new ConversationInfoAdapterItem(!ignoreNotifications));
        items.add(new ConversationInfoAdapterItem(ConversationInfoAdapterItem.Leave));
        adapter.showInfo(items);
    }

    /**
     * Created without a Looper argument, so it binds to the looper of the thread that builds the
     * presenter; the delayed search runs on that thread, which must have one.
     */
    private Handler userSearchHandler = new Handler();
    /**
     * The latest search request, kept so searchUser can cancel it before starting another; it is
     * not cleared after a reply arrives.
     */
    private Call<SearchUserResponse> userSearchCall;
    /**
     * The last text passed to searchUser, read by the runnable when it fires rather than when it
     * was posted.
     */
    private String query;
    private Runnable userSearchRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs after the delay set in searchUser; the returned call is stored so a later
            // searchUser can cancel it.
            userSearchCall = ApiClient.instance.searchUser(new SearchUserRequest(query), new Callback<SearchUserResponse>() {
                @Override
                public void onResponse(Call<SearchUserResponse> call, Response<SearchUserResponse> response) {
                    adapter.setUsersIsLoading(false);
                    conversationInfoInterface.hideErrorMessage();
                    // A successful reply with no users clears the list and shows a not-found
                    // message instead of leaving earlier results on screen.
                    if (response.isSuccessful() && response.body().success) {
                        if (response.body().users != null && !response.body().users.isEmpty()) {
                            adapter.showUsers(response.body().users);
                        } else {
                            adapter.showUsers(new ArrayList<UserModel>());
                            conversationInfoInterface.showErrorMessage(context.getString(R.string.couldnt_find_anysing));
                        }
                    } else {
                        // For an unsuccessful reply, this callback and the call are handed to
                        // ErrorUtils.checkResponse; only its tokenIsValid outcome changes the
                        // screen, by clearing the results and showing the message.
                        ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
                            @Override
                            public void tokenIsValid(String message) {
                                adapter.showUsers(new ArrayList<UserModel>());
                                conversationInfoInterface.showErrorMessage(message);
                            }

                            @Override
                            public void tokenIsInvalid() {

                            }
                        });
                    }
                }

                @Override
                public void onFailure(Call<SearchUserResponse> call, Throwable t) {
                    // A search cancelled by newer input or by leaving search mode shows nothing.
                    if (call.isCanceled()) return;
                    // A real network failure ends loading, empties the list and shows the message
                    // ErrorUtils derives from the throwable.
                    adapter.setUsersIsLoading(false);
                    conversationInfoInterface.hideErrorMessage();
                    adapter.showUsers(new ArrayList<UserModel>());
                    conversationInfoInterface.showErrorMessage(ErrorUtils.getMessage(context, t));
                }
            });
        }
    };

    /**
     * Handles three input states: null leaves search mode, an empty string stays in search mode
     * with an empty list and sends nothing, and any other text turns on the loading state and
     * schedules the search.
     */
    public void searchUser(String query) {
        Log.d("asdasd", "searchUser: '" + query + "'");
        this.query = query;
        conversationInfoInterface.hideErrorMessage();
        // Drops a search that has not fired yet, so quick typing sends only one request, for the
        // last text, once typing has paused for 1000 ms. A request already sent is cancelled, so
        // its late reply cannot replace newer results.
        userSearchHandler.removeCallbacks(userSearchRunnable);
        if (userSearchCall != null) {
            userSearchCall.cancel();
        }
        if (query != null) {
            adapter.setUsersSearching(true);
            if (!query.isEmpty()) {
                adapter.setUsersIsLoading(true);
                // The 1000 ms wait starts over on each call, because the previous post was removed
                // above.
                userSearchHandler.postDelayed(userSearchRunnable, 1000);
            } else {
                adapter.setUsersIsLoading(false);
                adapter.showUsers(new ArrayList<UserModel>());
            }
        } else {
            // Leaving search mode also turns off the loading indicator; the pending call was
            // already cancelled above.
            adapter.setUsersIsLoading(false);
            adapter.setUsersSearching(false);
        }
    }

    /**
     * Asks the server to ban the member identified by item.id. On success it reports only item.id
     * to memberBanned; the adapter list is not changed here.
     */
    public void ban(int conversationId, final ConversationInfoAdapterItem item) {
        conversationInfoInterface.setProgressBarVisible(true);
        ApiClient.instance.banMember(conversationId, item.id, new Callback<BaseErrorResponse>() {
            @Override
            public void onResponse(Call<BaseErrorResponse> call, Response<BaseErrorResponse> response) {
                conversationInfoInterface.setProgressBarVisible(false);
                if (response.isSuccessful() && response.body().success) {
                    conversationInfoInterface.memberBanned(item.id);
                } else {
                    ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
                        @Override
                        public void tokenIsValid(String message) {
                            conversationInfoInterface.showToast(message);
                        }

                        @Override
                        public void tokenIsInvalid() {

                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<BaseErrorResponse> call, Throwable t) {
                conversationInfoInterface.setProgressBarVisible(false);
                conversationInfoInterface.showToast(ErrorUtils.getMessage(context, t));
            }
        });
    }

    /**
     * Mirrors ban, reporting item.id to memberUnbanned on success.
     */
    public void unban(int conversationId, final ConversationInfoAdapterItem item) {
        conversationInfoInterface.setProgressBarVisible(true);
        ApiClient.instance.unbanMember(conversationId, item.id, new Callback<BaseErrorResponse>() {
            @Override
            public void onResponse(Call<BaseErrorResponse> call, Response<BaseErrorResponse> response) {
                conversationInfoInterface.setProgressBarVisible(false);
                if (response.isSuccessful() && response.body().success) {
                    conversationInfoInterface.memberUnbanned(item.id);
                } else {
                    ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
                        @Override
                        public void tokenIsValid(String message) {
                            conversationInfoInterface.showToast(message);
                        }

                        @Override
                        public void tokenIsInvalid() {

                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<BaseErrorResponse> call, Throwable t) {
                conversationInfoInterface.setProgressBarVisible(false);
                conversationInfoInterface.showToast(ErrorUtils.getMessage(context, t));
            }
        });
    }

    /**
     * Adds the chosen search result to the conversation by its id; on success the whole UserModel
     * is passed to memberAdded.
     */
    public void addMember(int conversationId, final UserModel user) {
        conversationInfoInterface.setProgressBarVisible(true);
        ApiClient.instance.addMember(new AddMemberRequest(conversationId, user.id), new Callback<BaseErrorResponse>() {
            @Override
            public void onResponse(Call<BaseErrorResponse> call, Response<BaseErrorResponse> response) {
                conversationInfoInterface.setProgressBarVisible(false);
                if (response.isSuccessful() && response.body().success) {
                    conversationInfoInterface.memberAdded(user);
                } else {
                    ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
                        @Override
                        public void tokenIsValid(String message) {
                            conversationInfoInterface.showToast(message);
                        }

                        @Override
                        public void tokenIsInvalid() {

                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<BaseErrorResponse> call, Throwable t) {
                conversationInfoInterface.setProgressBarVisible(false);
                conversationInfoInterface.showToast(ErrorUtils.getMessage(context, t));
            }
        });
    }

    public void deleteConversation(int conversationId) {
        conversationInfoInterface.setProgressBarVisible(true);
        // The analytics event is recorded before the request, so it is logged even when deletion
        // fails.
        Analytics.userAction(context, "Delete Conversation");
        ApiClient.instance.deleteMail(conversationId, new Callback<BaseErrorResponse>() {
            @Override
            public void onResponse(Call<BaseErrorResponse> call, Response<BaseErrorResponse> response) {
                conversationInfoInterface.setProgressBarVisible(false);
                if (response.isSuccessful() && response.body().success) {
                    conversationInfoInterface.showToast(context.getString(R.string.mail_deleted));
                    // The toast is shown before leavedConversation is called.
                    conversationInfoInterface.leavedConversation();
                } else {
                    ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
                        @Override
                        public void tokenIsValid(String message) {
                            conversationInfoInterface.showToast(message);
                        }

                        @Override
                        public void tokenIsInvalid() {

                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<BaseErrorResponse> call, Throwable t) {
                conversationInfoInterface.setProgressBarVisible(false);
                // Unlike the other request methods, a network failure here goes to
                // showErrorMessage rather than a toast.
                conversationInfoInterface.showErrorMessage(ErrorUtils.getMessage(context, t));
            }
        });
    }

    /**
     * The request carries only the conversation id, not the wanted state. ignore is the state
     * before the change, and success reports its inverse; for example, ignore true gives
     * ignoreNotificationsChanged(false).
     */
    public void toggleNotifications(int conversationId, final boolean ignore) {
        conversationInfoInterface.setProgressBarVisible(true);
        ApiClient.instance.toggleNotifications(new ToggleNotificationsRequest(conversationId), new Callback<BaseErrorResponse>() {
            @Override
            public void onResponse(Call<BaseErrorResponse> call, Response<BaseErrorResponse> response) {
                conversationInfoInterface.setProgressBarVisible(false);
                if (response.isSuccessful() && response.body().success) {
                    conversationInfoInterface.ignoreNotificationsChanged(!ignore);
                } else {
                    ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
                        @Override
                        public void tokenIsValid(String message) {
                            conversationInfoInterface.showToast(message);
                        }

                        @Override
                        public void tokenIsInvalid() {

                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<BaseErrorResponse> call, Throwable t) {
                conversationInfoInterface.setProgressBarVisible(false);
                conversationInfoInterface.showToast(ErrorUtils.getMessage(context, t));
            }
        });
    }
}
