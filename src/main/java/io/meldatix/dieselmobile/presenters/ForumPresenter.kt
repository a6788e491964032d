/*
 * A presenter loads one forum's topics page by page and hands them to the BasePaginationPresenter
 * it extends, while also managing the forum's subscription and favorite state. onLoadPage builds a
 * GetForumRequest from the page numbers and the filter fields that clickMenu sets, then sends it
 * through ApiClient. The callback splits the response into header items and topic items, then
 * passes them to onPageLoaded, or to onPageError on failure. Subscription state goes through three
 * API calls, and favorites live in Realm as RealmForumModel rows keyed by forumId. onDestroy
 * cancels whichever calls are still stored.
 */
package io.meldatix.dieselmobile.presenters

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout
import io.meldatix.dieselmobile.R
import io.meldatix.dieselmobile.adapters.BasePaginationAdapter
import io.meldatix.dieselmobile.adapters.items.BasePaginationItem
import io.meldatix.dieselmobile.adapters.items.ForumAdapterItem
import io.meldatix.dieselmobile.interfaces.ForumInterface
import io.meldatix.dieselmobile.models.RealmForumModel
import io.meldatix.dieselmobile.models.requests.GetForumRequest
import io.meldatix.dieselmobile.models.responses.BaseErrorResponse
import io.meldatix.dieselmobile.models.responses.ForumsResponse
import io.meldatix.dieselmobile.models.responses.SubscriptionResponse
import io.meldatix.dieselmobile.utils.Analytics
import io.meldatix.dieselmobile.utils.ApiClient
import io.meldatix.dieselmobile.utils.DataStorage
import io.meldatix.dieselmobile.utils.ErrorUtils
import io.meldatix.dieselmobile.views.ForumFragment
import io.realm.Realm
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * forumId, context and viewInterface are kept for requests and callbacks; the list widgets,
 * adapter and refresh layout go to the base presenter, which owns paging.
 */
