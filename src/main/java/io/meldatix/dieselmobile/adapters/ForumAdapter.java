/*
 * Binds a paginated forum listing in which each regular row is a topic card, a header block of
 * forums, announcements and other entries, or an HTML advert, with pagination rows left to
 * BasePaginationAdapter. The view-type, create and bind methods ask the base class first. They
 * handle only positions it marks as a plain item, or holders it did not create. Topic titles can
 * be highlighted with the words set through setHightlight, and taps on topics and header entries
 * go to the CallBack.
 */
package io.meldatix.dieselmobile.adapters;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.items.BasePaginationItem;
import io.meldatix.dieselmobile.adapters.items.ForumAdapterItem;
import io.meldatix.dieselmobile.models.AnnounceModel;
import io.meldatix.dieselmobile.models.BaseModel;
import io.meldatix.dieselmobile.models.ForumModel;
import io.meldatix.dieselmobile.models.TopicModel;
import io.meldatix.dieselmobile.utils.AdWebViewClient;
import io.meldatix.dieselmobile.utils.DateFormatUtils;
import io.meldatix.dieselmobile.utils.StringUtils;
import io.meldatix.dieselmobile.utils.fresco.FrescoUtils;
import io.meldatix.dieselmobile.utils.views.UserPopup;

public class ForumAdapter extends BasePaginationAdapter<ForumAdapterItem> {

    private CallBack callback;
    /**
     * When true, each topic card shows its forum name and the separator before it; otherwise both
     * are hidden.
     */
    private boolean needShowForumName;
    /**
     * Search words split on single spaces by setHightlight; null until that method runs, in which
     * case titles are shown plain.
     */
    private String[] keys;

    public ForumAdapter(boolean needShowForumName, CallBack callback) {
        this(needShowForumName, "", callback);
    }

    public ForumAdapter(boolean needShowForumName, String keywords, CallBack callback) {
        this.needShowForumName = needShowForumName;
        this.callback = callback;
        // Set for both constructors, since the two-argument one delegates here.
        hideAllPages = true;
    }

    @Override
    public int getItemViewType(int position) {
        // The base type decides first: only positions it reports as BasePaginationItem.Item carry
        // a ForumAdapterItem whose own type (topic, header or advert) is returned; pagination rows
        // keep the base type.
        int viewType = super.getItemViewType(position);
        if (viewType == BasePaginationItem.Item) {
            return items.get(position).value.type;
        } else {
            return viewType;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A non-null holder means the base class recognised the type, so it is returned as is;
        // otherwise one of this adapter's three layouts is inflated, and any other type falls
        // through to return null.
        RecyclerView.ViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
        if (viewHolder == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == ForumAdapterItem.Topic) {
                return new TopicViewHolder(inflater.inflate(R.layout.item_topic, parent, false));
            } else if (viewType == ForumAdapterItem.Header) {
                return new HeaderViewHolder(inflater.inflate(R.layout.item_header, parent, false));
            } else if (viewType == ForumAdapterItem.Advert) {
                return new AdvertViewHolder(inflater.inflate(R.layout.item_advert_card, parent, false));
            }
        }
        return viewHolder;
    }

