/*
 * Loads the topics the user is subscribed to and shows them in a RecyclerView that the constructor
 * wires once to its adapter and layout manager. getTopics puts the view into a loading state. The
 * Retrofit callback then passes the returned topics to the adapter, or shows a message when the
 * list is empty, the response reports an error or the request fails.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.SubscribedTopicsAdapter;
import io.meldatix.dieselmobile.interfaces.BaseListInterface;
import io.meldatix.dieselmobile.models.responses.SubscribedTopicsResponse;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.ErrorUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubscribedTopicsPresenter {
    private Context context;
    private BaseListInterface baseListInterface;
    private RecyclerView recyclerView;
    private SubscribedTopicsAdapter adapter;

    public SubscribedTopicsPresenter(Context context, RecyclerView recyclerView,
                              LinearLayoutManager layoutManager, SubscribedTopicsAdapter adapter, BaseListInterface interfaceView) {
        this.baseListInterface = interfaceView;
        this.context = context;
        this.recyclerView = recyclerView;
        this.adapter = adapter;

        this.recyclerView.setAdapter(adapter);
        this.recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Clears any earlier error and hides the list before each request. Loading is shown through
     * the progress bar, and the swipe spinner is turned off while swiping stays enabled.
     */
    public void getTopics() {
        baseListInterface.hideErrorMessage();
        baseListInterface.setRecyclerViewVisible(false);
        baseListInterface.setSwipeToRefreshEnabled(true);
        baseListInterface.setSwipeToRefreshRefreshing(false);
        baseListInterface.setProgressBarVisible(true);

        ApiClient.instance.getSubscribedTopics(new Callback<SubscribedTopicsResponse>() {
            @Override
            public void onResponse(Call<SubscribedTopicsResponse> call, Response<SubscribedTopicsResponse> response) {
                baseListInterface.setProgressBarVisible(false);
                baseListInterface.setSwipeToRefreshEnabled(true);

                if (response.isSuccessful() && response.body().success) {
                    // Null and empty topic lists are treated the same way. Both show the
                    // empty-subscriptions text and return early, so the list stays hidden.
                    if (response.body().topics==null || response.body().topics.isEmpty()) {
                        baseListInterface.showErrorMessage(context.getString(R.string.empty_topic_subscribes));
                        return;
                    }
                    baseListInterface.setRecyclerViewVisible(true);
                    adapter.setItems(response.body().topics);
                } else {
                    // Error responses are passed to ErrorUtils.checkResponse with the call and
                    // this callback. Only tokenIsValid shows its message; tokenIsInvalid is left
                    // empty.
                    ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
                        @Override
                        public void tokenIsValid(String message) {
                            baseListInterface.showErrorMessage(message);
                        }
                        @Override
                        public void tokenIsInvalid() {
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<SubscribedTopicsResponse> call, Throwable t) {
                // On a network failure the progress bar is hidden and the text from
                // ErrorUtils.getMessage is shown. The list remains hidden from the start of
                // getTopics.
                baseListInterface.setProgressBarVisible(false);
                baseListInterface.setSwipeToRefreshEnabled(true);
                baseListInterface.showErrorMessage(ErrorUtils.getMessage(context, t));
            }
        });
    }
}
