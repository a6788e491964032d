/*
 * Loads the user's list of services from the API and shows it in a RecyclerView whose adapter and
 * layout manager the constructor attaches once. getServices puts the view into a loading state.
 * The Retrofit callback then ends that state, sets icons by service id, puts an advertising row
 * first when one is stored, and passes the list to the adapter. Otherwise it sends the error to
 * the view.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.ServicesAdapter;
import io.meldatix.dieselmobile.interfaces.ServicesInterface;
import io.meldatix.dieselmobile.models.ServiceModel;
import io.meldatix.dieselmobile.models.responses.ServiceListResponse;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.utils.ErrorUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServicesPresenter {
    private Context context;
    private RecyclerView recyclerView;
    private ServicesAdapter adapter;
    private ServicesInterface servicesInterface;

    public ServicesPresenter(Context context, RecyclerView recyclerView, LinearLayoutManager layoutManager,
                             ServicesAdapter adapter, ServicesInterface servicesInterface) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.adapter = adapter;
        this.servicesInterface = servicesInterface;

        // With the adapter and layout manager attached here, getServices only has to supply data
        // to the adapter.
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setLayoutManager(layoutManager);
    }

    public void getServices() {
        servicesInterface.setRecyclerViewVisible(false);
        servicesInterface.setProgressBarVisible(true);
        servicesInterface.hideErrorMessage();



        // Retrofit delivers onResponse or onFailure later; each of them ends the loading state.
        ApiClient.instance.getServices(new Callback<ServiceListResponse>() {
            @Override
            public void onResponse(Call<ServiceListResponse> call, Response<ServiceListResponse> response) {
                servicesInterface.setProgressBarVisible(false);
                servicesInterface.setSwipeToRefreshRefreshing(false);
                servicesInterface.setRecyclerViewVisible(true);

                // Each check guards the next one. A failed status, an empty body or a missing list
                // all go to ErrorUtils instead of the loop below.
                if(response.isSuccessful() && response.body() != null && response.body().services!=null) {

                    // Icons are set on the models before display. Ids 1, 2 and 3 map to three
                    // drawables, and any other id keeps whatever resourceIcon it already has.
                    for (ServiceModel serviceModel : response.body().services) {
                        if (serviceModel.id==1) {
                            serviceModel.resourceIcon = R.drawable.ic_up_service;
                        } else if (serviceModel.id==2) {
                            serviceModel.resourceIcon = R.drawable.ic_crown;
                        } else if (serviceModel.id==3) {
                            serviceModel.resourceIcon = R.drawable.ic_pin;
                        }
                    }

                    List<ServiceModel> services = response.body().services;
                    Log.d("ServicesPresenter", "onResponse: easterAd " + DataStorage.get().easterAd);
                    // The advert row is added only when there is at least one real service and the
                    // stored easterAd text is neither null nor empty. For example, three services
                    // plus an advert give four rows, with the advert at index 0.
                    if (!services.isEmpty() && DataStorage.get().easterAd!=null &&
                            !DataStorage.get().easterAd.isEmpty()) {
                        services.add(0, new ServiceModel(ServiceModel.Advertising, DataStorage.get().easterAd));
                    }
                    adapter.showServices(services);
                } else {
                    // ErrorUtils.checkResponse receives the call, the response and this callback.
                    // Only tokenIsValid changes the view here: it re-enables swipe-to-refresh and
                    // shows the message. tokenIsInvalid leaves the view unchanged.
                    ErrorUtils.checkResponse(context, false, this, call, response, new ErrorUtils.CheckResponseCallback() {
                        @Override
                        public void tokenIsValid(String message) {
                            servicesInterface.setSwipeToRefreshEnabled(true);
                            servicesInterface.showErrorMessage(message);
                        }
                        @Override
                        public void tokenIsInvalid() {
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<ServiceListResponse> call, Throwable t) {
                servicesInterface.setProgressBarVisible(false);
                servicesInterface.setSwipeToRefreshRefreshing(false);
                servicesInterface.setRecyclerViewVisible(true);
                // Network failures re-enable swipe-to-refresh so a retry is possible, and show the
                // text that ErrorUtils derives from the throwable.
                servicesInterface.setSwipeToRefreshEnabled(true);
                servicesInterface.showErrorMessage(ErrorUtils.getMessage(context, t));
            }
        });
    }

    public void onDestroy() {

    }
}