    public void setHightlight(String keywords) {
        if (!keywords.isEmpty()) {
            Log.d("t","TopicAdapter789  ="+keywords);
            // A search such as "oil filter" gives keys ["oil", "filter"].
            keys = keywords.split(" ");
        } else {
            keys = "".split("");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The base class binds its own holders first; the checks below then handle the holder
        // types bound here.
        super.onBindViewHolder(holder, position);
        Context context = holder.itemView.getContext();
        if (holder instanceof TopicViewHolder) {
            TopicViewHolder topicHolder = (TopicViewHolder) holder;
            final TopicModel topic = items.get(position).value.topic;
            SpannableString title = new SpannableString(topic.title);

            // Icons follow the flags crosswise: the highlighted icon tracks colorized and the
            // pinned icon tracks highlighted, matching the card colors chosen further down.
            topicHolder.hasAttach.setVisibility(topic.has_attach > 0 ? View.VISIBLE : View.GONE);
            topicHolder.highlighted.setVisibility(topic.colorized ? View.VISIBLE : View.GONE);
            topicHolder.pinned.setVisibility(topic.highlighted ? View.VISIBLE : View.GONE);

            // With search words present, StringUtils rebuilds the title with those words marked;
            // otherwise the plain SpannableString is set.
            if (keys != null && keys.length > 0) {
                topicHolder.title.setText(StringUtils.highLightSearchingWords(context, keys, title));
            } else {
                topicHolder.title.setText(title);
            }

            topicHolder.startDate.setText(DateFormatUtils.dateFromRFC3339(context, topic.start_date));

            topicHolder.lastPosterName.setText(topicHolder.itemView.getContext().getString(R.string.from, topic.last_poster_name));

            topicHolder.lastPostDate.setText(DateFormatUtils.dateFromRFC3339(context, topic.last_post_date));

            // Set in both branches so the card never relies on the layout's default visibility.
            if (needShowForumName) {
                topicHolder.forumNameSeparator.setVisibility(View.VISIBLE);
                topicHolder.forumName.setVisibility(View.VISIBLE);
                topicHolder.forumName.setText(topic.forum_name);
            } else {
                topicHolder.forumNameSeparator.setVisibility(View.GONE);
                topicHolder.forumName.setVisibility(View.GONE);
            }

            topicHolder.authorName.setText(topic.author_name);

            FrescoUtils.setUpDrawee(topicHolder.authorPhoto, topic.author_avatar, 1.0F);
            // Hooks the avatar to UserPopup with this author's name and avatar, apart from the
            // card's own click listener.
            UserPopup.showOptionsOnClick(context, topicHolder.authorPhoto, topic.author_name, topic.author_avatar);

            // Appending an empty string turns the counts into text; passing an int to setText
            // would instead be read as a string resource id.
            topicHolder.postsCounter.setText(topic.posts + "");
            topicHolder.viewsCounter.setText(topic.views + "");

            // Both listeners capture this topic, so rebinding a recycled card replaces them with
            // the new topic.
            topicHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onItemClick(topic);
                }
            });

