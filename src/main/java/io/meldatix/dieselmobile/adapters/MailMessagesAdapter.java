/*
 * Shows the messages of one mail conversation in a shared post layout, turning each message's
 * content pieces into a stack of containers inside the holder's layout view. setUpPostContent
 * builds those containers. Image pieces become one-, two- or multi-image grids, and text pieces
 * are appended to the previous container when its tags match and canConcat allows it. Each row
 * also wires user popups and an options menu leading to the composer, user-activity screens or
 * deletion. Emoji animation starts when a row is attached and stops when it is detached. mailId
 * decides whether reply actions are offered, and the callback receives row taps and delete
 * requests.
 */
package io.meldatix.dieselmobile.adapters;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.util.LinkifyCompat;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.models.MailMessageModel;
import io.meldatix.dieselmobile.models.PostContentItem;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.BitmapUtils;
import io.meldatix.dieselmobile.utils.CustomMovementMethod;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.utils.DateFormatUtils;
import io.meldatix.dieselmobile.utils.StringUtils;
import io.meldatix.dieselmobile.utils.fresco.FrescoUtils;
import io.meldatix.dieselmobile.utils.views.UserPopup;
import io.meldatix.dieselmobile.views.ExtendedCommentActivity;
import io.meldatix.dieselmobile.views.PicturePagerActivity;
import io.meldatix.dieselmobile.views.UserActionsActivity;

import java.util.ArrayList;
import java.util.List;

public class MailMessagesAdapter extends RecyclerView.Adapter<MailMessagesAdapter.ViewHolder> {

    /**
     * Public and replaced by the list passed to the constructor; the adapter reads it by
     * reference, not as a copy.
     */
    public List<MailMessageModel> items = new ArrayList<>();

    public class ViewHolder extends RecyclerView.ViewHolder{
        SimpleDraweeView authorAvatar;
        TextView authorName;
        TextView postDate;

        TextView forumName;
        TextView topicName;

        View options;
        View separator;
        View forumNameLayout;
        View forumNameSpace;

        /**
         * Container that setUpPostContent fills with one child per content group of the message.
         */
        ViewGroup layout;

        public ViewHolder(View itemView) {
            super(itemView);
            authorAvatar = (SimpleDraweeView) itemView.findViewById(R.id.authorAvatar);
            authorName = (TextView) itemView.findViewById(R.id.authorName);
            postDate = (TextView) itemView.findViewById(R.id.postDate);
            forumName = (TextView) itemView.findViewById(R.id.forumName);
            topicName = (TextView) itemView.findViewById(R.id.topicName);
            options = itemView.findViewById(R.id.options);
            separator = itemView.findViewById(R.id.separator);
            forumNameLayout = itemView.findViewById(R.id.forumNameLayout);
            forumNameSpace = itemView.findViewById(R.id.forumNameSpace);
            layout = (ViewGroup) itemView.findViewById(R.id.layout);
        }
    }

    public interface CallBack {

        void onItemClick(MailMessageModel model);

        /**
         * Receives the msg_id of the message chosen for deletion in the options menu.
         */
        void onDeleteOptionClicked(int msgId);
    }

    private Context context;
    private CallBack callback;
    /**
     * Conversation id passed to the composer; when it is 0, the answer and quote actions are
     * hidden.
     */
    private int mailId;