class ForumPresenter(
        private val forumId: Int,
        private val context: Context,
        recyclerView: RecyclerView,
        layoutManager: LinearLayoutManager,
        adapter: BasePaginationAdapter<ForumAdapterItem>,
        private val viewInterface: ForumInterface,
        refreshLayout: SwipyRefreshLayout
) : BasePaginationPresenter<ForumAdapterItem>(
        recyclerView, layoutManager, adapter, viewInterface,
        refreshLayout
), ForumInterface.PresentView{



    /**
     * Each call is stored so onDestroy can cancel it; a later call of the same method overwrites
     * the field, so only the most recent call of each kind is cancelled.
     */
    private var forumCall: Call<ForumsResponse>? = null
        private var subscriptionCall: Call<SubscriptionResponse>? = null
        private var subscribeCall: Call<BaseErrorResponse>? = null
        private var unsubscribeCall: Call<BaseErrorResponse>? = null
        /**
         * The four filter values start at 0, are changed only by clickMenu, and are sent with
         * every page request.
         */
        private var topicType: Int = 0
        private var sortBy: Int = 0
        private var sortingDirection: Int = 0
        private var timeInterval: Int = 0
        var adapter: BasePaginationAdapter<ForumAdapterItem> = adapter

    init {
        setEndListMessage(context.getString(R.string.no_other_topics))
    }

    override fun onLoadPage(page: Int, fromPosition: Int, append: Int) {
        super.onLoadPage(page, fromPosition, append)
        Log.d("SSSSSSSSSSSSSSSSS", "SSSPOST")
        // Only append 0 hides swipe-to-refresh, shows the progress bar and clears any error;
        // onResponse re-enables swipe and hides the progress bar for every response.
        if (append == 0) {
            viewInterface.setSwipeToRefreshEnabled(false)
            viewInterface.setProgressBarVisible(true)
            viewInterface.hideErrorMessage()
        }

        // Offset and count come from the page size; with itemsOnPageCount 20, page 3 and
        // fromPosition 5, the request asks for 15 items starting at 45.
        val forumRequest = GetForumRequest(
                (page - 1) * (DataStorage.shared.itemsOnPageCount) + fromPosition,
                DataStorage.shared.itemsOnPageCount - fromPosition,
                topicType,
                sortBy,
                timeInterval,
                sortingDirection)

        forumCall = ApiClient.instance.getForum(forumId, forumRequest, object : Callback<ForumsResponse> {
            override fun onResponse(call: Call<ForumsResponse>, response: Response<ForumsResponse>) {
                viewInterface.setSwipeToRefreshRefreshing(false)
                viewInterface.setProgressBarVisible(false)
                viewInterface.setSwipeToRefreshEnabled(true)
                // A page counts as loaded only when the HTTP status is successful and the body's
                // success flag is true; every other response falls through to
                // ErrorUtils.checkResponse below.
                if (response.isSuccessful()) {
                    if (response.body() != null && response.body()!!.success) {

                        // A missing flag hides the new-topic action, and a missing name gives an
                        // empty title.
                        viewInterface.setStartNewThemeVisible(response.body()?.can_start_new_theme
                                ?: false)
                        viewInterface.setTitle(response.body()?.forum_name ?: "")

                        // Header rows are built in this order: sub-forums, important topics,
                        // announcements, then the bottom ad; each non-empty list becomes one
                        // adapter item.
                        val headerItems: ArrayList<ForumAdapterItem> = ArrayList()
                        var forumsSize = 0
                        if (response.body()?.forums != null && !response.body()!!.forums.isEmpty()) {
                            headerItems.add(ForumAdapterItem(response.body()!!.forums))
                            forumsSize = response.body()!!.forums.size
                        }
                        if (response.body()?.important != null && !response.body()!!.important.isEmpty()) {
                            headerItems.add(ForumAdapterItem(response.body()!!.important))
                        }
                        if (response.body()?.announces != null && !response.body()!!.announces.isEmpty()) {
                            headerItems.add(ForumAdapterItem(response.body()!!.announces))
                        }

                        // The bottom ad is added only when the sub-forum list has more than 7
                        // entries; forumsSize stays 0 when that list is absent.
                        if (response.body()?.bottomAd != null && !response.body()!!.bottomAd.isNullOrBlank() &&
                                forumsSize > 7) {
                            headerItems.add(ForumAdapterItem(response.body()!!.bottomAd))
                        }

                        if (response.body()?.advertising != null && !response.body()!!.advertising.isNullOrBlank()) {
                            // The advertising item is inserted at index 0, so it comes before
                            // every other header row.
                            headerItems.add(0, ForumAdapterItem(response.body()!!.advertising))
                        }

                        val items = ArrayList<ForumAdapterItem>()

                        // A null topic list adds nothing and reports no error; an empty one
                        // reports ListEndError and leaves items empty.
                        if (response.body()?.topics != null) {
                            if (response.body()?.topics != null && !response.body()!!.topics.isEmpty()) {
                                viewInterface.setRefreshVisible(true)
                                items.addAll(response.body()!!.topics.map { it -> ForumAdapterItem(it) })

                                // The topic ad needs page > 1, at least 8 topics and a page not
                                // divisible by 3: page 4 (4 % 3 = 1) puts it first, page 5 (5 % 3
                                // = 2) puts it at index 5, and pages 3 and 6 get none. The size
                                // check keeps index 5 within range.
                                if (response.body()?.topicAd != null && !response.body()!!.topicAd.isNullOrBlank() && page > 1 && page % 3 != 0 && items.size > 7) {
                                    if (page % 3 == 1) {
                                        items.add(0, ForumAdapterItem(response.body()!!.topicAd))
                                    } else if(page%3 == 2) {
                                        items.add(5, ForumAdapterItem(response.body()!!.topicAd))
                                    }
                                }
                            } else {
                                onPageError(page, append, ListEndError)
                            }
                        }

                        // Headers are shown only with page 1 and are loaded as page 0. For append
                        // 0 or 2 they go in before the topics, which are then loaded with append
                        // 2. For append 1 the topics go in first, and for append 3 the headers are
                        // dropped.
                        if (page == 1 && !headerItems.isEmpty()) {
                            if (append == 0 || append == 2) {
                                onPageLoaded(0, 0, headerItems)
                                if (items.isEmpty()) {
                                    setEndListMessage("")
                                }
                                onPageLoaded(page, 2, items)
                            } else if (append == 1) {
                                onPageLoaded(page, append, items)
                                onPageLoaded(0, append, headerItems)
                            } else if (append == 3) {
                                onPageLoaded(page, append, items)
                            }
                        } else {
                            onPageLoaded(page, append, items)
                        }
                        // Returning here skips the error handling meant for failed or unsuccessful
                        // responses.
                        return
                    }
                }
                // ErrorUtils receives this callback and the call; the only path that reports an
                // error here is tokenIsValid, and tokenIsInvalid does nothing in this class.
                ErrorUtils.checkResponse(context, false, this, call, response,
                        object : ErrorUtils.CheckResponseCallback {
                            override fun tokenIsValid(message: String) {
                                onPageError(page, append, message)
                            }

                            override fun tokenIsInvalid() {

                            }
                        })
            }

            override fun onFailure(call: Call<ForumsResponse>, t: Throwable) {
                // A call cancelled by onDestroy no longer has a view to report to.
                if (call.isCanceled) return
                // The throwable is turned into a user-readable message through ErrorUtils before
                // the page is marked as failed.
                onPageError(page, append, ErrorUtils.getMessage(context, t))
            }
        })

    }


    /**
     * On a confirmed response, exactly one of the subscribe and unsubscribe options is made
     * visible; on any failure the error is only logged and the options stay as they were.
     */
    fun checkSubscription() {
        subscriptionCall = ApiClient.instance.checkSubscriptionToForum(forumId, object : Callback<SubscriptionResponse> {
            override fun onResponse(call: Call<SubscriptionResponse>, response: Response<SubscriptionResponse>) {
                if (response.isSuccessful) {
                    if (response.body() != null && response.body()!!.success) {
                        if (response.body()!!.subscribed) {
                            viewInterface.setSubscribeOptionVisible(false)
                            viewInterface.setUnsubscribeOptionVisible(true)
                        } else {
                            viewInterface.setSubscribeOptionVisible(true)
                            viewInterface.setUnsubscribeOptionVisible(false)
                        }
                        return
                    }
                }
                Log.d("ForumPresenter", "checkSubscription error: ${ErrorUtils.getMessage(context, response)}")
            }

            override fun onFailure(call: Call<SubscriptionResponse>, t: Throwable) {
                Log.d("ForumPresenter", "checkSubscription error: ${ErrorUtils.getMessage(context, t)}")
            }
        })
    }

    /**
     * A toast is shown after every completed response, successful or not, with text from
     * ErrorUtils; the menu options switch only when the body reports success.
     */
    fun subscribe() {
        Analytics.userAction(context, "Subscribe Forum")
        subscribeCall = ApiClient.instance.subscribeToForum(forumId, object : Callback<BaseErrorResponse> {
            override fun onResponse(call: Call<BaseErrorResponse>, response: Response<BaseErrorResponse>) {
                if (response.isSuccessful) {
                    if (response.body() != null && response.body()!!.success) {
                        viewInterface.setSubscribeOptionVisible(false)
                        viewInterface.setUnsubscribeOptionVisible(true)
                    }
                }
                viewInterface.showToast(ErrorUtils.getMessage(context, response))
            }

            override fun onFailure(call: Call<BaseErrorResponse>, t: Throwable) {
                if (call.isCanceled) return
                viewInterface.showToast(ErrorUtils.getMessage(context, t))
            }
        })
    }

    /**
     * This mirrors subscribe with the opposite visibility; a cancelled call shows no toast.
     */
    fun unsubscribe() {
        Analytics.userAction(context, "Unsubscribe Forum")
        unsubscribeCall = ApiClient.instance.unsubscribeFromForum(forumId, object : Callback<BaseErrorResponse> {
            override fun onResponse(call: Call<BaseErrorResponse>, response: Response<BaseErrorResponse>) {
                if (response.isSuccessful) {
                    if (response.body() != null && response.body()!!.success) {
                        viewInterface.setSubscribeOptionVisible(true)
                        viewInterface.setUnsubscribeOptionVisible(false)
                    }
                }
                viewInterface.showToast(ErrorUtils.getMessage(context, response))
            }

            override fun onFailure(call: Call<BaseErrorResponse>, t: Throwable) {
                if (call.isCanceled) return
                viewInterface.showToast(ErrorUtils.getMessage(context, t))
            }
        })
    }

    /**
     * copyToRealmOrUpdate overwrites the row with the same primary key, so adding the same forum
     * again updates its title instead of adding a second row.
     */
    fun addToFavorites(title: String) {
        Realm.getDefaultInstance().executeTransaction({ realm ->
            realm.copyToRealmOrUpdate(RealmForumModel(forumId, title))
        })
        // executeTransaction runs synchronously, so the menu is switched only after the row is
        // written.
        viewInterface.setAddToFavoritesVisible(false)
        viewInterface.setDeleteFromFavoritesVisible(true)
    }

    fun removeFromFavorites() {
        // The !! requires a stored row with this forumId; with no such row the lookup returns null
        // and the call throws inside the transaction.
        Realm.getDefaultInstance().executeTransaction({ realm ->
            realm.where(RealmForumModel::class.java).equalTo("id", forumId)
                    .findFirst()!!.deleteFromRealm()
        })
        viewInterface.setAddToFavoritesVisible(true)
        viewInterface.setDeleteFromFavoritesVisible(false)
    }

    /**
     * Favorite status is read from Realm at call time, and the two menu options are always set to
     * opposite states.
     */
    fun checkIsFavorite() {
        val isFavorite = Realm.getDefaultInstance().where(RealmForumModel::class.java)
                .equalTo("id", forumId)
                .findFirst() != null
        viewInterface.setDeleteFromFavoritesVisible(isFavorite)
        viewInterface.setAddToFavoritesVisible(!isFavorite)
    }

    /**
     * This turns an adapter position into an index within its page by first removing the non-topic
     * rows ahead of it.
     */
    override fun getLastItemPositionOnPage(position: Int, checkNextPageItems: Boolean): Int {
        var position = position
        if (adapter.isPreviousPageError() || adapter.isPreviousPageLoading()) {
            position--
        }
        for (item in adapter.items) {
            // It subtracts one for each header row (page 0) and each advert anywhere in the
            // adapter, not only those before the position.
            if (item.type == BasePaginationItem.Item && (item.page == 0 || item.value.type == ForumAdapterItem.Advert)) {
                position--
            }
        }
        if (checkNextPageItems) {
            if (adapter.isNextPageError() || adapter.isNextPageLoading()) {
                position--
            }
        }
        Log.d("ForumPresenter", "to_last_read_message getLastItemPositionOnPage: ${position} ${checkNextPageItems}")
        // Each page is treated as itemsOnPageCount + 1 rows; with itemsOnPageCount 20 and an
        // adjusted position of 24, the result is 24 % 21 - 1 = 2.
        return position % (DataStorage.shared.itemsOnPageCount + 1) - 1
    }

    /**
     * Each filter change updates one field and reloads from the first page, so the new value is
     * sent with the next request.
     */
    override fun clickMenu(id: Int, type: ForumFragment.TypeFilterMenu) {
        when (type) {
            ForumFragment.TypeFilterMenu.TOPIC_TYPE -> topicType = id
            ForumFragment.TypeFilterMenu.SORT_BY -> sortBy = id
            ForumFragment.TypeFilterMenu.TIME_INTERVAL -> timeInterval = id
            ForumFragment.TypeFilterMenu.SORTING_DIRECTION -> sortingDirection = id
        }
        loadFirstPage()
    }


    // =====================================================================
// Lifecycle
// =====================================================================
    fun onDestroy() {
        // Enqueued calls count as executed at once, so each call is cancelled whatever its state;
        // calls that were never started (null) are skipped by the safe call.
        forumCall?.cancel()
        subscriptionCall?.cancel()
        subscribeCall?.cancel()
        unsubscribeCall?.cancel()
    }


}
