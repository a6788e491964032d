/*
 * Binds a paged list of forum posts and HTML adverts to a RecyclerView, and leaves page headers,
 * error rows and other pagination rows to BasePaginationAdapter. For each post, onBindViewHolder
 * fills the header row, then setUpPostContent rebuilds the body from the post's content pieces in
 * order. Images become one-, two- or multi-image grids, neighbouring pieces that canConcat merge
 * into one TextView, quotes and spoilers get their own wrappers, and setUpCustomFields inserts the
 * custom-fields block. Every direct child of the body carries a post-type tag and an item-type tag
 * that the merge checks read. Spoiler pieces go through the adapter-level spoilerBlock and
 * itemCheck fields, so the body must be built piece by piece in content order. A last pass adds
 * search-word highlighting and emoji spans, whose animation starts and stops as rows attach and
 * detach, and user actions reach the host through CallBack or start activities from context.
 */
package io.meldatix.dieselmobile.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.DimenRes;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.util.LinkifyCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.items.BasePaginationItem;
import io.meldatix.dieselmobile.interfaces.LoginCallback;
import io.meldatix.dieselmobile.models.PostContentItem;
import io.meldatix.dieselmobile.models.PostModel;
import io.meldatix.dieselmobile.models.TopicField;
import io.meldatix.dieselmobile.utils.AdWebViewClient;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.BitmapUtils;
import io.meldatix.dieselmobile.utils.Constants;
import io.meldatix.dieselmobile.utils.CustomMovementMethod;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.utils.DateFormatUtils;
import io.meldatix.dieselmobile.utils.StringUtils;
import io.meldatix.dieselmobile.utils.fresco.FrescoUtils;
import io.meldatix.dieselmobile.utils.views.UserPopup;
import io.meldatix.dieselmobile.views.CustomFieldsActivity;
import io.meldatix.dieselmobile.views.ExtendedCommentActivity;
import io.meldatix.dieselmobile.views.LoginActivity;
import io.meldatix.dieselmobile.views.PicturePagerActivity;
import io.meldatix.dieselmobile.views.UserActionsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter for one topic's posts or for a mixed list of posts. needShowTopicAndForumNames switches
 * rows to the card layout with forum and topic names, and needShowOptions turns on the per-post
 * menu and the custom-fields block. hideAllPages is an inherited field, set in the constructor and
 * read here for separators and service buttons.
 */
public class TopicAdapter extends BasePaginationAdapter<PostModel> {
    /**
     * Used for colors, resources, dialogs and starting activities. The menu actions that wait for
     * a result cast it to Activity, so those need an Activity here.
     */
    private Context context;
    /**
     * Zero hides the answer and quote entries in the post menu. The value is also passed, with
     * forumId, to the create-post screen.
     */
    private int topicId;
    private int forumId;
    private boolean needShowTopicAndForumNames;
    private boolean needShowOptions;
    private CallBack callback;
    /**
     * One toggle state that every spoiler listener created by this adapter reads and flips. True
     * means the next click reveals the spoiler's content, false means it hides it.
     */
    private boolean clickCheck = true;
    /**
     * Inner container of the spoiler frame opened most recently. Later spoiler pieces are added
     * into it, and the field keeps its value from one bound post to the next.
     */
    private LinearLayout spoilerBlock = null;
    /**
     * Last content piece appended as a new body child during the current setUpPostContent call. It
     * is reset to null at the start of each call.
     */
    private PostContentItem itemCheck = null;
    /**
     * Search words. Any non-null, non-empty array makes post text non-selectable and turns on
     * highlighting at the end of setUpPostContent.
     */
    private String[] keys;
    /**
     * keys is filled from the query stored in DataStorage, split on single spaces, so a stored
     * query "oil filter" gives {"oil", "filter"}. setHighlight can replace these words later.
     */
    public TopicAdapter(Context context, int forumId, int topicId, String keys, boolean needShowTopicAndForumNames, boolean needShowOptions,boolean hideAllPages,
                        CallBack callback) {
        this.context = context;
        this.topicId = topicId;
        this.forumId = forumId;
        this.needShowTopicAndForumNames = needShowTopicAndForumNames;
        this.needShowOptions = needShowOptions;
        this.callback = callback;
        this.hideAllPages = hideAllPages;
        this.keys = DataStorage.get().query.split(" ");
    }

    /**
     * Convenience form that passes an empty keys string. The highlight words still come from
     * DataStorage's stored query.
     */
    public TopicAdapter(Context context, int forumId, int topicId, boolean needShowTopicAndForumNames, boolean needShowOptions,boolean hideAllPages,
                        CallBack callback) {
        this(context, forumId, topicId, "",needShowTopicAndForumNames, needShowOptions, hideAllPages, callback);
    }

    /**
     * Replaces the search words with highlight split on spaces, but only when highlight is
     * non-null and non-empty; otherwise the earlier words stay. Rows that are already bound keep
     * their old highlighting until they are bound again, because this method does not notify the
     * adapter.
     */
    public void setHighlight(String highlight){
        if(highlight != null && !highlight.isEmpty()){
            Log.d("t", "TopicAdapter==="+highlight);
            this.keys = highlight.split(" ");
        }

    }


