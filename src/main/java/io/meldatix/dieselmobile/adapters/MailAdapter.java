/*
 * Backs a mail search list whose rows come in a fixed order: first the messages matching the
 * current query, then a list of users, then an optional loading row. filter rebuilds
 * filteredMessages from the full messages list, while showUsers and setUsersIsLoading change the
 * other two sections. Each of these calls notifyDataSetChanged so that positions are recomputed.
 * getItemViewType, getItemCount and onBindViewHolder all derive positions from the sizes of
 * filteredMessages and users, so those lists should only change through these methods, followed by
 * a refresh. Taps are passed to the OnItemClickListener given to the constructor.
 */
package io.meldatix.dieselmobile.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.models.MailModel;
import io.meldatix.dieselmobile.models.UserModel;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.utils.DateFormatUtils;
import io.meldatix.dieselmobile.utils.fresco.FrescoUtils;

import java.util.ArrayList;
import java.util.List;

public class MailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives taps: onUserClick from a user row's start-conversation button, and onMessageClick
     * from a whole message row.
     */
    public interface OnItemClickListener {
        void onUserClick(UserModel model);
        void onMessageClick(MailModel model);
    }

    private static final int MessageItem = 0;
    private static final int UserItem = 1;
    private static final int LoadingItem = 2;

    /**
     * When true, getItemCount adds one extra row after the users, which getItemViewType reports as
     * LoadingItem.
     */
    private boolean usersIsLoading;

    private Context context;
    private String query;
    private List<UserModel> users;
    /**
     * The subset of messages that matches query; this list object is kept and refilled, never
     * replaced.
     */
    private List<MailModel> filteredMessages;
    private List<MailModel> messages;
    private OnItemClickListener callback;

    public MailAdapter(Context context, OnItemClickListener onItemClickListener){
        this.context = context;
        this.callback = onItemClickListener;
        this.query = "";
        this.usersIsLoading = false;
        filteredMessages = new ArrayList<>();
        messages = new ArrayList<>();
        users = new ArrayList<>();
    }

    /**
     * True when at least one message matched the last filter; with an empty query, that means
     * messages itself is non-empty.
     */
    public boolean haveFilteredMessages(){
        return !filteredMessages.isEmpty();
    }

    public void setUsersIsLoading(boolean loading){
        this.usersIsLoading = loading;
        notifyDataSetChanged();
    }

    /**
     * Matching is a case-insensitive substring test on title or sender_name against the
     * lower-cased query, and newQuery must not be null. For example, the query "Oil" becomes "oil"
     * and keeps a message titled "Engine OIL change". An empty query shows every message and
     * empties users, so user results never outlive a cleared search.
     */
    public void filter(String newQuery) {
        filteredMessages.clear();
        query = newQuery.toLowerCase();

        if (query.isEmpty()) {
            // users holds the list passed to showUsers, not a copy, so this clear empties that
            // same list object.
            users.clear();
            filteredMessages.addAll(messages);
        } else {
            for (MailModel mailModel : messages) {
                if (mailModel.title.toLowerCase().contains(query) ||
                        mailModel.sender_name.toLowerCase().contains(query)) {
                    filteredMessages.add(mailModel);
                }
            }
        }

        notifyDataSetChanged();
    }

    public void showMessages(List<MailModel> messages) {
        // The list is kept by reference; re-running filter with the stored query keeps the visible
        // subset in step with the new messages.
        this.messages = messages;
        filter(query);
        notifyDataSetChanged();
    }

    public void showUsers(List<UserModel> users) {
        // filteredMessages is left untouched, so user rows still start right after the current
        // message matches.
        this.users = users;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 3 matches, 2 users and loading on, positions 0-2 are messages, 3-4 are
        // users and 5 is the loading row. Any position past the users maps to LoadingItem, but
        // getItemCount only includes that row while usersIsLoading is set.
        if (position < filteredMessages.size())
            return MessageItem;
        else if (position < filteredMessages.size() + users.size()) {
            return UserItem;
        } else {
            return LoadingItem;
        }
    }

    @Override
    public int getItemCount() {
        return filteredMessages.size() + users.size() + (usersIsLoading ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == UserItem) {
            return new UserViewHolder(inflater.inflate(R.layout.item_user, parent, false));
        } else if (viewType == LoadingItem) {
            return new LoadingViewHolder(inflater.inflate(R.layout.item_page_loading, parent, false));
        } else {
            return new MessageViewHolder(inflater.inflate(R.layout.item_mail_message, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof UserViewHolder) {
            // Users start after the messages, so the index is shifted: with 3 matches, position 4
            // reads users.get(1).
            final UserModel user = users.get(position - filteredMessages.size());
            UserViewHolder userHolder = (UserViewHolder) holder;
            FrescoUtils.setUpDrawee(userHolder.avatar, user.avatar, 1);
            userHolder.name.setText(user.name);
            userHolder.group.setText(user.group);
            // Holders are recycled, so each branch sets the visibility, colour and listener it
            // uses; the button hidden for the current user is shown again for any other user.
            userHolder.startConversation.setVisibility(DataStorage.authorIsMe(user.name) ? View.GONE : View.VISIBLE);
            if (DataStorage.authorIsMe(user.name)) {
                userHolder.startConversation.setOnClickListener(null);
            } else if (user.group.equals(context.getString(R.string.blocked))) {
                userHolder.startConversation.setTextColor(ContextCompat.getColor(context,
                        R.color.textColorSecondary));
                userHolder.startConversation.setBackgroundResource(R.drawable.background_rounded_gray);
                userHolder.startConversation.setOnClickListener(null);
            } else {
                userHolder.startConversation.setTextColor(ContextCompat.getColor(context, R.color.textColorPrimary));
                userHolder.startConversation.setBackgroundResource(R.drawable.background_rounded_accent);
                userHolder.startConversation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callback.onUserClick(user);
                    }
                });
            }
        } else if (holder instanceof MessageViewHolder) {
            // Message rows come first, so the adapter position is also the index into
            // filteredMessages.
            final MailModel message = filteredMessages.get(position);
            final MessageViewHolder messageHolder = (MessageViewHolder) holder;

            FrescoUtils.setUpDrawee(messageHolder.senderAvatar, message.avatar, 1);
            messageHolder.senderName.setText(message.sender_name);
            messageHolder.title.setText(message.title);
            messageHolder.date.setText(DateFormatUtils.dateFromRFC3339(context, message.send_date));

            // Unread messages use the primary text colour for title and sender; read ones use the
            // secondary colour.
            messageHolder.title.setTextColor(ContextCompat.getColor(context,
                    message.unread ? R.color.textColor : R.color.textColorSecondary));
            messageHolder.senderName.setTextColor(ContextCompat.getColor(context,
                    message.unread ? R.color.textColor : R.color.textColorSecondary));

            messageHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onMessageClick(message);
                    // The model is marked read after the callback runs. The row is then rebound at
                    // its current adapter position, which may differ from the position at bind
                    // time, so both texts switch to the read colour.
                    message.unread = false;
                    notifyItemChanged(messageHolder.getAdapterPosition());
                }
            });
        }
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder{

        SimpleDraweeView senderAvatar;
        TextView senderName;
        TextView title;
        TextView date;

        public MessageViewHolder(View itemView) {
            super(itemView);

            senderAvatar = (SimpleDraweeView) itemView.findViewById(R.id.senderAvatar);
            senderName = (TextView) itemView.findViewById(R.id.senderName);
            title = (TextView) itemView.findViewById(R.id.title);
            date = (TextView) itemView.findViewById(R.id.date);
        }
    }

    public class UserViewHolder extends RecyclerView.ViewHolder{

        SimpleDraweeView avatar;
        TextView name;
        TextView group;
        TextView startConversation;

        public UserViewHolder(View itemView) {
            super(itemView);

            avatar = (SimpleDraweeView) itemView.findViewById(R.id.avatar);
            name = (TextView) itemView.findViewById(R.id.name);
            group = (TextView) itemView.findViewById(R.id.group);
            startConversation = (TextView) itemView.findViewById(R.id.startConversation);
        }
    }

    /**
     * Holds the spinner row; onBindViewHolder binds nothing for it.
     */
    public class LoadingViewHolder extends RecyclerView.ViewHolder {

        ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }
}
