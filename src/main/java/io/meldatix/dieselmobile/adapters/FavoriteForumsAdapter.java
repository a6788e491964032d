/*
 * Shows a list of forum records held in Realm results as single-title rows, each built as a
 * ForumViewHolder from item_forum. Tapping a row passes the record bound to that row to the
 * Callback given at construction.
 */
package io.meldatix.dieselmobile.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.models.RealmForumModel;
import io.realm.RealmResults;

public class FavoriteForumsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read by position in getItemCount, getItem and onBindViewHolder, so all three must see the
     * same results.
     */
    public RealmResults<RealmForumModel> items;
    private Callback callback;
    private static final int Forum = 1;

    public FavoriteForumsAdapter(RealmResults<RealmForumModel> forums, Callback callback) {
        this.items = forums;
        this.callback = callback;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public RealmForumModel getItem(int position) {
        return items.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // getItemViewType returns Forum for every position, so this branch is the one taken.
        if (viewType == Forum) {
            return new ForumViewHolder(inflater.inflate(R.layout.item_forum, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ForumViewHolder) {
            ForumViewHolder forumHolder = (ForumViewHolder) holder;
            final RealmForumModel item = items.get(position);

            forumHolder.title.setText(item.title);

            // The listener is replaced on each bind and captures this row's record, so a recycled
            // holder reports its new record.
            forumHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onClick(item);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        return Forum;
    }

    public interface Callback {
        void onClick(RealmForumModel model);
    }

    public static class ForumViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        public ForumViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder, so binding only sets text.
            title = (TextView) itemView.findViewById(R.id.title);
        }
    }
}
