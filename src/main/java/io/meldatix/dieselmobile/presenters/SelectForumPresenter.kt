package io.meldatix.dieselmobile.presenters

import android.content.Context

import io.meldatix.dieselmobile.adapters.SelectForumActivityAdapter
import io.meldatix.dieselmobile.interfaces.SelectForumInterface
import io.meldatix.dieselmobile.models.requests.GetForumRequest
import io.meldatix.dieselmobile.models.responses.ForumsResponse
import io.meldatix.dieselmobile.utils.ApiClient
import io.meldatix.dieselmobile.utils.DataStorage
import io.meldatix.dieselmobile.utils.ErrorUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SelectForumPresenter(private val forumId: Int, private val context: Context, var adapter: SelectForumActivityAdapter,
                           private val viewInterface: SelectForumInterface) {
    private var forumCall: Call<ForumsResponse>? = null

    fun loadPage() {
        viewInterface.setProgressBarVisible(true)

        // Requests one page of itemsOnPageCount items; every other argument is 0.
        val request = GetForumRequest(0, DataStorage.shared.itemsOnPageCount,
            0, 0, 0, 0)

        forumCall = ApiClient.instance.getForum(forumId, request, object : Callback<ForumsResponse> {
            override fun onResponse(call: Call<ForumsResponse>, response: Response<ForumsResponse>) {
                viewInterface.setProgressBarVisible(false)

                // A failed HTTP status or a body without success only hides the progress bar; the
                // view receives no message.
                if (response.isSuccessful &&
                    response.body()?.success == true) {
                    // An empty forum list leaves the adapter unchanged and shows the progress bar
                    // again.
                    if (response.body()?.forums?.isNotEmpty() == true) {
                        adapter.setForums(response.body()?.forums ?: throw NullPointerException())
                        adapter.notifyDataSetChanged()
                    } else
                        viewInterface.setProgressBarVisible(true)
                }
            }

            override fun onFailure(call: Call<ForumsResponse>, t: Throwable) {
                viewInterface.setProgressBarVisible(false)
                // Only transport failures reach the view as a refresh message.
                viewInterface.canRefresh(ErrorUtils.getMessage(context, t))
            }
        })
    }

    fun onDestroy() {
        // The cancel is skipped once isExecuted is true, so a call already executed is left alone
        // and its callbacks can still reach the view.
        if (forumCall != null && !forumCall!!.isExecuted)
            forumCall?.cancel()
    }
}