            topicHolder.lastMessageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.showLastMessage(topic);
                }
            });
            // colorized takes precedence over highlighted: a topic with both flags gets
            // topicHighlight, and one with neither gets the window background.
            int colorRes;
            if (topic.colorized) {
                colorRes = R.color.topicHighlight;
            } else if (topic.highlighted) {
                colorRes = R.color.topicPin;
            } else {
                colorRes = R.color.windowBackground;
            }
            topicHolder.layout.setCardBackgroundColor(ContextCompat.getColor(context, colorRes));
            // The circle overlay is painted in the same color as the card, so the avatar's corners
            // blend into the background chosen above.
            topicHolder.authorPhoto.getHierarchy().setRoundingParams(RoundingParams.asCircle().setOverlayColor(ContextCompat.getColor(context, colorRes)));
        } else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

            LayoutInflater inflater = LayoutInflater.from(context);

            // A recycled header holder still holds the previous row's entries, so they are cleared
            // before inflating this row's list.
            headerViewHolder.layout.removeAllViews();

            for (final BaseModel headerModel : items.get(position).value.headers) {
                View view;
                // ForumModel and AnnounceModel get their own layouts; any other BaseModel falls
                // back to item_important, and each of the three layouts is read for a title view.
                if (headerModel instanceof ForumModel) {
                    view = inflater.inflate(R.layout.item_forum, headerViewHolder.layout, false);
                } else if (headerModel instanceof AnnounceModel) {
                    view = inflater.inflate(R.layout.item_announces, headerViewHolder.layout, false);
                } else {
                    view = inflater.inflate(R.layout.item_important, headerViewHolder.layout, false);
                }

                TextView title = (TextView) view.findViewById(R.id.title);
                title.setText(headerModel.title);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onItemClick(headerModel);
                    }
                });

                headerViewHolder.layout.addView(view);
            }
        } else if (holder instanceof AdvertViewHolder) {
            AdvertViewHolder advertViewHolder = (AdvertViewHolder) holder;
            // Advert HTML runs with JavaScript and is scaled to fit the card width through
            // overview mode and a wide viewport.
            advertViewHolder.advert.getSettings().setJavaScriptEnabled(true);
            advertViewHolder.advert.getSettings().setLoadWithOverviewMode(true);
            advertViewHolder.advert.getSettings().setUseWideViewPort(true);

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) advertViewHolder.advert.getLayoutParams();
            // The ratio string starts with H, so ConstraintLayout derives the WebView's height
            // from its width and the advert's own proportions.
            params.dimensionRatio = getRatioForAdvert(items.get(position).value.advert);
            advertViewHolder.advert.setLayoutParams(params);

            advertViewHolder.progressBar.setVisibility(View.VISIBLE);
            // The progress bar is made visible before loading and is handed to AdWebViewClient
            // along with the WebView.
            advertViewHolder.advert.setWebViewClient(new AdWebViewClient(holder.itemView.getContext(), advertViewHolder.advert, advertViewHolder.progressBar));
            // The advert string is loaded as inline HTML in UTF-8 with no history URL.
            advertViewHolder.advert.loadDataWithBaseURL("", items.get(position).value.advert, "text/html", "UTF-8", null);
        } else if (holder instanceof ErrorViewHolder) {
            ErrorViewHolder errorViewHolder = (ErrorViewHolder) holder;
            // Error rows in this list show their bottom spacer view.
            errorViewHolder.bottomSpace8dp.setVisibility(View.VISIBLE);
        }
    }

    // Builds a ConstraintLayout dimension ratio from the last width='..' and height='..' attributes of the advert HTML.
    private String getRatioForAdvert(String html) {
        // For html with width='300' and height='250', the last piece after each marker is cut at
        // the next quote, giving "H,300:250".
        String[] splitWidth = html.split("width='");
        String width = splitWidth[splitWidth.length - 1].split("'")[0];
        String[] splitHeight = html.split("height='");
        String height = splitHeight[splitHeight.length - 1].split("'")[0];
        return "H," + width + ":" + height;
    }

    /**
     * Both methods receive BaseModel: topics arrive as TopicModel, and header entries arrive as
     * whatever model the header held.
     */
    public interface CallBack {
        void onItemClick(BaseModel model);

        void showLastMessage(BaseModel model);
    }

    /**
     * Views are looked up once per holder; layout is the inflated root itself, so item_topic's
     * root must be a CardView.
     */
    public class TopicViewHolder extends RecyclerView.ViewHolder {

        CardView layout;
        ImageView hasAttach;
        ImageView highlighted;
        ImageView pinned;
        TextView title;
        TextView startDate;
        TextView lastPosterName;
        TextView lastPostDate;
        TextView forumName;
        View forumNameSeparator;
        TextView authorName;
        SimpleDraweeView authorPhoto;
        TextView postsCounter;
        TextView viewsCounter;
        View lastMessageLayout;

        public TopicViewHolder(View itemView) {
            super(itemView);
            layout = (CardView) itemView;
            hasAttach = (ImageView) itemView.findViewById(R.id.hasAttach);
            highlighted = (ImageView) itemView.findViewById(R.id.highlighted);
            pinned = (ImageView) itemView.findViewById(R.id.pinned);
            authorPhoto = (SimpleDraweeView) itemView.findViewById(R.id.authorPhoto);
            forumNameSeparator = itemView.findViewById(R.id.forumNameSeparator);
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
     * Container whose children are rebuilt on every bind from the row's header list.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        ViewGroup layout;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            layout = (ViewGroup) itemView.findViewById(R.id.layout);
        }
    }

    public class AdvertViewHolder extends RecyclerView.ViewHolder {
        WebView advert;
        ProgressBar progressBar;

        public AdvertViewHolder(View itemView) {
            super(itemView);
            // Binding casts this WebView's layout params to ConstraintLayout's, so its parent in
            // item_advert_card must be a ConstraintLayout.
            advert = (WebView) itemView.findViewById(R.id.advert);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }
}
