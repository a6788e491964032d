/*
 * Fetches the forum's section list, stores it in DataStorage.shared.sections, adds advertising
 * entries around it, and passes it to SectionsInterface for display. getSections switches the view
 * into a loading state, and every callback path switches it back. When the network call fails, the
 * error text ends with a clickable refresh link that calls getSections again.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.interfaces.SectionsInterface;
import io.meldatix.dieselmobile.interfaces.SimpleCallback;
import io.meldatix.dieselmobile.models.SectionModel;
import io.meldatix.dieselmobile.models.responses.SectionsResponse;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.utils.ErrorUtils;
import io.meldatix.dieselmobile.utils.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SectionsPresenter {

    private SectionsInterface viewInterface;
    private Context context;

    public SectionsPresenter(Context context, SectionsInterface viewInterface) {
        this.context = context;
        this.viewInterface = viewInterface;
    }

    /**
     * Swipe is disabled while loading. On a response it is re-enabled before the success check,
     * and it is also re-enabled on failure, so no finished call leaves it off.
     */
    public void getSections() {
        viewInterface.setSwipeToRefreshEnabled(false);
        viewInterface.hideErrorMessage();
        viewInterface.setProgressBarVisible(true);
        ApiClient.instance.getSections(new Callback<SectionsResponse>() {
            @Override
            public void onResponse(Call<SectionsResponse> call, Response<SectionsResponse> response) {
                viewInterface.setSwipeToRefreshRefreshing(false);
                viewInterface.setSwipeToRefreshEnabled(true);
                viewInterface.setProgressBarVisible(false);

                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    // The shared list is the response's own list, and the advertising entries
                    // below are inserted into it directly.
                    DataStorage.shared.sections = response.body().sections;

                    // Advertising rows are added only when the list has at least one section; a
                    // null or empty list is shown as it is.
                    if (DataStorage.shared.sections != null && !DataStorage.shared.sections.isEmpty()) {
                        String adBanner = response.body().advertising;
                        if (adBanner != null) {
                            if (!adBanner.isEmpty()) {
                            }
                        }
                        // The top advertising row is always inserted at index 0, even when the
                        // banner text is null or empty. With 5 sections and a non-empty bottomAd,
                        // the list grows to 7, with ads at positions 0 and 6.
                        DataStorage.shared.sections.add(0, new SectionModel(SectionModel.Advertising, adBanner));
                        adBanner = response.body().bottomAd;
                        // The bottom row is appended only when bottomAd has text.
                        if (adBanner != null && !adBanner.isEmpty()) {
                            DataStorage.shared.sections.add(new SectionModel(SectionModel.Advertising, adBanner));
                        }
                    }
                    viewInterface.showSections(DataStorage.shared.sections);
                } else {
                    // ErrorUtils interprets the failed response; only tokenIsValid shows the
                    // message, and swipe is enabled again there as well.
                    ErrorUtils.checkResponse(context, false, this, call, response, new ErrorUtils.CheckResponseCallback() {
                        @Override
                        public void tokenIsValid(String message) {
                            viewInterface.setSwipeToRefreshEnabled(true);
                            viewInterface.showErrorMessage(message);
                        }

                        @Override
                        public void tokenIsInvalid() {
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<SectionsResponse> call, Throwable t) {
                t.printStackTrace();
                viewInterface.setSwipeToRefreshRefreshing(false);
                viewInterface.setSwipeToRefreshEnabled(true);
                viewInterface.setProgressBarVisible(false);

                String message = ErrorUtils.getMessage(context, t);
                // The message, a blank line and the refresh label are joined together, and only
                // the label part is made clickable. Tapping it calls getSections, which puts the
                // view back into the loading state.
                viewInterface.showErrorMessage(StringUtils.clickSpannable(context, message + "\n\n" + context.getString(R.string.refresh), context.getString(R.string.refresh), new SimpleCallback() {
                    @Override
                    public void onCall() {
                        getSections();
                    }
                }));
            }
        });
    }

}