    /**
     * Pagination rows keep the base type, and real items report their PostModel type. For example,
     * an advert item yields PostModel.Advert, which onCreateViewHolder maps to AdvertViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        int itemType = super.getItemViewType(position);
        if (itemType == BasePaginationItem.Item) {
            return items.get(position).value.getType();
        } else {
            return itemType;
        }
    }

    /**
     * The base class builds holders for its own types and returns null for the rest; only then are
     * post or advert layouts inflated here. Posts use the card layout when topic and forum names
     * are shown.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        RecyclerView.ViewHolder viewHolder = super.onCreateViewHolder(parent, type);
        if (viewHolder == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            if (type == PostModel.Post) {
                if (needShowTopicAndForumNames) {
                    viewHolder = new PostViewHolder(layoutInflater.inflate(R.layout.item_post_card, parent, false));
                } else {
                    viewHolder = new PostViewHolder(layoutInflater.inflate(R.layout.item_post, parent, false));
                }
            } else if (type == PostModel.Advert) {
                viewHolder = new AdvertViewHolder(layoutInflater.inflate(R.layout.item_advert, parent, false));
            }
        }
        return viewHolder;
    }

    /**
     * The base class binds its own rows first, then post, advert and error holders are filled
     * here. Holders are recycled, so any visibility or listener set for one post stays on the
     * holder for the next post unless it is set again.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Log.d("asd","onBindViewHolder: p("+position+") v("+holder.itemView.getVisibility()+")");
        super.onBindViewHolder(holder, position);
        final BasePaginationItem<PostModel> item = items.get(position);
        if (holder instanceof PostViewHolder) {
            final PostViewHolder viewHolder = (PostViewHolder) holder;
            FrescoUtils.setUpDrawee(viewHolder.authorAvatar, item.value.author_avatar, 1.0f);
            viewHolder.authorName.setText(item.value.author_name);
            viewHolder.postDate.setText(DateFormatUtils.dateFromRFC3339(viewHolder.itemView.getContext(), item.value.post_date));

            // Avatar, name and date all open the same author popup, built from the post's author
            // name and avatar.
            UserPopup.showOptionsOnClick(context, viewHolder.authorAvatar, (item.value.author_name), (item.value.author_avatar));
            UserPopup.showOptionsOnClick(context, viewHolder.authorName, (item.value.author_name), (item.value.author_avatar));
            UserPopup.showOptionsOnClick(context, viewHolder.postDate, (item.value.author_name), (item.value.author_avatar));

            // In card mode, when one of the two names is empty, the space between them is hidden
            // along with that name. When both are empty, the whole name row is hidden.
            if (needShowTopicAndForumNames) {
                viewHolder.forumNameLayout.setVisibility(View.VISIBLE);
                viewHolder.forumName.setText(item.value.forum_name);
                viewHolder.topicName.setText(item.value.topic_title);
                if (item.value.forum_name.isEmpty() || item.value.topic_title.isEmpty()) {
                    viewHolder.forumNameSpace.setVisibility(View.GONE);
                    if (item.value.forum_name.isEmpty() && item.value.topic_title.isEmpty()) {
                        viewHolder.forumNameLayout.setVisibility(View.GONE);
                    } else if (item.value.forum_name.isEmpty()) {
                        viewHolder.forumName.setVisibility(View.GONE);
                    } else if (item.value.topic_title.isEmpty()) {
                        viewHolder.topicName.setVisibility(View.GONE);
                    }
                }
                // Highlighted posts use the pin color for the card background. The same color is
                // used as the avatar's circle overlay, so the corners outside the circle match the
                // card, and the pin icon is shown only for these posts.
                int backgroundColor = item.value.highlighted ? R.color.topicPin : R.color.windowBackground;
                if (viewHolder.itemView instanceof CardView) {
                    ((CardView) viewHolder.itemView).setCardBackgroundColor(ContextCompat.getColor(context, backgroundColor));
                }
                viewHolder.pinned.setVisibility(item.value.highlighted ? View.VISIBLE : View.GONE);
                viewHolder.authorAvatar.getHierarchy().setRoundingParams(RoundingParams.asCircle().setOverlayColor(ContextCompat.getColor(context, backgroundColor)));
            } else {
                viewHolder.forumNameLayout.setVisibility(View.GONE);
                // Service buttons appear only when pages are shown, on adapter position 1 of page
                // 1, and only for the current user's own post. Each button passes its own help URL
                // from Constants to the callback.
                if (!hideAllPages && position == 1 && item.page == 1 && DataStorage.authorIsMe((item.value.author_name))) {
                    viewHolder.serviceButtonsLayout.setVisibility(View.VISIBLE);
                    viewHolder.upperServiceButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.onServiceButtonClicked(Constants.helpUpUrl);
                        }
                    });
                    viewHolder.highlighterServiceButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.onServiceButtonClicked(Constants.helpHighlightUrl);
                        }
                    });
                    viewHolder.pinnedServiceButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.onServiceButtonClicked(Constants.helpPinUrl);
                        }
                    });
                } else {
                    viewHolder.serviceButtonsLayout.setVisibility(View.GONE);
                }
            }

            // The options button is shown when needShowOptions is set and the post is not a
            // guest's. It is also hidden for the user's own post at position 1 of page 1.
            boolean isOptionsAvailable = needShowOptions && (!item.value.guest && !(position == 1 && item.page == 1 && DataStorage.authorIsMe((item.value.author_name))));
            viewHolder.options.setVisibility(isOptionsAvailable ? View.VISIBLE : View.GONE);
            viewHolder.options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showOptions(view, viewHolder, item);
                }
            });

            // With pages shown, the separator is hidden when the next item is a page header. The
            // size check keeps the lookahead inside the list for the last item.
            boolean hideSeparator = !hideAllPages && items.size() > position + 1 && items.get(position + 1).type == BasePaginationItem.Page;
            viewHolder.separator.setVisibility(hideSeparator ? View.GONE : View.VISIBLE);

            // Empty or null content skips the rebuild and clears the holder's layout, so it keeps
            // no children from whatever post was bound to it before.
            if (item.value.post_content != null &&
                    item.value.post_content.size() > 0) {
                setUpPostContent(viewHolder, item, position);
            } else {
                viewHolder.layout.removeAllViews();
            }

            // Taps anywhere on the row go to onItemClick. setUpPostContent gives each text view
            // the same listener, so taps on post text are reported too.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onItemClick(item);
                }
            });

        } else if (holder instanceof AdvertViewHolder) {
            // An advert's item.value.post holds raw HTML. JavaScript is enabled, and overview mode
            // with a wide viewport zooms the page out to fit the view's width.
            AdvertViewHolder advertViewHolder = (AdvertViewHolder) holder;
            advertViewHolder.advert.getSettings().setJavaScriptEnabled(true);
            advertViewHolder.advert.getSettings().setLoadWithOverviewMode(true);
            advertViewHolder.advert.getSettings().setUseWideViewPort(true);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) advertViewHolder.advert.getLayoutParams();
            // The aspect ratio comes from the HTML's width and height attributes. It is written
            // into the layout params and reapplied on each bind, because a recycled holder may
            // have shown an advert of another size.
            layoutParams.dimensionRatio = getRatioForAdvert(items.get(position).value.post);
            advertViewHolder.advert.setLayoutParams(layoutParams);
            // The progress bar is made visible on each bind and is handed, with the WebView, to
            // AdWebViewClient.
            advertViewHolder.progressBar.setVisibility(View.VISIBLE);
            advertViewHolder.advert.setWebViewClient(new AdWebViewClient(holder.itemView.getContext(), advertViewHolder.advert, advertViewHolder.progressBar));
            advertViewHolder.advert.loadDataWithBaseURL("", item.value.post, "text/html", "UTF-8", null);
        } else if (holder instanceof ErrorViewHolder) {
            ((ErrorViewHolder) holder).bottomSpace16dp.setVisibility(View.VISIBLE);
        }
    }
    /**
     * When a post row leaves the window, emoji animation stops for each body child. findViewById
     * searches the child's subtree, so it reaches the first text view nested inside a quote, post
     * or spoiler wrapper.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if(holder instanceof PostViewHolder) {
            PostViewHolder postViewHolder = (PostViewHolder) holder;
            for(int i=0; i<postViewHolder.layout.getChildCount();i++){
                View v = postViewHolder.layout.getChildAt(i);
                TextView textView = v.findViewById(R.id.text);
                StringUtils.stopAnimateEmojiSpan(textView);
            }
        }
    }

    /**
     * Counterpart of onViewDetachedFromWindow: restarts emoji animation for the first text view
     * under each body child.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if(holder instanceof PostViewHolder) {
            PostViewHolder postViewHolder = (PostViewHolder) holder;
            for(int i=0; i<postViewHolder.layout.getChildCount();i++){
                View v = postViewHolder.layout.getChildAt(i);
                TextView textView = v.findViewById(R.id.text);
                StringUtils.startAnimateEmojiSpan(textView);
            }
        }
    }
    /**
     * Stops emoji animation in every row the RecyclerView currently holds as a child. Rows with no
     * R.id.layout view fail the null check and are skipped.
     */
    public void stopAnimateEmojiSpan(RecyclerView recyclerView) {
        for(int i=0; i<recyclerView.getChildCount(); i++){
            View view = recyclerView.getChildAt(i);
            ViewGroup layout = (ViewGroup) view.findViewById(R.id.layout);
            if(layout != null) {
                for(int j =0; j<layout.getChildCount(); j++) {
                    View textView = layout.getChildAt(j);
                    TextView text = textView.findViewById(R.id.text);
                    StringUtils.stopAnimateEmojiSpan(text);
                }
            }
        }
    }

