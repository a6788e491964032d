/*
 * Searches users by name as the query changes: filter narrows the adapter's own list at once, then
 * posts a server search that runs after one quiet second. Each new query removes the pending
 * search and cancels the running call, so only the latest text is sent. The runnable reads the
 * shared query field when it runs, and every outcome clears the adapter's loading state and shows
 * an error only when the local filter also shows nothing.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.MailAdapter;
import io.meldatix.dieselmobile.interfaces.UserSearchInterface;
import io.meldatix.dieselmobile.models.requests.SearchUserRequest;
import io.meldatix.dieselmobile.models.responses.SearchUserResponse;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.ErrorUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserSearchPresenter {
    private Context context;
    private RecyclerView recyclerView;
    private MailAdapter adapter;

    /**
     * Bound to the constructing thread's Looper; the delayed search runs on that thread.
     */
    private Handler userSearchHandler = new Handler();
    /**
     * Read by the runnable when it runs, so the search uses the text from the last filter call.
     */
    private String query;
    /**
     * The most recent call, kept so filter can cancel it.
     */
    private Call<SearchUserResponse> userSearchCall;
    private Runnable userSearchRunnable = new Runnable() {
        @Override
        public void run() {
            userSearchCall = ApiClient.instance.searchUser(new SearchUserRequest(query), new Callback<SearchUserResponse>() {
                @Override
                public void onResponse(Call<SearchUserResponse> call, Response<SearchUserResponse> response) {
                    // Loading is cleared and any old error hidden before the result is checked.
                    adapter.setUsersIsLoading(false);
                    userSearchInterface.hideErrorMessage();
                    if(response.isSuccessful() && response.body().success) {
                        if(response.body().users != null && !response.body().users.isEmpty()) {
                            adapter.showUsers(response.body().users);
                        } else {
                            // No users clears the user rows; the not-found message appears only if
                            // the local filter matched no mail either.
                            adapter.showUsers(new ArrayList<>());
                            if(!adapter.haveFilteredMessages())
                                userSearchInterface.showErrorMessage(context.getString(R.string.couldnt_find_anysing));
                        }
                    } else {
                        // An invalid token leaves the rows unchanged with loading already cleared.
                        ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
                            @Override
                            public void tokenIsValid(String message) {
                                adapter.showUsers(new ArrayList<>());
                                if(!adapter.haveFilteredMessages())
                                    userSearchInterface.showErrorMessage(message);
                            }

                            @Override
                            public void tokenIsInvalid() { }
                        });
                    }
                }

                @Override
                public void onFailure(Call<SearchUserResponse> call, Throwable t) {
                    // A call cancelled by filter for newer text leaves the pending search alone.
                    if (call.isCanceled()) return;
                    adapter.setUsersIsLoading(false);
                    userSearchInterface.hideErrorMessage();
                    adapter.showUsers(new ArrayList<>());
                    if(!adapter.haveFilteredMessages())
                        userSearchInterface.showErrorMessage(ErrorUtils.getMessage(context, t));
                }
            });
        }
    };

    private UserSearchInterface userSearchInterface;

    public UserSearchPresenter(Context context, RecyclerView recyclerView, LinearLayoutManager layoutManager, MailAdapter adapter, UserSearchInterface userSearchInterface) {
        this.context = context;
        this.userSearchInterface = userSearchInterface;

        this.recyclerView = recyclerView;
        this.adapter = adapter;
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Example: typing "ab" then "abc" within a second removes the "ab" search, so only "abc" is
     * sent, one second after the last change.
     */
    public void filter(String query) {
        this.query = query;
        adapter.filter(query);
        // The cancelled call reaches onFailure, which returns at once.
        if(userSearchCall != null) userSearchCall.cancel();
        userSearchInterface.hideErrorMessage();
        userSearchHandler.removeCallbacks(userSearchRunnable);
        // query must be non-null; an empty query sends nothing and shows the no-mails message when
        // the local filter matched nothing.
        if(!query.isEmpty()) {
            adapter.setUsersIsLoading(true);
            userSearchHandler.postDelayed(userSearchRunnable, 1000);
        } else {
            adapter.setUsersIsLoading(false);
            if(!adapter.haveFilteredMessages())
                userSearchInterface.showErrorMessage(context.getString(R.string.no_mails));
        }
    }
}