    public MailMessagesAdapter(Context context, int mailId, List<MailMessageModel> items, CallBack callback) {
        this.context = context;
        this.mailId = mailId;
        this.items = items;
        this.callback = callback;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(R.layout.item_post, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final MailMessageModel item = items.get(position);

        FrescoUtils.setUpDrawee(holder.authorAvatar, item.avatar, 1);
        holder.authorName.setText(item.username);
        holder.postDate.setText(DateFormatUtils.dateFromRFC3339(holder.itemView.getContext(), item.message_date));

        // Avatar, name and date each open the same popup for the message author.
        UserPopup.showOptionsOnClick(context, holder.authorAvatar, item.username);
        UserPopup.showOptionsOnClick(context, holder.authorName, item.username);
        UserPopup.showOptionsOnClick(context, holder.postDate, item.username);

        // The forum name row of the shared post layout is hidden for every mail message.
        holder.forumNameLayout.setVisibility(View.GONE);

        // Options are hidden only for the first message when the current user wrote it. For
        // example, position 0 by another user, or position 2 by the current user, still shows the
        // button.
        boolean visible = !(position == 0 && DataStorage.authorIsMe(item.username));
        if (visible) {
            holder.options.setVisibility(View.VISIBLE);
            holder.options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOptions(v, item);
                }
            });
        } else {
            holder.options.setVisibility(View.GONE);
        }
        holder.separator.setVisibility(View.VISIBLE);

        // When content is null or empty, holder.layout is cleared, so a recycled holder shows
        // no views of an earlier message.
        if (item.content != null && item.content.size() > 0) {
            setUpPostContent(holder, item.content);
        } else {
            holder.layout.removeAllViews();
        }
        // Tapping anywhere on the row reports the whole model to the callback.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onItemClick(item);
            }
        });
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        for (int i = 0; i < holder.layout.getChildCount(); i++) {
            TextView textView = (TextView) holder.layout.getChildAt(i).findViewById(R.id.text);
            StringUtils.stopAnimateEmojiSpan(textView);
        }
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        for (int i = 0; i < holder.layout.getChildCount(); i++) {
            TextView textView = (TextView) holder.layout.getChildAt(i).findViewById(R.id.text);
            StringUtils.startAnimateEmojiSpan(textView);
        }
    }

    /**
     * Works over the rows currently laid out in recyclerView, not over items, so rows that are not
     * attached are untouched. Rows without a layout view are skipped, and startAnimateEmojiSpan
     * below is its counterpart.
     */
    public void stopAnimateEmojiSpan(RecyclerView recyclerView) {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            ViewGroup viewGroup = (ViewGroup) recyclerView.getChildAt(i).findViewById(R.id.layout);
            if (viewGroup != null)
                for (int j = 0; j < viewGroup.getChildCount(); j++) {
                    TextView textView = (TextView) viewGroup.getChildAt(j).findViewById(R.id.text);
                    StringUtils.stopAnimateEmojiSpan(textView);
                }
        }
    }

    public void startAnimateEmojiSpan(RecyclerView recyclerView) {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            ViewGroup viewGroup = (ViewGroup) recyclerView.getChildAt(i).findViewById(R.id.layout);
            if (viewGroup != null)
                for (int j = 0; j < viewGroup.getChildCount(); j++) {
                    TextView textView = (TextView) viewGroup.getChildAt(j).findViewById(R.id.text);
                    StringUtils.startAnimateEmojiSpan(textView);
                }
        }
    }

    /**
     * Builds the per-message menu. Answer and quote need a non-zero mailId, delete is offered only
     * for the current user's own messages, and the user topics and posts entries appear only for
     * other authors.
     */
    private void showOptions(View v, final MailMessageModel item) {
        PopupMenu popupMenu = new PopupMenu(context, v);
        popupMenu.getMenuInflater().inflate(R.menu.menu_mail_message, popupMenu.getMenu());
        popupMenu.getMenu().findItem(R.id.answer).setVisible(mailId != 0);
        popupMenu.getMenu().findItem(R.id.quote).setVisible(mailId != 0);
        popupMenu.getMenu().findItem(R.id.delete).setVisible(DataStorage.authorIsMe(item.username));
        popupMenu.getMenu().findItem(R.id.usersTopics).setVisible(!DataStorage.authorIsMe(item.username));
        popupMenu.getMenu().findItem(R.id.usersPosts).setVisible(!DataStorage.authorIsMe(item.username));
        popupMenu.show();
        // The listener is set right after show, before any menu item can be tapped.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    // Quote and answer both start the composer for a result with
                    // ExtendedCommentActivity.RequestCode, so context must be an Activity that
                    // handles that result. They differ only in the prefilled text, which comes
                    // from getQuoteMessage or getAnswerMessage.
                    case R.id.quote:
                        ((Activity) context).startActivityForResult(
                                ExtendedCommentActivity.newConversationMessageInstance(context, mailId, item.getQuoteMessage()), ExtendedCommentActivity.RequestCode);
                        break;
                    case R.id.answer:
                        ((Activity) context).startActivityForResult(
                                ExtendedCommentActivity.newConversationMessageInstance(context, mailId, item.getAnswerMessage()), ExtendedCommentActivity.RequestCode);
                        break;
                    case R.id.usersTopics:
                        UserActionsActivity.showUserTopics(context, item.username);
                        break;
                    case R.id.usersPosts:
                        UserActionsActivity.showUserPosts(context, item.username);
                        break;
                    case R.id.delete:
                        // Deletion itself is left to the callback, which gets only the message id.
                        callback.onDeleteOptionClicked(item.msg_id);
                        break;
                }
                // Returning true marks every click as handled, including ids not listed in the
                // switch.
                return true;
            }
        });
    }

    /**
     * Clears layout first, then walks postContentItems in order. Each container added directly to
     * layout is tagged with the tag_post_type and tag_type of the item that created it. Later
     * items compare against the last child's tags to decide whether to join it. For example, two
     * consecutive text pieces with the same post_type, where canConcat accepts the previous type,
     * end up as one text view in one container.
     */
    private void setUpPostContent(ViewHolder holder, List<PostContentItem> postContentItems) {
        holder.layout.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(holder.layout.getContext());

        for (PostContentItem contentItem : postContentItems) {

            // itemView stays null for an image item with an empty contentList, so nothing is added
            // for it.
            View itemView = null;
            boolean merge = false;

            if (contentItem.isImage()) {

                // One image is shown wide at ratio 1.77 with center crop. Two images are shown
                // side by side at 1.33 each. Three or more show the first three, and an extra
                // count is shown for the rest. An image item with an empty contentList adds
                // nothing.
                if (contentItem.contentList.size() == 1) {
                    itemView = inflater.inflate(R.layout.item_single_image, holder.layout, false);
                    setUpDrawee((SimpleDraweeView) itemView.findViewById(R.id.image0), contentItem.contentList, 0, 1.77F, true);
                } else if (contentItem.contentList.size() == 2) {
                    itemView = inflater.inflate(R.layout.item_two_images, holder.layout, false);
                    setUpDrawee((SimpleDraweeView) itemView.findViewById(R.id.image0), contentItem.contentList, 0, 1.33F, false);
                    setUpDrawee((SimpleDraweeView) itemView.findViewById(R.id.image1), contentItem.contentList, 1, 1.33F, false);
                } else if (contentItem.contentList.size() >= 3) {
                    itemView = inflater.inflate(R.layout.item_several_images, holder.layout, false);
                    setUpDrawee((SimpleDraweeView) itemView.findViewById(R.id.image0), contentItem.contentList, 0, 1.77F, false);
                    setUpDrawee((SimpleDraweeView) itemView.findViewById(R.id.image1), contentItem.contentList, 1, 1.33F, false);
                    setUpDrawee((SimpleDraweeView) itemView.findViewById(R.id.image2), contentItem.contentList, 2, 1.33F, false);

                    // Example: 5 images show the first three plus "+2". Exactly three hides the
                    // label with INVISIBLE, which keeps its space in the layout.
                    TextView imageCount = (TextView) itemView.findViewById(R.id.imageCount);
                    if (contentItem.contentList.size() > 3) {
                        imageCount.setText("+" + (contentItem.contentList.size() - 3));
                        imageCount.setVisibility(View.VISIBLE);
                    } else {
                        imageCount.setVisibility(View.INVISIBLE);
                    }
                }

            } else {

                // Merge case: the last container has the same post_type and accepts this type, so
                // text goes into that container's existing text view instead of a new one.
                if (holder.layout.getChildCount() > 0
                        && holder.layout.getChildAt(holder.layout.getChildCount() - 1).getTag(R.id.tag_post_type).equals(contentItem.post_type)
                        && contentItem.canConcat((String) holder.layout.getChildAt(holder.layout.getChildCount() - 1).getTag(R.id.tag_type))) {

                    merge = true;
                    // itemView is the container itself, and the findViewById below returns the
                    // first text view inside it.
                    itemView = holder.layout.getChildAt(holder.layout.getChildCount() - 1);

                } else {
                    itemView = inflater.inflate(R.layout.item_post_text, holder.layout, false);
                }

                TextView tv = (TextView) itemView.findViewById(R.id.text);
                // Padding, movement method and colour are set again on a merged text view, so the
                // colour follows the latest item, with quotes in medium gray.
                tv.setPadding(0, BitmapUtils.dp2px(itemView.getContext(), 4), 0, 0);
                tv.setMovementMethod(new CustomMovementMethod());
                tv.setTextColor(ContextCompat.getColor(context, contentItem.isQuote() ? R.color.medium_gray : R.color.textColor));

                if (contentItem.isUrl()) {
                    // A URL piece is added only when both its display string and its original
                    // string are non-empty; otherwise the text view gets nothing from it.
                    if (!contentItem.getContentString().isEmpty() && !contentItem.getOriginalString().isEmpty()) {
                        tv.append(StringUtils.urlSpannable(context, contentItem.getContentString(), contentItem.getOriginalString(), contentItem.getContentString()));
                    }
                } else {
                    StringBuilder stringBuilder = new StringBuilder();
                    // An empty string in contentList becomes a line break: ["a", "", "b"] gives
                    // "a", then "a\n", then "a\nb".
                    for (String text : contentItem.contentList) {
                        if (text.isEmpty()) {
                            stringBuilder.append("\n");
                        }
                        stringBuilder.append(text);
                    }
                    String text = stringBuilder.toString();
                    if (contentItem.isName()) {
                        tv.append(StringUtils.nameSpannable(text, text));
                    } else if (contentItem.isThemeTitle()) {
                        tv.append(StringUtils.themeTitleSpannable(text, text));
                        // Theme titles are followed by a blank line, so any text merged in
                        // afterwards starts below them.
                        tv.append("\n\n");
                    } else {
                        tv.append(text);
                    }
                }

                StringUtils.addEmojiSpan(tv);

                // Linkify runs over the whole text view, including text appended by earlier
                // merges.
                LinkifyCompat.addLinks(tv, Linkify.ALL);
            }

            // Reached for new text views and for every image view. The same tag check is repeated
            // so that an image view can join the previous container when its post_type matches and
            // canConcat accepts the container's type. A text view that gets here has already
            // failed that check above.
            if (!merge && itemView != null) {
                if (holder.layout.getChildCount() > 0
                        && holder.layout.getChildAt(holder.layout.getChildCount() - 1).getTag(R.id.tag_post_type).equals(contentItem.post_type)
                        && contentItem.canConcat((String) holder.layout.getChildAt(holder.layout.getChildCount() - 1).getTag(R.id.tag_type))) {

                    // Appended to the existing container, whose tags stay unchanged
                    ViewGroup itemContainer = (ViewGroup) holder.layout.getChildAt(holder.layout.getChildCount() - 1);
                    itemContainer.addView(itemView);

                } else {
                    ViewGroup itemContainer;
                    if (contentItem.isQuote()) {
                        // Quote pieces get the quote container layout, while all others get the
                        // plain post container.
                        itemContainer = (ViewGroup) inflater.inflate(R.layout.item_post_quote_layout, holder.layout, false);
                        // The template's own children are dropped, so the container holds only
                        // itemView.
                        itemContainer.removeAllViews();
                        itemContainer.addView(itemView);
                        holder.layout.addView(itemContainer);
                    } else {
                        itemContainer = (ViewGroup) inflater.inflate(R.layout.item_post_layout, holder.layout, false);
                        itemContainer.removeAllViews();
                        itemContainer.addView(itemView);
                        holder.layout.addView(itemContainer);
                    }

                    // Tags go on the container just added, so the next item compares against it.
                    holder.layout.getChildAt(holder.layout.getChildCount() - 1).setTag(R.id.tag_post_type, contentItem.post_type);
                    holder.layout.getChildAt(holder.layout.getChildCount() - 1).setTag(R.id.tag_type, contentItem.type);
                }
            }
        }

        // After all pieces are placed, each container's first text view gets the emoji span once
        // more, so that pass sees the final merged text.
        for (int i = 0; i < holder.layout.getChildCount(); i++) {
            TextView view = (TextView) holder.layout.getChildAt(i).findViewById(R.id.text);
            if (view != null) {
                StringUtils.addEmojiSpan(view);
            }
        }
    }

    /**
     * Loads images.get(position) with the given aspect ratio and crop mode. The click handler
     * captures the full list, so the pager gets every image of the piece, including ones not shown
     * in the grid, and opens at the tapped index. For example, with 5 images, tapping image1 opens
     * the Viewer at position 1 of 5 URIs. URIs are built by ApiClient.getImageUri at click time.
     */
    private void setUpDrawee(SimpleDraweeView imageView, final List<String> images, final int position, float aspectRatio, boolean centerCrop) {
        FrescoUtils.setUpDrawee(imageView, images.get(position), aspectRatio, centerCrop);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Uri> uriList = new ArrayList<>();

                for (String image : images) {
                    uriList.add(ApiClient.getImageUri(image));
                }

                context.startActivity(PicturePagerActivity.newInstance(context, PicturePagerActivity.Viewer, position, uriList));
            }
        });
    }

}