    /**
     * Same walk as stopAnimateEmojiSpan, but it restarts the animation.
     */
    public void startAnimateEmojiSpan(RecyclerView recyclerView) {
        for(int i=0; i<recyclerView.getChildCount(); i++){
            View view = recyclerView.getChildAt(i);
            ViewGroup layout = (ViewGroup) view.findViewById(R.id.layout);
            if(layout != null) {
                for(int j =0; j<layout.getChildCount(); j++) {
                    View textView = layout.getChildAt(j);
                    TextView text = textView.findViewById(R.id.text);
                    StringUtils.startAnimateEmojiSpan(text);
                }
            }
        }
    }

    /**
     * Report needs a post by someone else and a signed-in user, and answer and quote need a
     * non-zero topicId. Edit and delete appear only on the user's own posts. Private message and
     * the author's topics and posts appear only on other authors' posts.
     */
    private void showOptions(View anchorView, final PostViewHolder viewHolder, final BasePaginationItem<PostModel> item) {
        PopupMenu popup = new PopupMenu(context, anchorView);
        popup.getMenuInflater().inflate(R.menu.menu_post, popup.getMenu());
        popup.getMenu().findItem(R.id.report).setVisible(!DataStorage.authorIsMe((item.value.author_name)) && DataStorage.isAuthorized());
        popup.getMenu().findItem(R.id.answer).setVisible(topicId != 0);
        popup.getMenu().findItem(R.id.quote).setVisible(topicId != 0);
        popup.getMenu().findItem(R.id.edit).setVisible(DataStorage.authorIsMe((item.value.author_name)));
        popup.getMenu().findItem(R.id.delete).setVisible(DataStorage.authorIsMe((item.value.author_name)));
        popup.getMenu().findItem(R.id.privateMessage).setVisible(!DataStorage.authorIsMe((item.value.author_name)));
        popup.getMenu().findItem(R.id.usersTopics).setVisible(!DataStorage.authorIsMe((item.value.author_name)));
        popup.getMenu().findItem(R.id.usersPosts).setVisible(!DataStorage.authorIsMe((item.value.author_name)));
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    // Report, answer, quote and message screens are started for a result through a
                    // cast of context, which must therefore be an Activity.
                    case R.id.report:
                        ((Activity) context).startActivityForResult(ExtendedCommentActivity.newReportInstance(context, item.value.pid), ExtendedCommentActivity.RequestCode);
                        break;
                    case R.id.answer:
                        // Answer and quote open the create-post screen prefilled with the post's
                        // answer or quote text. When DataStorage reports that commenting is not
                        // allowed, showAlertDialog runs instead.
                        if(DataStorage.shared.isCanComment) {
                            ((Activity) context).startActivityForResult(CustomFieldsActivity.newCreatePostInstance(context, forumId, topicId,
                                    item.value.getAnswerMessage(), DataStorage.authorIsMe((item.value.author_name))), CustomFieldsActivity.RequestCode);
                        } else {
                            showAlertDialog();
                        }
                        break;
                    case R.id.quote:
                        if(DataStorage.shared.isCanComment) {
                            ((Activity) context).startActivityForResult(CustomFieldsActivity.newCreatePostInstance(context, forumId, topicId,
                                    item.value.getQuoteMessage(), DataStorage.authorIsMe((item.value.author_name))), CustomFieldsActivity.RequestCode);
                        } else {
                            showAlertDialog();
                        }
                        break;
                    case R.id.privateMessage:
                        // The message screen opens only after checkAuthorization reports a
                        // signed-in user. The not-authorized case does nothing here.
                        LoginActivity.checkAuthorization(context, new LoginCallback() {

                            @Override
                            public void userAuthorized() {
                                ((Activity) context).startActivityForResult(ExtendedCommentActivity.newPrivateMessageInstance(context, item.value.author_name, item.value.author_avatar), ExtendedCommentActivity.RequestCode);
                            }

                            @Override
                            public void userNotAuthorized() {

                            }
                        });
                        break;
                    case R.id.usersPosts:
                        UserActionsActivity.showUserPosts(context, item.value.author_name);
                        break;
                    case R.id.usersTopics:
                        UserActionsActivity.showUserTopics(context, item.value.author_name);
                        break;
                    case R.id.edit:
                        // Editing waits until the post's attachment sizes are calculated. The
                        // adapter position is read when that callback fires, so it is the row's
                        // position at that moment, not when the menu was built.
                        item.value.updateAttachmentsSizes(new PostModel.AttachmentsSizeListener() {
                            @Override
                            public void attachmentsSizeCalculated() {
                                callback.onEditCommentClicked(viewHolder.getAdapterPosition(), item.page, item.value);
                            }
                        });
                        break;

                    case R.id.delete:
                        // Deletion is left to the callback, which gets the page, the current
                        // adapter position and pid.
                        callback.onDeleteOptionClicked(item.page, viewHolder.getAdapterPosition(), item.value.pid);
                        break;

                    default:
                        break;
                }
                // Returning true marks every menu click as handled, including ids that the switch
                // ignores.
                return true;
            }
        });
    }

    /**
     * Turns the post's content pieces into tagged child views of viewHolder.layout. A text piece
     * merges into the last child when that child's post-type tag equals the piece's post_type and
     * canConcat accepts the child's type tag; otherwise a new view is made. When needShowOptions
     * is set, the custom-fields block goes in before the content for positions above 1, and after
     * the first piece otherwise.
     */
    private void setUpPostContent(final PostViewHolder viewHolder, final BasePaginationItem<PostModel> item, int position) {
        // Views are created fresh on every bind. Nothing is reused from the previous post except
        // the adapter-level fields spoilerBlock and clickCheck; itemCheck starts empty for each
        // post, so a post that opens with a spoiler gets its own spoiler frame.
        viewHolder.layout.removeAllViews();
        itemCheck = null;
        View view;
        // Keeps the custom-fields block to one insertion per post.
        boolean infoAdded = false;

        LayoutInflater inflater = LayoutInflater.from(viewHolder.layout.getContext());
        // Example: with needShowOptions, a post at position 3 gets the fields block before any
        // content. The post at position 1 gets it only through the check at the end of the first
        // loop pass.
        if (needShowOptions && position > 1) {
            setUpCustomFields(viewHolder.layout, item.value.custom_fields);
            infoAdded = true;
        }
        for (final PostContentItem postContentItem : item.value.post_content) {
            view = null;
            boolean concat = false;
            if (postContentItem.isImage()) {
                // contentList size decides the image layout. An image item with zero entries
                // leaves view null and adds nothing.
                if (postContentItem.contentList.size() == 1) {
                    view = inflater.inflate(R.layout.item_single_image, viewHolder.layout, false);
                    setUpDrawee((SimpleDraweeView) view.findViewById(R.id.image0), postContentItem.contentList, 0, 1.77f, true);
                } else if (postContentItem.contentList.size() == 2) {
                    view = inflater.inflate(R.layout.item_two_images, viewHolder.layout, false);
                    setUpDrawee((SimpleDraweeView) view.findViewById(R.id.image0), postContentItem.contentList, 0, 1.33f, false);
                    setUpDrawee((SimpleDraweeView) view.findViewById(R.id.image1), postContentItem.contentList, 1, 1.33f, false);
                } else if (postContentItem.contentList.size() >= 3) {
                    view = inflater.inflate(R.layout.item_several_images, viewHolder.layout, false);
                    setUpDrawee((SimpleDraweeView) view.findViewById(R.id.image0), postContentItem.contentList, 0, 1.77f, false);
                    setUpDrawee((SimpleDraweeView) view.findViewById(R.id.image1), postContentItem.contentList, 1, 1.33f, false);
                    setUpDrawee((SimpleDraweeView) view.findViewById(R.id.image2), postContentItem.contentList, 2, 1.33f, false);
                    TextView imageCount = (TextView) view.findViewById(R.id.imageCount);
                    if (postContentItem.contentList.size() > 3) {
                        imageCount.setText("+" + (postContentItem.contentList.size() - 3));
                        imageCount.setVisibility(View.VISIBLE);
                    } else {
                        imageCount.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                // Merge test. Children added by this method and by setUpCustomFields all get both
                // tags, so the last child's tags are compared with this piece.
                if (viewHolder.layout.getChildCount() > 0 &&
                       viewHolder.layout.getChildAt(viewHolder.layout.getChildCount() - 1).getTag(R.id.tag_post_type).equals(postContentItem.post_type) &&
                       postContentItem.canConcat((String) viewHolder.layout.getChildAt(viewHolder.layout.getChildCount() - 1).getTag(R.id.tag_type))){
                    // Reusing the last child means the text below is appended to the first text
                    // view inside that wrapper, behind its existing text.
                    view = viewHolder.layout.getChildAt(viewHolder.layout.getChildCount() - 1);
                    concat = true;
                } else {
                    view = inflater.inflate(R.layout.item_post_text, viewHolder.layout, false);
                }
                TextView textView = (TextView) view.findViewById(R.id.text);
                // A new movement method and click listener are set even on a reused view. The
                // listener forwards taps on the text to onItemClick.
                textView.setMovementMethod(new CustomMovementMethod());
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callback.onItemClick(item);
                    }
                });
                // Selection is off whenever search words are present, and on otherwise.
                if(keys != null && keys.length>0) {
                    textView.setTextIsSelectable(false);
                }else {
                    textView.setTextIsSelectable(true);
                }

                textView.setTextColor(ContextCompat.getColor(context, postContentItem.isQuote() ? R.color.medium_gray : R.color.textColor));
                if (postContentItem.isUrl()) {
                    // A link piece is appended only when both its shown text and its original
                    // string are non-empty. StringUtils.urlSpannable builds the spanned link.
                    if (!postContentItem.getContentString().isEmpty() && !postContentItem.getOriginalString().isEmpty()) {
                        textView.append(StringUtils.urlSpannable(context, postContentItem.getContentString(), postContentItem.getOriginalString(), postContentItem.getContentString()));
                    }
                } else {
                    // List entries are joined with no separator, and each empty entry adds a line
                    // break. Example: ["first", "", "second"] gives "first\nsecond".
                    StringBuilder builder = new StringBuilder();
                    for (String str : postContentItem.contentList) {
                        if (str.isEmpty()) {
                            builder.append("\n");
                        }
                        builder.append(str);
                    }
                    String contentStr = builder.toString();

                    // Names and topic titles get their own styled spans, and other text is
                    // appended plain. append keeps the earlier text when the view was reused.
                    if (postContentItem.isName()) {
                        textView.append(StringUtils.nameSpannable(contentStr,contentStr));
                    } else if (postContentItem.isThemeTitle()) {
                        textView.append(StringUtils.themeTitleSpannable(contentStr,contentStr));
                    } else {
                        textView.append(contentStr);
                    }
                }
                // Links are detected over the whole accumulated text of this view after each
                // append.
                LinkifyCompat.addLinks(textView, Linkify.ALL);
            }

            // Only new views are placed here, because a reused view is already in the layout.
            if (!concat && view != null) {
                // Second merge test. Only image views can pass it, since text views that pass the
                // same test were reused above. On a pass, a non-spoiler piece goes into
                // spoilerBlock and a spoiler piece into the last child itself, and no new child or
                // tags are added.
                if (viewHolder.layout.getChildCount() > 0 &&
                        viewHolder.layout.getChildAt(viewHolder.layout.getChildCount() - 1).getTag(R.id.tag_post_type).equals(postContentItem.post_type) &&
                        postContentItem.canConcat((String) viewHolder.layout.getChildAt(viewHolder.layout.getChildCount() - 1).getTag(R.id.tag_type))){
                    if (!postContentItem.isSpoiler()) {
                        if (view.getParent() != null) {
                            ((ViewGroup) view.getParent()).removeView(view);
                        }
                        spoilerBlock.addView(view);
                    } else {
                        ((ViewGroup) viewHolder.layout.getChildAt(viewHolder.layout.getChildCount() - 1)).addView(view);
                    }
                } else {
                    // itemCheck holds the last appended piece of this post. A new spoiler frame
                    // opens only when this piece is a spoiler and the previous one was not.
                    if (itemCheck != null) {
                        if ( (postContentItem.isSpoiler() && itemCheck.isSpoiler()) || !postContentItem.isSpoiler()) {
                        } else {
                            // Opens a spoiler frame. spoilerBlock now points at its inner
                            // container for this piece and the spoiler pieces that follow. The
                            // listener on the block and on the title toggles the hidden part and
                            // the title text.
                            ViewGroup spoilerLayout = (ViewGroup) inflater.inflate(R.layout.item_spoiler, viewHolder.layout, false);
                            spoilerBlock = (LinearLayout) spoilerLayout.findViewById(R.id.spoiler_layout);
                            final View titleSpoiler = spoilerLayout.findViewById(R.id.spoiler_title);
                            final ViewGroup spoilerVisible = (ViewGroup) spoilerLayout.findViewById(R.id.spoiler_layout_layout);
                            // This local View is the clickable block, and it shadows the field;
                            // the field keeps pointing at the inner container.
                            View spoilerBlock = spoilerLayout.findViewById(R.id.spoiler_block);
                            View.OnClickListener onClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Reveals the content and sets the title to spoiler_hidden
                                    // when clickCheck is true, and hides it again with
                                    // spoiler_show_hidden otherwise. Each click flips the shared
                                    // flag.
                                    if (clickCheck) {
                                        clickCheck = false;
                                        ((TextView) titleSpoiler).setText(R.string.spoiler_hidden);
                                        spoilerVisible.setVisibility(View.VISIBLE);
                                    } else {
                                        clickCheck = true;
                                        ((TextView) titleSpoiler).setText(R.string.spoiler_show_hidden);
                                        spoilerVisible.setVisibility(View.GONE);
                                    }
                                }
                            };
                            spoilerBlock.setOnClickListener(onClickListener);
                            titleSpoiler.setOnClickListener(onClickListener);
                            viewHolder.layout.addView(spoilerLayout);
                        }
                    } else {
                        // The first piece placed in a post opens a frame only when it is a
                        // spoiler.
                        if (postContentItem.isSpoiler()) {
                            ViewGroup spoilerLayout = (ViewGroup) inflater.inflate(R.layout.item_spoiler, viewHolder.layout, false);
                            spoilerBlock = (LinearLayout) spoilerLayout.findViewById(R.id.spoiler_layout);
                            final View titleSpoiler = spoilerLayout.findViewById(R.id.spoiler_title);
                            final ViewGroup spoilerVisible = (ViewGroup) spoilerLayout.findViewById(R.id.spoiler_layout_layout);
                            View spoilerBlock = spoilerLayout.findViewById(R.id.spoiler_block);
                            View.OnClickListener onClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (clickCheck) {
                                        clickCheck = false;
                                        ((TextView) titleSpoiler).setText(R.string.spoiler_hidden);
                                        spoilerVisible.setVisibility(View.VISIBLE);
                                    } else {
                                        clickCheck = true;
                                        ((TextView) titleSpoiler).setText(R.string.spoiler_show_hidden);
                                        spoilerVisible.setVisibility(View.GONE);
                                    }
                                }
                            };
                            spoilerBlock.setOnClickListener(onClickListener);
                            titleSpoiler.setOnClickListener(onClickListener);
                            viewHolder.layout.addView(spoilerLayout);
                        }
                    }
                    // Quotes get the quote wrapper and other pieces the post wrapper. Each
                    // inflated template is emptied first, so the piece view becomes its only
                    // child.
                    if (postContentItem.isQuote()) {
                        ViewGroup quoteLayout = (ViewGroup) inflater.inflate(R.layout.item_post_quote_layout, viewHolder.layout, false);
                        quoteLayout.removeAllViews();
                        quoteLayout.addView(view);
                        viewHolder.layout.addView(quoteLayout);
                    } else {
                        ViewGroup postLayout = (ViewGroup) inflater.inflate(R.layout.item_post_layout, viewHolder.layout, false);
                        postLayout.removeAllViews();
                        postLayout.addView(view);
                        // Spoiler pieces do not get a post wrapper in the body. The view is taken
                        // back out of postLayout and placed in the current spoiler container.
                        if (!postContentItem.isSpoiler()) {
                            viewHolder.layout.addView(postLayout);
                        } else {
                            if (view.getParent() != null) {
                                ((ViewGroup) view.getParent()).removeView(view);
                            }
                            spoilerBlock.addView(view);
                        }
                    }
                    // The tags go on the body's last child: the new wrapper, or the spoiler frame
                    // when the piece went into a spoiler. The merge tests read them when the next
                    // piece is placed.
                    viewHolder.layout.getChildAt(viewHolder.layout.getChildCount() - 1)
                            .setTag(R.id.tag_post_type, postContentItem.post_type);
                    viewHolder.layout.getChildAt(viewHolder.layout.getChildCount() - 1)
                            .setTag(R.id.tag_type, postContentItem.type);
                    itemCheck = postContentItem;
                }
            }
            // Without an earlier insertion, the fields block follows the first piece, even when
            // that piece produced no view.
            if (needShowOptions && !infoAdded) {
                setUpCustomFields(viewHolder.layout, item.value.custom_fields);
                infoAdded = true;
            }
        }
        // Final pass over the body. When search words are present, the first text view of each
        // child gets its text replaced by a highlighted copy, and then emoji spans are added.
        // Children with no R.id.text view are skipped.
        for(int i =0;i<viewHolder.layout.getChildCount();i++) {
            View viewPost = viewHolder.layout.getChildAt(i);
            TextView textView = viewPost.findViewById(R.id.text);
            if(textView != null) {
                if(keys != null && keys.length>0) {
                    textView.setText(StringUtils.highLightSearchingWords(context,keys, textView.getText()));
                }
                StringUtils.addEmojiSpan(textView);
            }

        }
    }

    /**
     * Adds one block with the custom fields that have selected text, leaving out currency fields.
     * The list is first sorted in place by TopicField's natural order, which reorders the post's
     * own list. The block is added and tagged even when no field qualifies, and is then an empty
     * group.
     */
    private void setUpCustomFields(ViewGroup viewGroup, List<TopicField> customFields) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        ViewGroup layoutForCustomField = (ViewGroup) inflater.inflate(R.layout.item_field_layout, viewGroup, false);
        layoutForCustomField.removeAllViews();

        // i counts the fields shown so far. The first shown field and the end of the block each
        // add a space, a separator and another space, so any non-empty block is framed above and
        // below.
        int i = 0;
        if (customFields != null) {
            Collections.sort(customFields);
            i = 0;
            for (TopicField field : customFields) {
                if (!field.getSelectedText().isEmpty()) {
                    if(!field.isCurrency()) {
                        i++;
                        if (i == 1) {
                            layoutForCustomField.addView(getSpace(R.dimen.eightdp));
                            layoutForCustomField.addView(getSeparator(inflater, viewGroup));
                            layoutForCustomField.addView(getSpace(R.dimen.eightdp));
                        }
                        View itemView = inflater.inflate(R.layout.item_post_field, viewGroup, false);
                        TextView title = (TextView) itemView.findViewById(R.id.title);
                        TextView text = (TextView) itemView.findViewById(R.id.text);
                        title.setText(field.name);
                        text.setText(field.getSelectedText());
                        layoutForCustomField.addView(itemView);
                        // Numeric fields are styled by their rank among the shown fields. The
                        // first, when it is a price, becomes a large white-on-price-color badge.
                        // The second, when it is a phone, becomes a tappable tel: link.
                        if (field.type.equals("editNumber")) {
                            if (i == 1 && field.isPrice()) {
                                // The matching field is found with indexOf, which compares through
                                // TopicField.equals against a probe built from "select" and
                                // "Валюта". When a match is found the price reads, for example,
                                // "1500 USD"; otherwise it is formatted with the balance_value
                                // string.
                                int valuteIndex = customFields.indexOf(new TopicField("select", "Валюта"));
                                if (valuteIndex != -1 && valuteIndex < customFields.size()) {
                                    text.setText(String.format("%s %s", field.getSelectedText(), customFields.get(valuteIndex).getSelectedText()));
                                } else {
                                    text.setText(context.getString(R.string.balance_value, field.getSelectedText()));
                                }
                                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                                text.setTextColor(Color.WHITE);
                                text.setBackgroundColor(ContextCompat.getColor(context, R.color.price_color));
                                // Padding is converted from dp: 4 dp vertical and 8 dp horizontal
                                // on the badge, and 8 dp above the title.
                                int paddingVertical = BitmapUtils.dp2px(context, 4);
                                int paddingHorisontal = BitmapUtils.dp2px(context, 8);
                                text.setPadding(paddingHorisontal, paddingVertical, paddingHorisontal, paddingVertical);
                                title.setPadding(0, paddingHorisontal, 0, 0);

                            } else if (i == 2 && field.isPhone()) {
                                // The number is HTML-escaped before it goes into the markup, and
                                // Html.fromHtml turns the anchor into a URLSpan. An UnderlineSpan
                                // over each link turns underlining off, and LinkMovementMethod
                                // lets a tap open the tel: URI.
                                String phone = TextUtils.htmlEncode(field.getSelectedText());
                                Spannable spannable = (Spannable) Html.fromHtml("<a href=\"tel:" + phone + "\">" + phone + "</a>");
                                for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
                                    spannable.setSpan(new UnderlineSpan() {
                                                          @Override
                                                          public void updateDrawState(TextPaint tp) {
                                                              tp.setUnderlineText(false);
                                                          }
                                                      }, spannable.getSpanStart(span), spannable.getSpanEnd(span),
                                            0);
                                }
                                text.setText(spannable);
                                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                                text.setMovementMethod(LinkMovementMethod.getInstance());
                                title.setPadding(0, BitmapUtils.dp2px(context, 4), 0, 0);
                            }
                        }
                    }
                }
            }
        }
        if(i != 0) {
            layoutForCustomField.addView(getSpace(R.dimen.eightdp));
            layoutForCustomField.addView(getSeparator(inflater, viewGroup));
            layoutForCustomField.addView(getSpace(R.dimen.eightdp));
        }
        // Both tags are set to "custom_fields", so the merge tests in setUpPostContent compare
        // later pieces against this block as they would against any other child.
        viewGroup.addView(layoutForCustomField);
        viewGroup.getChildAt(viewGroup.getChildCount() - 1)
                .setTag(R.id.tag_post_type, "custom_fields");
        viewGroup.getChildAt(viewGroup.getChildCount() - 1)
                .setTag(R.id.tag_type, "custom_fields");
    }


    /**
     * Inflated without attaching to viewGroup; the caller adds it.
     */
    private View getSeparator(LayoutInflater inflater, ViewGroup viewGroup) {
        return inflater.inflate(R.layout.item_separator, viewGroup, false);
    }

    private View getSpace() {
        Space space = new Space(context);
        int height = (int) context.getResources().getDimension(R.dimen.activity_vertical_margin);
        space.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return space;
    }

    /**
     * A full-width Space whose height is the dimension resource, truncated to whole pixels by the
     * int cast.
     */
    private View getSpace(@DimenRes int dimenId) {
        Space space = new Space(context);
        int height = (int) context.getResources().getDimension(dimenId);
        space.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return space;
    }

    /**
     * Loads one image of the group; tapping it opens the picture pager over all the group's paths
     * at this index. Example: tapping image1 in a group of three paths opens the pager at 1 with
     * three URIs.
     */
    private void setUpDrawee(final SimpleDraweeView simpleDraweeView, final List<String> paths, final int position, float ratio, boolean forSingle) {
        FrescoUtils.setUpDrawee(simpleDraweeView, paths.get(position), ratio, forSingle);
        simpleDraweeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<Uri> uris = new ArrayList<>();
                for (String path : paths) {
                    uris.add(ApiClient.getImageUri(path));
                }
                context.startActivity(PicturePagerActivity.newInstance(context, PicturePagerActivity.Viewer, position, uris));
            }
        });
    }

    /**
     * Builds a ConstraintLayout ratio "H,width:height" from the last width='...' in the HTML. For
     * "<iframe width='300' height='250'>" it gives "H,300:250". The height is the last
     * height='...' in the same way. HTML without these attributes gives a malformed ratio.
     */
    private String getRatioForAdvert(String advertHtml) {
            String[] values = advertHtml.split("width='");
            String widthVal = values[values.length-1].split("'")[0];
            String[] heights = advertHtml.split("height='");
            String heightVal = heights[heights.length-1].split("'")[0];
            return "H,"+widthVal+":"+heightVal;
    }

    /**
     * Actions the adapter reports to its host. Delete and edit carry the page and the current
     * adapter position, service buttons carry a help URL, and taps carry the whole item.
     */
    public interface CallBack {
        void onDeleteOptionClicked(int pageNumber, int position, int pid);

        void onItemClick(BasePaginationItem<PostModel> item);

        void onEditCommentClicked(int position, int pageNumber, PostModel post);

        void onServiceButtonClicked(String url);
    }

    /**
     * Looks up the header, body and button views once per holder, so a bind does not search the
     * view tree again.
     */
    public class PostViewHolder extends RecyclerView.ViewHolder {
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
         * Body container that setUpPostContent rebuilds. Each direct child is a tagged wrapper, a
         * spoiler frame or the custom-fields block.
         */
        ViewGroup layout;
        ImageView pinned;
        ViewGroup serviceButtonsLayout;
        ViewGroup upperServiceButton;
        ViewGroup highlighterServiceButton;
        ViewGroup pinnedServiceButton;

        public PostViewHolder(View itemView) {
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
            pinned = (ImageView) itemView.findViewById(R.id.pinned);
            serviceButtonsLayout = itemView.findViewById(R.id.itemServiceButtons);
            upperServiceButton = itemView.findViewById(R.id.upperServiceLayout);
            highlighterServiceButton = itemView.findViewById(R.id.highlighterServiceLayout);
            pinnedServiceButton = itemView.findViewById(R.id.pinnedServiceLayout);
        }
    }

    private class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * Holds the WebView that renders an advert's HTML and its progress bar.
     */
    public class AdvertViewHolder extends RecyclerView.ViewHolder {
        WebView advert;
        ProgressBar progressBar;

        public AdvertViewHolder(View itemView) {
            super(itemView);
            this.advert = (WebView) itemView.findViewById(R.id.advert);
            this.progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);

        }
    }

    /**
     * Tells the user that commenting is not allowed. The positive button opens the forum rules URL
     * with an ACTION_VIEW intent, and the negative button only closes the dialog.
     */
    public void showAlertDialog(){
        new AlertDialog.Builder(context)
                .setMessage(R.string.you_have_not_permission_to_comment_in_closed_topic)
                .setPositiveButton(R.string.rules, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.forumRulesForBeginnersUrl)));
                    }
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }
}
