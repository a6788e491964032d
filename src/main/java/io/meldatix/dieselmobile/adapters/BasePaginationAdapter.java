/*
 * Shows paged data in a RecyclerView as one flat list in which each page starts with a header row.
 * One loading, error or critical-error status row can sit at the top or bottom while a
 * neighbouring page is fetched. Callers first put a status row in place with the
 * setPrevious/setNext methods, then pass the fetched page to addItems, which removes the matching
 * status row before inserting the page. Each method here that changes items follows the change
 * with the matching RecyclerView notify call, so positions stay in step. Tapping a visible page
 * header passes that header's item to the CallBack.
 */
package io.meldatix.dieselmobile.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.items.BasePaginationItem;

import java.util.ArrayList;
import java.util.List;

// Item types: 0 page header, 1 loading, 2 error, 3 critical error
public class BasePaginationAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Rows in display order: page headers, data rows and status rows at the ends. It is public, so a
   * caller that edits it directly must also send the notify call itself.
   */
  public List<BasePaginationItem<T>> items;
  /**
   * When true, every page header binds as GONE, whatever its page number.
   */
  public boolean hideAllPages;

  /**
   * Set through setCallBack; the header click listener calls it directly.
   */
  private CallBack callBack;

  public interface CallBack {
    void onItemClick(BasePaginationItem item);
  }

  public BasePaginationAdapter() {
    this.hideAllPages = false;
    this.items = new ArrayList<>();
  }

  public void setCallBack(CallBack callBack) {
    this.callBack = callBack;
  }

  /**
   * Empties the list in place and redraws. The null check only matters if a caller has set the
   * public items field to null.
   */
  public void invalidate() {
    if(items != null) {
      items.clear();
      notifyDataSetChanged();
    }
  }

  // mode: 0 replaces everything, 1 prepends a previous page, 2 and 3 append a next page,
  // 4 replaces an already loaded page; modes 3 and 4 add no leading page header here
  @SuppressWarnings("ConstantConditions")
  public boolean addItems(int page, int mode, List<T> tL) {
    // A null or empty page returns false and changes nothing, so no empty header is added and no
    // status row is removed.
    if(tL == null || tL.isEmpty())
      return false;
    // The header comes first (except in modes 3 and 4), then one row per element in the order
    // given, all tagged with page.
    List<BasePaginationItem<T>> newItems = new ArrayList<>();
    if(mode != 3 && mode != 4) {
      newItems.add(new BasePaginationItem<T>(BasePaginationItem.Page, page));
    }
    for(T t : tL) {
      newItems.add(new BasePaginationItem<>(t, page));
    }
    // Any mode outside 0 to 4 leaves the list untouched but still returns true.
    switch(mode) {
      case 0:
        // Mode 0 discards the old list whole, status rows included.
        items = newItems;
        notifyDataSetChanged();
        break;
      case 1:
        // A status row at position 0 stands for this previous page, so it is removed before the
        // page takes its place.
        if(isPreviousPageLoading() || isPreviousPageError()) {
          items.remove(0);
          notifyItemRemoved(0);
        }
        items.addAll(0, newItems);
        notifyItemRangeInserted(0, newItems.size());
        break;
      case 2:
      case 3:
        if(isNextPageLoading() || isNextPageError()) {
          items.remove(items.size() - 1);
          // After the removal, size() equals the index the old last row had. For example, with 11
          // rows, index 10 is removed, size becomes 10 and position 10 is reported.
          notifyItemRemoved(items.size());
        }
        items.addAll(newItems);
        // The new rows occupy the tail. For example, with 10 rows before and 6 added, size is 16
        // and the range starts at 10.
        notifyItemRangeInserted(items.size() - newItems.size(), newItems.size());
        break;
      case 4:
        if(isNextPageLoading() || isNextPageError()) {
          items.remove(items.size() - 1);
          notifyItemRemoved(items.size());
        }
        // The page's rows (its header and data rows) are found by their page number, so a leading
        // status row, a list not starting at page 1 or a short page shift nothing; status rows
        // carry page 0.
        int fp = 0;
        while(fp < items.size() && items.get(fp).page != page) fp++;
        Log.d("ReplaceExistPage", "!!!!" + fp + " size(" + items.size() + ")");
        // lp walks on from fp while rows keep the same page, so it ends one past the block. If no
        // row has this page, fp and lp both equal size, nothing is removed and the page is
        // appended at the end.
        int lp = fp;
        while(lp < items.size() && items.get(lp).page == page) lp++;
        // subList is a view of items, so clearing it removes the block from items itself. For
        // example, fp 5 and lp 12 removes seven rows.
        List<BasePaginationItem<T>> itemsToRemove = items.subList(fp, lp);
        Log.d("ReplaceExistPage", "page(" + page + ") fp(" + fp + ") itemsToRemove(" + itemsToRemove.size() + ")");
        // Only this contiguous block goes; the pages after it stay in place.
        int removed = itemsToRemove.size();
        itemsToRemove.clear();
        notifyItemRangeRemoved(fp, removed);
        // Mode 4 adds no header when newItems is first built, so the page header is put back in
        // front here before inserting the page where the old one was.
        newItems.add(0, new BasePaginationItem<T>(BasePaginationItem.Page, page));
        // Inserting at fp keeps the replaced page in its place. For example, 6 data rows plus the
        // header give a range of 7 starting at fp.
        items.addAll(fp, newItems);
        notifyItemRangeInserted(fp, newItems.size());
        break;
    }
    return true;
  }

  /**
   * True when the first row is a loading row.
   */
  public boolean isPreviousPageLoading() {
    return !items.isEmpty() &&
        items.get(0).type == BasePaginationItem.Loading;
  }

  /**
   * True when the last row is a loading row.
   */
  public boolean isNextPageLoading() {
    return !items.isEmpty() &&
        items.get(items.size() - 1).type == BasePaginationItem.Loading;
  }

  /**
   * Counts both Error and CriticalError, so the setters below treat either kind as an existing
   * error row.
   */
  public boolean isPreviousPageError() {
    return !items.isEmpty() &&
        (items.get(0).type == BasePaginationItem.Error ||
            items.get(0).type == BasePaginationItem.CriticalError);
  }

  /**
   * True for an empty list or when the first row's page is 1 or lower.
   */
  public boolean isFirstPage() {
    return items.isEmpty() || items.get(0).page <= 1;
  }

  public boolean isNextPageError() {
    return !items.isEmpty() &&
        (items.get(items.size() - 1).type == BasePaginationItem.Error ||
            items.get(items.size() - 1).type == BasePaginationItem.CriticalError);
  }

  /**
   * An existing leading error row is turned into the loading row in place (changed, not inserted),
   * so the top still has a single status row. Nothing happens if the row is already loading.
   */
  public void setPreviousPageLoading() {
    if(!isPreviousPageLoading()) {
      if(!isPreviousPageError()) {
        items.add(0, new BasePaginationItem<T>(BasePaginationItem.Loading));
        notifyItemInserted(0);
      } else {
        items.get(0).type = BasePaginationItem.Loading;
        // Clears the old error text; loading rows bind no text.
        items.get(0).string = null;
        notifyItemChanged(0);
      }
    }
  }

  /**
   * Same rules as setPreviousPageLoading, applied to the last row.
   */
  public void setNextPageLoading() {
    if(!isNextPageLoading()) {
      if(!isNextPageError()) {
        items.add(new BasePaginationItem<T>(BasePaginationItem.Loading));
        notifyItemInserted(items.size() - 1);
      } else {
        items.get(items.size() - 1).type = BasePaginationItem.Loading;
        items.get(items.size() - 1).string = null;
        notifyItemChanged(items.size() - 1);
      }
    }
  }


  /**
   * Inserts a new error row or turns a loading row into one. If an error or critical-error row is
   * already there, nothing changes and its earlier message stays.
   */
  public void setPreviousPageError(String message) {
    if(!isPreviousPageLoading() && !isPreviousPageError()) {
      items.add(0, new BasePaginationItem<T>(BasePaginationItem.Error, message));
      notifyItemInserted(0);
    } else if(isPreviousPageLoading()) {
      items.get(0).type = BasePaginationItem.Error;
      items.get(0).string = message;
      notifyItemChanged(0);
    }
  }

  public void setNextPageError(String message) {
    if(!isNextPageLoading() && !isNextPageError()) {
      items.add(new BasePaginationItem<T>(BasePaginationItem.Error, message));
      notifyItemInserted(items.size() - 1);
    } else if(isNextPageLoading()) {
      items.get(items.size() - 1).type = BasePaginationItem.Error;
      items.get(items.size() - 1).string = message;
      notifyItemChanged(items.size() - 1);
    }
  }

  /**
   * Same rules as setPreviousPageError. An existing plain error row is not turned into a critical
   * one, because isPreviousPageError already counts it.
   */
  public void setPreviousPageCriticalError(String message) {
    if(!isPreviousPageLoading() && !isPreviousPageError()) {
      items.add(0, new BasePaginationItem<T>(BasePaginationItem.CriticalError, message));
      notifyItemInserted(0);
    } else if(isPreviousPageLoading()) {
      items.get(0).type = BasePaginationItem.CriticalError;
      items.get(0).string = message;
      notifyItemChanged(0);
    }
  }

  /**
   * Bottom-row counterpart of setPreviousPageCriticalError, with the same rules.
   */
  public void setNextPageCriticalError(String message) {
    if(!isNextPageLoading() && !isNextPageError()) {
      items.add(new BasePaginationItem<T>(BasePaginationItem.CriticalError, message));
      notifyItemInserted(items.size() - 1);
    } else if(isNextPageLoading()) {
      items.get(items.size() - 1).type = BasePaginationItem.CriticalError;
      items.get(items.size() - 1).string = message;
      notifyItemChanged(items.size() - 1);
    }
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public int getItemViewType(int position) {
    // The row's type field serves as the view type and is matched against the constants in
    // onCreateViewHolder.
    return items.get(position).type;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    LayoutInflater inflater = LayoutInflater.from(parent.getContext());

    if(viewType == BasePaginationItem.Page) {
      return new PageViewHolder(inflater.inflate(R.layout.item_page, parent, false));
    } else if(viewType == BasePaginationItem.Loading) {
      return new LoadingViewHolder(inflater.inflate(R.layout.item_page_loading, parent, false));
    } else if(viewType == BasePaginationItem.Error) {
      return new ErrorViewHolder(inflater.inflate(R.layout.item_page_error, parent, false));
    } else if(viewType == BasePaginationItem.CriticalError) {
      return new CriticalErrorViewHolder(
          inflater.inflate(R.layout.item_page_critical_error, parent,
              false));
    }

    // Any other view type gets no holder from this class.
    return null;
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
    if(holder instanceof PageViewHolder) {
      final PageViewHolder viewHolder = (PageViewHolder) holder;
      viewHolder.page.setText(holder.itemView.getContext()
          .getString(R.string.page_number, items.get(position).page));
      // Headers for pages 0 and 1 are always collapsed; other headers show only when hideAllPages
      // is false. Both branches set visibility and the listener because a recycled holder may
      // carry the other state.
      if(!hideAllPages && items.get(position).page != 0 && items.get(position).page != 1) {
        viewHolder.page.setVisibility(View.VISIBLE);
        viewHolder.itemView.setVisibility(View.VISIBLE);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // getAdapterPosition is read at tap time, so the reported item is the one the row
            // shows now, even if rows were inserted above it after binding.
            callBack.onItemClick(items.get(viewHolder.getAdapterPosition()));
          }
        });
      } else {
        viewHolder.page.setVisibility(View.GONE);
        viewHolder.itemView.setVisibility(View.GONE);
        viewHolder.itemView.setOnClickListener(null);
      }
    } else if(holder instanceof LoadingViewHolder) {
      // nothing to bind for the loading row
    } else if(holder instanceof ErrorViewHolder) {
      ErrorViewHolder viewHolder = (ErrorViewHolder) holder;
      viewHolder.errorMessage.setText(items.get(position).string);
      // string is dereferenced, so error rows need a non-null message. An empty one collapses the
      // whole row, which leaves the status row in items but invisible.
      if(items.get(position).string.isEmpty()) {
        viewHolder.errorMessage.setVisibility(View.GONE);
        viewHolder.itemView.setVisibility(View.GONE);
      } else {
        viewHolder.errorMessage.setVisibility(View.VISIBLE);
        viewHolder.itemView.setVisibility(View.VISIBLE);
      }
    } else if(holder instanceof CriticalErrorViewHolder) {
      CriticalErrorViewHolder viewHolder = (CriticalErrorViewHolder) holder;
      viewHolder.errorMessage.setText(items.get(position).string);
      // Same collapsing rule as the plain error row.
      if(items.get(position).string.isEmpty()) {
        viewHolder.errorMessage.setVisibility(View.GONE);
        viewHolder.itemView.setVisibility(View.GONE);
      } else {
        viewHolder.errorMessage.setVisibility(View.VISIBLE);
        viewHolder.itemView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Holder for a page header; page shows the formatted page_number string.
   */
  public static class PageViewHolder extends RecyclerView.ViewHolder {

    TextView page;

    public PageViewHolder(View itemView) {
      super(itemView);
      page = (TextView) itemView.findViewById(R.id.page);
    }
  }

  public static class LoadingViewHolder extends RecyclerView.ViewHolder {

    ProgressBar progressBar;

    public LoadingViewHolder(View itemView) {
      super(itemView);
      progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
    }
  }

  public static class ErrorViewHolder extends RecyclerView.ViewHolder {

    TextView errorMessage;
    View bottomSpace8dp;
    View bottomSpace16dp;

    public ErrorViewHolder(View itemView) {
      super(itemView);
      errorMessage = (TextView) itemView.findViewById(R.id.errorMessage);
      bottomSpace16dp = itemView.findViewById(R.id.bottomSpace16dp);
      bottomSpace8dp = itemView.findViewById(R.id.bottomSpace8dp);
    }
  }

  public static class CriticalErrorViewHolder extends RecyclerView.ViewHolder {

    TextView errorMessage;

    public CriticalErrorViewHolder(View itemView) {
      super(itemView);
      errorMessage = (TextView) itemView.findViewById(R.id.errorMessage);
    }
  }
}
