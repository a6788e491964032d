package io.meldatix.dieselmobile.presenters

import android.content.Context

import io.meldatix.dieselmobile.R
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

                // A failed HTTP status or a body without success reaches the view as a refresh
                // message, like a transport failure.
                if (response.isSuccessful &&
                    response.body()?.success == true) {
                    // An empty forum list leaves the adapter unchanged and says there is nothing
                    // to pick.
                    if (response.body()?.forums?.isNotEmpty() == true) {
                        adapter.setForums(response.body()?.forums ?: throw NullPointerException())
                        adapter.notifyDataSetChanged()
                    } else
                        viewInterface.showErrorMessage(context.getString(R.string.couldnt_find_anysing))
                } else
                    viewInterface.canRefresh(ErrorUtils.getMessage(context, response))
            }

            override fun onFailure(call: Call<ForumsResponse>, t: Throwable) {
                // A call cancelled by onDestroy no longer has a view to report to.
                if (call.isCanceled) return
                viewInterface.setProgressBarVisible(false)
                // Transport failures reach the view as a refresh message too.
                viewInterface.canRefresh(ErrorUtils.getMessage(context, t))
            }
        })
    }

    fun onDestroy() {
        // Enqueued calls count as executed at once, so the call is cancelled whatever its state.
        forumCall?.cancel()
    }
}
