/*
 * Shows topics in a RecyclerView, one inflated row per TopicModel. setItems either takes a first
 * list whole or, once rows exist, merges a new list by topic id. It first removes topics missing
 * from the new list, then inserts unseen topics at their index in it, sending each change as its
 * own notify call. onBindViewHolder fills a TopicViewHolder from the topic at that position and
 * routes taps to the Callback given at construction.
 */
package io.meldatix.dieselmobile.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.models.TopicModel;
import io.meldatix.dieselmobile.utils.DateFormatUtils;
import io.meldatix.dieselmobile.utils.fresco.FrescoUtils;
import io.meldatix.dieselmobile.utils.views.UserPopup;

import java.util.ArrayList;
import java.util.List;

public class SubscribedTopicsAdapter extends RecyclerView.Adapter<SubscribedTopicsAdapter.TopicViewHolder> {

    /**
     * Starts empty; once setItems runs on an empty adapter it is the very list object the caller
     * passed, so later removals and insertions change that same list.
     */
    public List<TopicModel> items;
    private Callback callback;

    public SubscribedTopicsAdapter(Callback callback) {
        this.callback = callback;
        items = new ArrayList<>();
    }

    public void setItems(List<TopicModel> items) {
        // With nothing shown there is nothing to compare, so the whole list is taken and every row
        // redrawn at once.
        if (this.items.isEmpty()) {
            this.items = items;
            notifyDataSetChanged();
        } else if (!this.items.equals(items)) {
            // Loops over a copy because this.items is removed from inside the loop; iterating it
            // directly would throw ConcurrentModificationException.
            for (TopicModel oldTopic : new ArrayList<>(this.items)) {
                boolean isContains = false;
                for (TopicModel newtopic : items) {
                    // Topics match by id alone, so a kept topic whose other fields differ is
                    // neither replaced nor rebound here.
                    if (newtopic.id == oldTopic.id) {
                        isContains = true;
                    }
                }
                if (!isContains) {
                    // The index is read before the removal so notifyItemRemoved gets the position
                    // the row had.
                    int i = this.items.indexOf(oldTopic);
                    this.items.remove(oldTopic);
                    notifyItemRemoved(i);
                }
            }

            // New topics go in at their place in the incoming list; every topic before it there
            // is already in this.items by then.
            for (TopicModel newTopic : items) {
                boolean isContains = false;
                for (TopicModel oldtopic : this.items) {
                    if (oldtopic.id == newTopic.id) {
                        isContains = true;
                    }
                }
                if (!isContains) {
                    int i = items.indexOf(newTopic);
                    this.items.add(i, newTopic);
                    notifyItemInserted(i);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TopicViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_subscribed_topic, parent, false)
        );
    }

    @Override
    public void onBindViewHolder(final TopicViewHolder holder, int position) {
        final TopicModel topic = items.get(position);
        SpannableString s = new SpannableString(topic.title);
        // The attachment icon shows only for a count above zero and otherwise takes no space.
        holder.hasAttach.setVisibility(topic.has_attach > 0 ? View.VISIBLE : View.GONE);
        holder.title.setText(s);
        holder.startDate.setText(DateFormatUtils.dateFromRFC3339(holder.itemView.getContext(), topic.start_date));
        holder.lastPosterName.setText(holder.itemView.getContext().getString(R.string.from, topic.last_poster_name));
        holder.lastPostDate.setText(DateFormatUtils.dateFromRFC3339(holder.itemView.getContext(), topic.last_post_date));
        holder.forumName.setVisibility(View.VISIBLE);
        holder.forumName.setText(topic.forum_name);
        holder.authorName.setText(topic.author_name);
        FrescoUtils.setUpDrawee(holder.authorPhoto, topic.author_avatar, 1f);
        UserPopup.showOptionsOnClick(holder.itemView.getContext(), holder.authorPhoto, topic.author_name, topic.author_avatar);
        // Appending "" yields a String, so the CharSequence setText is used rather than the int
        // overload, which would treat the count as a string resource id.
        holder.postsCounter.setText(topic.posts + "");
        holder.viewsCounter.setText(topic.views + "");
        // Listeners are set on every bind because holders are reused; each closure captures this
        // position's topic, so a recycled row reports the topic it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onClick(topic);
            }
        });
        holder.lastMessageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.showLastMessage(topic);
            }
        });
    }


    /**
     * Finds each child view once when the row is inflated, so binding only sets values.
     */
    public class TopicViewHolder extends RecyclerView.ViewHolder {

        ImageView hasAttach;
        TextView title;
        TextView authorName;
        TextView lastPosterName;
        TextView lastPostDate;
        TextView postsCounter;
        TextView viewsCounter;
        TextView forumName;
        TextView startDate;
        View lastMessageLayout;
        SimpleDraweeView authorPhoto;

        public TopicViewHolder(View itemView) {
            super(itemView);
            hasAttach = (ImageView) itemView.findViewById(R.id.hasAttach);
            authorPhoto = (SimpleDraweeView) itemView.findViewById(R.id.authorPhoto);
            lastMessageLayout = itemView.findViewById(R.id.lastMessageLayout);
            title = (TextView) itemView.findViewById(R.id.title);
            startDate = (TextView) itemView.findViewById(R.id.startDate);
            lastPostDate = (TextView) itemView.findViewById(R.id.lastPostDate);
            lastPosterName = (TextView) itemView.findViewById(R.id.lastPosterName);
            authorName = (TextView) itemView.findViewById(R.id.authorName);
            forumName = (TextView) itemView.findViewById(R.id.forumName);
            postsCounter = (TextView) itemView.findViewById(R.id.postsCounter);
            viewsCounter = (TextView) itemView.findViewById(R.id.viewsCounter);
        }
    }

    /**
     * onClick receives taps on the row as a whole, showLastMessage taps on the last-message area
     * inside it.
     */
    public interface Callback {
        void onClick(TopicModel topic);
        void showLastMessage(TopicModel topic);
    }
}
