/*
 * Runs a paid-service screen. onResume loads the profile first, and only a successful load chains
 * into getInfo, which starts one of three service info requests chosen by type. A successful
 * response fills two ServiceAdapter lists: a header list with the description, wallet balance and
 * price text, and a main list of topics. The topics are split into active and inactive lists, and
 * the public activeTopicsSelected flag picks which one showItems hands to the main adapter. Rows
 * from both lists report clicks back to onClick, and onDestroy cancels whatever requests are still
 * pending.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.ServiceAdapter;
import io.meldatix.dieselmobile.adapters.items.ServiceAdapterItem;
import io.meldatix.dieselmobile.interfaces.ServiceInterface;
import io.meldatix.dieselmobile.models.ServiceTopicModel;
import io.meldatix.dieselmobile.models.requests.ServiceInfoResponse;
import io.meldatix.dieselmobile.models.responses.ProfileResponse;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.Constants;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.utils.ErrorUtils;
import io.meldatix.dieselmobile.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServiceInfoPresenter implements ServiceAdapter.OnItemClickListener {
    ServiceTopicModel model;
    /**
     * Read only by showItems, so changing it has no visible effect until showItems is called
     * again; it starts false, so the inactive topics are shown first.
     */
    public boolean activeTopicsSelected;
    private Context context;
    private ServiceAdapter adapter;
    private ServiceAdapter headerAdapter;
    private ServiceInterface serviceInterface;
    /**
     * Holds only the most recent service info request; onDestroy cancels it and the profile
     * request started in onResume.
     */
    private Call<ServiceInfoResponse> request;
    private Call<ProfileResponse> profileRequest;
    /**
     * Chooses both the request in getInfo and the header rows in setAdapterItems: 1 is up, 2 is
     * highlight, 3 is pin; any other value makes getInfo start nothing.
     */
    private int type;
    /**
     * Both topic lists are kept as fields so showItems can switch between them without a new
     * request; setAdapterItems clears and refills them on each successful response.
     */
    private List<ServiceAdapterItem> inactiveTopics = new ArrayList<>();
    private List<ServiceAdapterItem> activeTopics = new ArrayList<>();

    /**
     * Both adapters take this presenter as their click listener, so onClick receives header rows
     * and topic rows alike and tells them apart by id and type.
     */
    public ServiceInfoPresenter(Context context, int type, RecyclerView recyclerView,
                                RecyclerView recyclerViewHeader, ServiceInterface serviceInterface) {
        this.context = context;
        this.type = type;
        this.serviceInterface = serviceInterface;

        adapter = new ServiceAdapter(model, this, context);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        headerAdapter = new ServiceAdapter(model, this, context);
        recyclerViewHeader.setAdapter(headerAdapter);
        recyclerViewHeader.setLayoutManager(new LinearLayoutManager(context));
    }

    /**
     * The profile has to be stored before getInfo runs, because getUpInfo reads the balance from
     * the stored profile rather than from its own response. Swipe-to-refresh is shown and disabled
     * while this request is in flight.
     */
    public void onResume() {
        serviceInterface.setSwipeToRefreshRefreshing(true);
        serviceInterface.setSwipeToRefreshEnabled(false);
        profileRequest = ApiClient.instance.getProfile(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                serviceInterface.setSwipeToRefreshRefreshing(false);
                serviceInterface.setSwipeToRefreshEnabled(true);
                // An HTTP success whose body reports success as false is handled the same way as
                // an HTTP error, through ErrorUtils.checkResponse, and getInfo is not called.
                if (response.isSuccessful()&&response.body().success) {
                    DataStorage.get().profile=response.body().profile;
                    getInfo();
                } else {
                    ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
                        @Override
                        public void tokenIsValid(String message) {
                            serviceInterface.showErrorMessage(message);
                        }

                        // An invalid token gets no handling at this level; only a message for a
                        // valid token is shown.
                        @Override
                        public void tokenIsInvalid() {

                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<ProfileResponse> call, Throwable t) {
                // A call cancelled by onDestroy returns here before touching any view.
                if (call.isCanceled()) return;
                serviceInterface.showErrorMessage(ErrorUtils.getMessage(context, t));
                serviceInterface.setSwipeToRefreshRefreshing(false);
                serviceInterface.setSwipeToRefreshEnabled(true);
            }
        });
    }

    /**
     * Public, so it can reload the service data without fetching the profile again, as long as a
     * profile was stored earlier.
     */
    public void getInfo() {
        switch (type) {
            case 1:
                getUpInfo();
                break;
            case 2:
                getHighlightInfo();
                break;
            case 3:
                getPinInfo();
                break;
        }
    }

    /**
     * Every service request first hides the list and the error, shows the progress bar and resets
     * the up-button views. After that, only the callbacks change the UI.
     */
    public void getUpInfo() {
        serviceInterface.setRecyclerViewVisible(false);
        serviceInterface.setProgressBarVisible(true);
        serviceInterface.setUpProgressVisible(false);
        serviceInterface.setUpButtonVisible(true);
        serviceInterface.setUpButtonLayoutVisible(false);
        serviceInterface.hideErrorMessage();
        // Assigning to request replaces the previous call, so only the latest service request can
        // still be cancelled by onDestroy.
        request = ApiClient.instance.getUpInfo(new Callback<ServiceInfoResponse>() {
            @Override
            public void onResponse(Call<ServiceInfoResponse> call, Response<ServiceInfoResponse> response) {
                serviceInterface.setProgressBarVisible(false);
                serviceInterface.setSwipeToRefreshRefreshing(false);
                if (response.isSuccessful()) {
                    serviceInterface.setRecyclerViewVisible(true);
                    serviceInterface.setAddOptionVisible(true);
                    // For type 1 the balance is a String taken from the stored profile, which
                    // depends on onResume having completed first.
                    setAdapterItems(DataStorage.get().profile.balance, response.body().price_info,  response.body().topics);
                } else {
                    ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
                        @Override
                        public void tokenIsValid(String message) {
                            serviceInterface.showErrorMessage(message);
                        }

                        @Override
                        public void tokenIsInvalid() {

                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<ServiceInfoResponse> call, Throwable t) {
                // Same guard as in onResume: a cancelled call leaves the views alone.
                if (call.isCanceled()) return;
                serviceInterface.setProgressBarVisible(false);
                serviceInterface.setSwipeToRefreshRefreshing(false);
                serviceInterface.setSwipeToRefreshEnabled(true);
                serviceInterface.showErrorMessage(ErrorUtils.getMessage(context, t));
            }
        });
    }

    public void getHighlightInfo() {
        serviceInterface.setRecyclerViewVisible(false);
        serviceInterface.setProgressBarVisible(true);
        serviceInterface.setUpProgressVisible(false);
        serviceInterface.setUpButtonVisible(true);
        serviceInterface.setUpButtonLayoutVisible(false);
        serviceInterface.hideErrorMessage();
        request = ApiClient.instance.getHighlightInfo(new Callback<ServiceInfoResponse>() {
            @Override
            public void onResponse(Call<ServiceInfoResponse> call, Response<ServiceInfoResponse> response) {
                serviceInterface.setProgressBarVisible(false);
                serviceInterface.setSwipeToRefreshRefreshing(false);
                if (response.isSuccessful()) {
                    serviceInterface.setRecyclerViewVisible(true);
                    serviceInterface.setAddOptionVisible(true);
                    // Highlight and pin take the balance from the response body, and concatenating
                    // it with an empty string turns the number into the String that
                    // setAdapterItems expects.
                    setAdapterItems(response.body().balance + "", response.body().price_info,  response.body().topics);
                } else {
                    ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
                        @Override
                        public void tokenIsValid(String message) {
                            serviceInterface.showErrorMessage(message);
                        }

                        @Override
                        public void tokenIsInvalid() {

                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<ServiceInfoResponse> call, Throwable t) {
                if (call.isCanceled()) return;
                serviceInterface.setProgressBarVisible(false);
                serviceInterface.setSwipeToRefreshRefreshing(false);
                serviceInterface.setSwipeToRefreshEnabled(true);
                serviceInterface.showErrorMessage(ErrorUtils.getMessage(context, t));
            }
        });
    }

    public void getPinInfo() {
        serviceInterface.setRecyclerViewVisible(false);
        serviceInterface.setProgressBarVisible(true);
        serviceInterface.setUpProgressVisible(false);
        serviceInterface.setUpButtonVisible(true);
        serviceInterface.setUpButtonLayoutVisible(false);
        serviceInterface.hideErrorMessage();
        request = ApiClient.instance.getPinInfo(new Callback<ServiceInfoResponse>() {
            @Override
            public void onResponse(Call<ServiceInfoResponse> call, Response<ServiceInfoResponse> response) {
                serviceInterface.setProgressBarVisible(false);
                serviceInterface.setSwipeToRefreshRefreshing(false);
                if (response.isSuccessful()) {
                    serviceInterface.setRecyclerViewVisible(true);
                    serviceInterface.setAddOptionVisible(true);
                    // Same handling as highlight: the balance comes from this response, not from
                    // the stored profile.
                    setAdapterItems(response.body().balance + "", response.body().price_info,  response.body().topics);
                } else {
                    ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
                        @Override
                        public void tokenIsValid(String message) {
                            serviceInterface.showErrorMessage(message);
                        }

                        @Override
                        public void tokenIsInvalid() {

                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<ServiceInfoResponse> call, Throwable t) {
                if (call.isCanceled()) return;
                serviceInterface.setProgressBarVisible(false);
                serviceInterface.setSwipeToRefreshRefreshing(false);
                serviceInterface.setSwipeToRefreshEnabled(true);
                serviceInterface.showErrorMessage(ErrorUtils.getMessage(context, t));
            }
        });
    }

    /**
     * Builds the header rows in a fixed order: the type-specific text, then the wallet row, then
     * the price text. For type 1 this gives four rows (warning, help link text, wallet, price);
     * for types 2 and 3 it gives three. After the header, it splits the topics and shows the
     * selected split.
     */
    private void setAdapterItems(String balance, String priceInfo,  List<ServiceTopicModel> serviceTopicModel) {
        List<ServiceAdapterItem> items = new ArrayList<>();
        if (type == 1) {
            items.add(new ServiceAdapterItem(ServiceAdapterItem.Attention, context.getString(R.string.up_service_warning)));
            // The row id ties this help text to the matching branch in onClick, which opens the
            // help URL for this service.
            items.add(new ServiceAdapterItem(R.id.up_service_help_prim, ServiceAdapterItem.Text, StringUtils.urlSpannable(context, context.getString(R.string.up_service_description_2), "", context.getString(R.string.up_service_description_2_help))));
        } else if (type == 2) {
            items.add(new ServiceAdapterItem(R.id.highlight_service_help_prim, ServiceAdapterItem.Text, StringUtils.urlSpannable(context, context.getString(R.string.service_highlight_description), "", context.getString(R.string.service_highlight_description_help))));
        } else if (type == 3) {
            items.add(new ServiceAdapterItem(R.id.pin_service_help_prim, ServiceAdapterItem.Text, StringUtils.urlSpannable(context, context.getString(R.string.service_pin_description), "", context.getString(R.string.service_pin_description_help))));
        }
        // Every type gets this wallet row, and its id up_service_count is what onClick matches to
        // open the buy screen. The balance string is placed into the balance_value format.
        items.add(new ServiceAdapterItem(R.id.up_service_count, R.drawable.ic_wallet, context.getString(R.string.wallet), String.format(context.getString(R.string.balance_value), balance)));
        items.add(new ServiceAdapterItem(ServiceAdapterItem.Text, priceInfo));
        // The header adapter is passed R.string.loading together with its items, while the topic
        // lists are passed R.string.topics_empty.
        headerAdapter.setItems(items, R.string.loading);

        // Clearing before refilling keeps a reload from duplicating topics. A null topic list
        // leaves both lists empty.
        activeTopics.clear();
        inactiveTopics.clear();
        if (serviceTopicModel!=null) {
            // The loop variable hides the field named model; the field itself is not changed here.
            for(ServiceTopicModel model:serviceTopicModel) {
                // Each topic goes into exactly one list, based on its active flag.
                if (model.active) {
                    activeTopics.add(new ServiceAdapterItem(model));
                } else {
                    inactiveTopics.add(new ServiceAdapterItem(model));
                }
            }
        }
        // Refreshes the main adapter right away, using whichever split activeTopicsSelected
        // currently selects.
        showItems();
    }

    /**
     * Ids are checked before the type, so header rows with known ids never reach the topic branch.
     * Rows that match no id and are not topics, such as the warning or price text, do nothing when
     * clicked.
     */
    @Override
    public void onClick(ServiceAdapterItem item) {
        // The wallet row opens the buy screen for every service type, since every type's header
        // includes this row.
        if (item.id == R.id.up_service_count) {
            serviceInterface.showBuyUps();
        } else if (item.id == R.id.highlight_service_help_prim) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.helpHighlightUrl)));
        } else if (item.id == R.id.up_service_help_prim) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.helpUpUrl)));
        } else if (item.id == R.id.pin_service_help_prim) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.helpPinUrl)));
        } else if (item.type == ServiceAdapterItem.Topic) {
            serviceInterface.showServiceTopic(item.topic);
        }
    }

    /**
     * Hands the adapter the field list itself, so a later call to setAdapterItems clears and
     * refills the same list objects.
     */
    public void showItems() {
        if (activeTopicsSelected) {
            adapter.setItems(activeTopics, R.string.topics_empty);
        } else {
            adapter.setItems(inactiveTopics, R.string.topics_empty);
        }
    }

    /**
     * Cancelling here keeps the callbacks of the profile request and the last service request from
     * touching views after the screen is gone.
     */
    public void onDestroy() {
        // Both checks are needed because onDestroy can run before onResume or getInfo has assigned
        // either call.
        if (profileRequest!=null) {
            profileRequest.cancel();
        }
        if (request!=null) {
            request.cancel();
        }
    }
}
