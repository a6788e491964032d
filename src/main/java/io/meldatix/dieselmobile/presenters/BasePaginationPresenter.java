/*
 * Drives a paged list in a RecyclerView: callers ask for a page through loadPage, which clamps the
 * page number and passes it to the empty onLoadPage hook, and the fetching code reports back
 * through onPageLoaded or onPageError. An append code travels with every request and decides where
 * the results land: 0 rebuilds the list from that page, 1 prepends a previous page, and 2, 3 and 4
 * append after the last page. A fresh load (0) creates the PageScrollListener whose firstPage and
 * lastPage later drive scrolling, pull-to-refresh and error handling, so prepends and appends rely
 * on an earlier successful fresh load. Page numbers are 1-based, and all position math uses
 * DataStorage.shared.itemsOnPageCount.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.BasePaginationAdapter;
import io.meldatix.dieselmobile.adapters.items.BasePaginationItem;
import io.meldatix.dieselmobile.interfaces.BasePaginationInterface;
import io.meldatix.dieselmobile.interfaces.SimpleCallback;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.utils.PageScrollListener;
import io.meldatix.dieselmobile.utils.StringUtils;
import io.meldatix.dieselmobile.views.NumberPickerDialog;

import java.util.List;

public class BasePaginationPresenter<T> {
    /**
     * Error texts that mark the end of the data rather than a failure. onPageError matches them to
     * downgrade an error to non-critical, and EmptyPageError is also raised here when a page comes
     * back short or is rejected.
     */
    static String EmptyPageError = "no other items in page";
    static String ListEmptyError = "Список закончился";
    static String ListEndError = "Конец списка";
    static String ReachedEndError = "Вы дошли до конца списка";
    /**
     * Position on the page to scroll to once the next load finishes; -1 means no target. showItem
     * sets it, and onPageLoaded uses it once and resets it.
     */
    private int positionOnPage = -1;
    /**
     * Largest total item count seen so far. onPageLoaded only ever raises it, and getLastPage
     * derives the page count from it.
     */
    private int itemsCount = 0;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private BasePaginationAdapter<T> adapter;
    private PageScrollListener scrollListener;
    private BasePaginationInterface viewInterface;
    /**
     * When set, it replaces the text of every non-critical end-of-list error shown by the adapter.
     */
    private String endListMessage;
    private SwipyRefreshLayout refreshLayout;

    public BasePaginationPresenter(final RecyclerView recyclerView, final LinearLayoutManager layoutManager, BasePaginationAdapter<T> adapter, BasePaginationInterface viewInterface) {
        this.recyclerView = recyclerView;
        this.layoutManager = layoutManager;
        this.adapter = adapter;
        // Tapping a page row opens the page picker on that row's page.
        this.adapter.setCallBack(new BasePaginationAdapter.CallBack() {
            @Override
            public void onItemClick(BasePaginationItem item) {
                if (item.type == BasePaginationItem.Page) {
                    showPagePicker(item.page);
                }
            }
        });
        this.viewInterface = viewInterface;
        this.recyclerView.setAdapter(adapter);
    }

    /**
     * Like the other constructor, but it also wires the swipe layout for pulls at both ends. It
     * does not attach the adapter itself; prepareRecyclerView does that on the first fresh load.
     */
    public BasePaginationPresenter(final RecyclerView recyclerView, final LinearLayoutManager layoutManager, BasePaginationAdapter<T> adapter, BasePaginationInterface viewInterface, SwipyRefreshLayout refreshLayout) {
        this.recyclerView = recyclerView;
        this.refreshLayout = refreshLayout;
        this.layoutManager = layoutManager;
        this.adapter = adapter;
        this.adapter.setCallBack(new BasePaginationAdapter.CallBack() {
            @Override
            public void onItemClick(BasePaginationItem item) {
                if (item.type == BasePaginationItem.Page) {
                    showPagePicker(item.page);
                }
            }
        });
        this.viewInterface = viewInterface;
        initOverScroll();

    }

    /**
     * Does nothing without a refresh layout. A pull at the top reloads page 1 when the adapter
     * reports it is on the first page, and otherwise prepends the previous page. A pull at the
     * bottom calls loadNextPage with fromScroll false, so it retries even after an end-of-list
     * error.
     */
    private void initOverScroll() {
        if (refreshLayout != null) {
            refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
            refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh(SwipyRefreshLayoutDirection direction) {
                    Log.d(BasePaginationPresenter.class.getSimpleName(), "Refresh triggered at "
                            + (direction == SwipyRefreshLayoutDirection.TOP ? "top" : "bottom prev " + adapter.isPreviousPageError() + " next " + adapter.isNextPageError())
                    );
                    if (direction == SwipyRefreshLayoutDirection.TOP) {
                        if (adapter.isFirstPage()) {
                            loadFirstPage();
                        } else {
                            loadPreviousPage(false);
                        }
                    } else {
                        loadNextPage(false);
                    }
                }
            });
        }
    }

    /**
     * Moves the existing adapter and scroll listener onto new views. It returns false and changes
     * nothing when there is no adapter or the adapter holds no rows, in which case a fresh load is
     * needed.
     */
    public boolean resetRecyclerView(RecyclerView recyclerView, LinearLayoutManager layoutManager) {
        boolean success;
        if (adapter == null || adapter.items.isEmpty()) {
            success = false;
        } else {
            success = true;
            this.recyclerView = recyclerView;
            this.layoutManager = layoutManager;
            this.recyclerView.setAdapter(adapter);
            this.recyclerView.setLayoutManager(layoutManager);
            if (scrollListener != null) {
                // Removing the listener first keeps it from being registered twice when the same
                // RecyclerView is passed back in.
                this.recyclerView.removeOnScrollListener(scrollListener);
                this.recyclerView.addOnScrollListener(scrollListener);
            }
            initOverScroll();
        }
        return success;
    }

    public void setItemsCount(int itemsCount) {
        this.itemsCount = itemsCount;
    }


    public void setEndListMessage(String endListMessage) {
        this.endListMessage = endListMessage;
    }

    /**
     * index is a row position inside page; getRealPosition turns it into an absolute 1-based
     * position before showItem splits it again.
     */
    public void showItemFromIndex(int index, int page) {
        showItem(getRealPosition(page, index));
    }


    public void showItem(int position) {
        showItem(position, 0);
    }

    /**
     * Converts an absolute 1-based position into a page and a position on that page, keeps the
     * latter in positionOnPage and loads the page. With 10 per page, position 25 gives page 3,
     * index 5; position 30 gives page 3, index 9; position 10 stays on page 1 and becomes index 10
     * through the later check.
     */
    public void showItem(int position, int append) {
        int index = position % DataStorage.shared.itemsOnPageCount;
        int page = 1;
        if (position > DataStorage.shared.itemsOnPageCount) {
            page = (position - index) / DataStorage.shared.itemsOnPageCount + 1;
            if (index == 0) {
                index = DataStorage.shared.itemsOnPageCount - 1;
                page--;
            }
        }
        if (index == 0 && position > 0) {
            index = DataStorage.shared.itemsOnPageCount;
        }
        positionOnPage = index;
        Log.d("pagination", "showItem: " + position + " page: " + page + " positionOnPage: " + positionOnPage + " itemsOnPageCount: " + DataStorage.shared.itemsOnPageCount);
        loadPage(page, append);
    }


    /**
     * The loading check stops a second request while one is in flight, and the adapter shows its
     * loading row before the request goes out. The page comes from scrollListener.firstPage, so an
     * earlier fresh load is needed; a request for page 0 is raised to 1 by loadPage.
     */
    private void loadPreviousPage(boolean fromScroll) {
        if (!adapter.isPreviousPageLoading()) {
            adapter.setPreviousPageLoading();
            loadPage(scrollListener.firstPage - 1, 1);
        }
    }

    private void loadNextPage(boolean fromScroll) {
        if (scrollListener == null) {
            // No full load has succeeded yet, so there is no next page: a pull at the bottom
            // loads the first page, as one at the top does.
            loadFirstPage();
        } else if (!adapter.isNextPageLoading()) {
            // A positive value means the last loaded page is only partly filled; see
            // getLastItemPositionOnPage.
            int lastItemPositionOnPage = getLastItemPositionOnPage();
            // A scroll-triggered call stops once any error shows at the bottom. A pull retries
            // anyway: it reloads a partly filled last page from its first missing position with
            // append 3, and otherwise it asks for the following page.
            if (fromScroll) {
                if (!adapter.isNextPageError()) {
                    adapter.setNextPageLoading();
                    loadPage(scrollListener.lastPage + 1, 2);
                }
            } else {
                adapter.setNextPageLoading();
                if (lastItemPositionOnPage > 0) {
                    loadPage(scrollListener.lastPage, lastItemPositionOnPage, 3);
                } else {
                    loadPage(scrollListener.lastPage + 1, 2);
                }
            }
        }
    }


    public void loadFirstPage() {
        loadPage(1, 0);
    }

    /**
     * The page count comes from itemsCount, so before any load this asks for page 0, which
     * loadPage turns into page 1.
     */
    public void loadLastPage() {
        loadPage(getLastPage(), 0);
    }

    public void loadPage(final int page, int append) {
        loadPage(page, 0, append);
    }

    public void loadPage(final int page, final int position, int append) {
        Log.d("scroll", "loadPage: " + page + " " + position + " " + append);

        // Page numbers below 1 are raised to 1 before they reach the hook.
        onLoadPage(page > 0 ? page : 1, position, append);
    }

    /**
     * Does nothing here. The results are expected back through onPageLoaded or onPageError with
     * the same page and append values.
     */
    public void onLoadPage(final int page, final int position, final int append) {

    }

    /**
     * First classifies the error, then shows it in the adapter slot that matches append. For
     * appends 1 to 4, the known end-of-list texts, and any text containing EmptyPageError, count
     * as non-critical. Example: with endListMessage unset, append 2, page 5 and the exact
     * EmptyPageError text, the next-page slot gets that text with 5 added. A fresh load (0) keeps
     * the raw text as critical and clears the adapter.
     */
    public void onPageError(final int page, final int append, final String error) {
        Log.d("scroll", "onPageError: " + page + " " + append + " " + error);

        boolean criticalError = true;
        String clearError = "";
        switch (append) {
            case 3:
            case 4:
            case 2:
            case 1:
                if (error.contains(EmptyPageError)
                        || error.equals(ListEmptyError)
                        || error.equals(ListEndError)
                        || error.equals("Не найдено")
                        || error.equals(ReachedEndError)
                        ) {
                    criticalError = false;
                    if (endListMessage != null) {
                        clearError = endListMessage;
                    } else if (error.equals(EmptyPageError) || error.equals(EmptyPageError + " ")) {
                        clearError = error + page;
                    } else {
                        clearError = error;
                    }
                } else {
                    clearError = error;
                }
                break;
            default:
                clearError = error;
                break;
        }
        // Appends 2 to 4 report at the bottom and append 1 at the top. Append 0 has no indicator
        // row, so the adapter is invalidated and the message goes full-screen in the overload.
        switch (append) {
            case 4:
            case 3:
            case 2:
                if (criticalError) {
                    adapter.setNextPageCriticalError(clearError);
                } else {
                    adapter.setNextPageError(clearError);
                }
                break;

            case 1:
                if (criticalError) {
                    adapter.setPreviousPageCriticalError(clearError);
                } else {
                    adapter.setPreviousPageError(clearError);
                }
                break;
            case 0:
                adapter.invalidate();
                break;
        }
        onPageError(page, append, error, clearError);
    }

    /**
     * Stops any pull-to-refresh spinner and re-enables swiping for every append. Only a fresh load
     * (0) also hides the progress bar and shows the text with a tappable refresh link that repeats
     * the same fresh load.
     */
    public void onPageError(final int page, final int append, final String error, String errorText) {
        viewInterface.setSwipeToRefreshRefreshing(false);
        viewInterface.setSwipeToRefreshEnabled(true);

        switch (append) {
            case 0:
                final Context context = recyclerView.getContext();
                viewInterface.setProgressBarVisible(false);
                viewInterface.showErrorMessage(StringUtils.clickSpannable(context, errorText + "\n\n" + context.getString(R.string.refresh), context.getString(R.string.refresh), new SimpleCallback() {
                    @Override
                    public void onCall() {
                        loadPage(page, append);
                    }
                }));
                break;
        }
    }

    /**
     * Entry point for a successful fetch. A fresh load (0) first rebuilds the view and the scroll
     * listener from this page. If the adapter rejects the items, the call is handled as an
     * empty-page error instead.
     */
    public void onPageLoaded(int page, int append, List<T> items) {
        if (append == 0) {
            prepareRecyclerView(page);
        }
        Log.d("scroll", "to_last_read_message onPageLoaded: " + page + " " + append + " " + items);
        if (adapter.addItems(page, append, items)) {
            if (page > 0) {
                // Total implied by this page: with 10 per page, page 3 holding 4 items means at
                // least 24 items. itemsCount only grows, and the view hears only of increases.
                int count = (page - 1) * DataStorage.shared.itemsOnPageCount + items.size();
                if (itemsCount < count) {
                    setItemsCount(count);
                    viewInterface.itemsCountChanged(itemsCount);
                }

            }
            switch (append) {
                case 0:
                    if (page == 1) {
                        if (positionOnPage < 0) {
                            // The scroll to the top is posted with a 100 ms delay and happens only
                            // when no target item is pending.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    recyclerView.scrollToPosition(0);
                                }
                            }, 100);
                        }
                    } else if (page > 1) {
                        // A fresh load beyond page 1 that yields less than one page of rows also
                        // requests the previous page, so rows exist above it.
                        if (adapter.getItemCount() < DataStorage.shared.itemsOnPageCount) {
                            loadPreviousPage(false);
                        }
                        if (positionOnPage < 0) {
                            recyclerView.scrollToPosition(1);
                        }
                    }
                    // A partly filled last page means the end of the data. Marking the bottom with
                    // a non-critical error stops scroll-triggered loadNextPage calls from asking
                    // for more.
                    if (getLastItemPositionOnPage() > 0) {
                        onPageError(page, 2, EmptyPageError);
                    }
                    break;
                case 1:
                    scrollListener.previousPageLoaded();
                    break;
                case 4:
                case 3:
                case 2:
                    scrollListener.nextPageLoaded();
                    if (getLastItemPositionOnPage() > 0) {
                        onPageError(page, append, EmptyPageError);
                    }
                    break;
            }
            // The pending target is applied only after its rows exist. Pages after the first shift
            // it by one row, and the offset comes from the toolbar_height dimension. Resetting it
            // to -1 makes the target one-shot.
            if (positionOnPage >= 0) {
                if (page > 1) {
                    positionOnPage++;
                }
                Log.d("scroll", "to_last_read_message showItem(" + positionOnPage + ")");
                layoutManager.scrollToPositionWithOffset(positionOnPage, (int) recyclerView.getContext().getResources().getDimension(R.dimen.toolbar_height));
                positionOnPage = -1;
            }
        } else {
            Log.d("scroll", "onPageError: ");
            onPageError(page, append, EmptyPageError);
        }
    }

    /**
     * Called only for fresh loads. It replaces the scroll listener with one anchored at page, so
     * firstPage and lastPage restart from there, and it clears the adapter before reattaching it.
     */
    private void prepareRecyclerView(int page) {
        Log.d("scroll", "prepareRecyclerView: " + page);
        recyclerView.setLayoutManager(layoutManager);
        if (recyclerView != null && scrollListener != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        scrollListener = new PageScrollListener(
                page, layoutManager, new PageScrollListener.Callback() {
            @Override
            public void loadPrevious() {
                loadPreviousPage(true);
            }

            @Override
            public void loadNext() {
                loadNextPage(true);
            }
        }
        );
        recyclerView.addOnScrollListener(scrollListener);
        adapter.invalidate();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Ceiling of itemsCount divided by itemsOnPageCount: 24 items at 10 per page give 2 full pages
     * plus a remainder, so 3. Zero items give 0.
     */
    private int getLastPage() {
        int residue = itemsCount % DataStorage.shared.itemsOnPageCount;
        int lastPage = (itemsCount - residue) / DataStorage.shared.itemsOnPageCount;
        if (residue > 0) {
            lastPage++;
        }
        return lastPage;
    }

    /**
     * Returns the absolute 1-based position of the top row, preferring a fully visible row and
     * falling back to a partly visible one. The adapter must hold rows for the index lookup to
     * work. The local positionOnPage only feeds the log.
     */
    public int getFirstItemPosition() {
        int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
            firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        }
        int page = adapter.items.get(firstVisibleItemPosition).page;


        int positionOnPage = getLastItemPositionOnPage(firstVisibleItemPosition, false);


        Log.d("pagination", "page: " + page + " firstVisibleItemPosition: " + firstVisibleItemPosition + " positionOnPage: " + (positionOnPage >= 0 ? positionOnPage : 0) + " getRealPosition: " + getRealPosition(page, firstVisibleItemPosition));

        return getRealPosition(page, firstVisibleItemPosition);
    }

    private int getLastItemPositionOnPage() {
        return getLastItemPositionOnPage(adapter.items.size(), true);
    }

    /**
     * Removes rows that are not part of the paging from end, then takes end modulo one page of
     * rows (itemsOnPageCount plus one) minus one. It drops the previous-page indicator row, Item
     * rows with page 0 until the first Item row that has a page (rows of other types are passed
     * over), and, when countNextPageItem is set, the next-page indicator. With 10 per page, 24
     * counted rows give 24 % 11 - 1 = 1, and 22 rows give -1.
     */
    public int getLastItemPositionOnPage(int end, boolean countNextPageItem) {
        if (adapter.isPreviousPageError() || adapter.isPreviousPageLoading()) {
            end--;
        }
        // leading type-4 items without a page are not counted
        for (BasePaginationItem<T> item : adapter.items) {
            if (item.type == BasePaginationItem.Item) {
                if (item.page == 0) {
                    end--;
                } else {
                    break;
                }
            }
        }
        if (countNextPageItem && (adapter.isNextPageError() || adapter.isNextPageLoading())) {
            end--;
        }

        Log.d("BasePagination", "to_last_read_message getLastItemPositionOnPage: " + end + " " + countNextPageItem);

        return end % (DataStorage.shared.itemsOnPageCount + 1) - 1;
    }


    /**
     * Scans backwards from the row before position down to index 1. A page row at index i returns
     * i - 2, or 0 when i is 1. An Item row at index i returns i - 1. Other rows are skipped, and 0
     * comes back when nothing matches.
     */
    public int getPreviousPostPosition(int position) {
        for (int i = position - 1; i > 0; i--) {
            if (adapter.items.get(i).type == BasePaginationItem.Page) {
                return i == 1 ? 0 : i - 2;
            }
            if (adapter.items.get(i).type == BasePaginationItem.Item) {
                return i - 1;
            }
        }
        return 0;
    }

    /**
     * Turns a row index into an absolute 1-based item number. It applies the same row removals as
     * getLastItemPositionOnPage, and each page spans itemsOnPageCount plus one rows. With 10 per
     * page, page 2 and row 14 give 14 % 11 = 3, so the result is 13; a remainder of 0 becomes 10.
     */
    public int getRealPosition(int page, int position) {
        Log.d("pagination", "1 page: " + page + " position: " + position);
        if (adapter.isPreviousPageError() || adapter.isPreviousPageLoading()) {
            position--;
        }
        for (BasePaginationItem<T> item : adapter.items) {
            if (item.type == BasePaginationItem.Item) {
                if (item.page == 0) {
                    position--;
                } else {
                    break;
                }
            }
        }
        int index = position % (DataStorage.shared.itemsOnPageCount + 1);

        if (index == 0) {
            index = 10;
        }
        Log.d("pagination", "2 page: " + page + " position: " + position + " index: " + index);
        return (page - 1) * DataStorage.shared.itemsOnPageCount + index;
    }

    /**
     * Opens the picker on the page of the middle visible row, stepping one row forward when that
     * row is a loading or error indicator. When no rows are visible or there are no items, it
     * opens on page 1.
     */
    public void showPagePicker() {
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        Log.d("scroll", "showPagePicker: " + first + " " + last);
        if (first >= 0 && last >= 0 && adapter != null && !adapter.items.isEmpty()) {
            int position = (first + last) / 2;
            if (adapter.items.get(position).type == BasePaginationItem.Loading || adapter.items.get(position).type == BasePaginationItem.Error || adapter.items.get(position).type == BasePaginationItem.CriticalError) {
                position++;
            }
            showPagePicker(adapter.items.get(position).page);
        } else {
            showPagePicker(1);
        }
    }

    /**
     * The picker spans page 1 to getLastPage, and a choice starts a fresh load (append 0) of that
     * page. The cast requires the RecyclerView's context to be an AppCompatActivity.
     */
    private void showPagePicker(int page) {
        if (page < 1) {
            page = 1;
        }
        NumberPickerDialog.newInstance()
                .setTitle(R.string.choose_page)
                .setMin(1)
                .setMax(getLastPage())
                .setCurrentValue(page)
                .setCallback(new NumberPickerDialog.Callback() {
                    @Override
                    public void onSelect(int value) {
                        loadPage(value, 0);
                    }

                    @Override
                    public void onCancel() {

                    }
                })


                .show(((AppCompatActivity) recyclerView.getContext()).getSupportFragmentManager(), "numberPicker");
    }
}
