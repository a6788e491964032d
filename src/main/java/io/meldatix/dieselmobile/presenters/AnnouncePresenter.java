/*
 * Loads one announcement by its id through ApiClient and pushes its fields into the
 * AnnounceInterface view. getAnnounce clears any earlier error and shows progress before the
 * asynchronous call. Each callback outcome hides progress first, then either fills in title,
 * author, avatar, date and parsed content, or shows an error message. The id and view are fixed at
 * construction, so each presenter serves a single announcement.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;

import io.meldatix.dieselmobile.interfaces.AnnounceInterface;
import io.meldatix.dieselmobile.models.PostModel;
import io.meldatix.dieselmobile.models.responses.AnnounceResponse;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.ErrorUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AnnouncePresenter {

    private AnnounceInterface announceInterface;
    private int announceId;
    private Context context;

    public AnnouncePresenter(Context context, int announceId, AnnounceInterface announceInterface) {
        this.context = context;
        this.announceId = announceId;
        this.announceInterface = announceInterface;
    }

    public void getAnnounce() {
        announceInterface.hideErrorMessage();
        announceInterface.setProgressVisible(true);
        ApiClient.instance.getAnnounce(announceId, new Callback<AnnounceResponse>() {
            @Override
            public void onResponse(Call<AnnounceResponse> call, Response<AnnounceResponse> response) {
                announceInterface.setProgressVisible(false);

                // isSuccessful covers the HTTP status only; the body's own success flag separates
                // an application-level failure, whose server message is shown unchanged.
                if (response.isSuccessful()) {
                    if (response.body().success) {
                        announceInterface.setTitle(response.body().title);
                        announceInterface.setAuthorName(response.body().author_name);
                        announceInterface.setAuthorAvatar(response.body().author_avatar);
                        announceInterface.setPostDate(response.body().start_date);

                        // Starts as an empty list so showAnnounce receives an empty list rather
                        // than null when the announcement has no content.
                        List items = new ArrayList<>();
                        if (response.body().announce_content != null)
                            items = PostModel.parsePostContent(response.body().announce_content);
                        announceInterface.showAnnounce(items);
                    } else announceInterface.showErrorMessage(response.body().message);
                } else {
                    // Non-2xx responses get their message from ErrorUtils, which builds it from
                    // the response using the context.
                    announceInterface.showErrorMessage(ErrorUtils.getMessage(context, response));
                }
            }

            @Override
            public void onFailure(Call<AnnounceResponse> call, Throwable t) {
                announceInterface.setProgressVisible(false);
                // Transport failures, such as no connection or a parse error, are reported through
                // the same view method as a message derived from the Throwable.
                announceInterface.showErrorMessage(ErrorUtils.getMessage(context, t));
            }
        });
    }
}
