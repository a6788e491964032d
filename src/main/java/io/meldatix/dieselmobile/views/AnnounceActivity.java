/*
 * Shows a single announcement. The header (title, author, avatar, date) is filled at once from
 * intent extras. An AnnouncePresenter then loads the announcement and calls back through the
 * AnnounceInterface methods to refresh the header, toggle progress and errors, and finally hand
 * over the content items to showAnnounce. showAnnounce rebuilds the body as a column of wrapper
 * blocks, each tagged with its item's post_type and type. Text items are merged into the previous
 * block when the tags allow it. onResume and onPause start and stop emoji animations in each
 * block's text view.
 */
package io.meldatix.dieselmobile.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.util.LinkifyCompat;
import android.support.v7.widget.Toolbar;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.interfaces.AnnounceInterface;
import io.meldatix.dieselmobile.models.PostContentItem;
import io.meldatix.dieselmobile.presenters.AnnouncePresenter;
import io.meldatix.dieselmobile.utils.Analytics;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.CustomMovementMethod;
import io.meldatix.dieselmobile.utils.DateFormatUtils;
import io.meldatix.dieselmobile.utils.StringUtils;
import io.meldatix.dieselmobile.utils.fresco.FrescoUtils;

import java.util.ArrayList;
import java.util.List;

public class AnnounceActivity extends BaseActivity implements AnnounceInterface {

    public static final int RequestCode = 847;

    String title;
    String author_avatar;
    String author_name;
    String post_date;

    AnnouncePresenter presenter;
    Toolbar toolbar;
    ProgressBar progressBar;
    TextView errorMessage;
    ViewGroup layout;
    SimpleDraweeView authorAvatar;
    TextView authorName;
    TextView date;

    int announceId;

    /**
     * The extra keys written here must match those read in onCreate.
     */
    public static Intent newInstance(Context context, int id, String title, String authorAvatar, String authorName, String postDate) {
        return new Intent(context, AnnounceActivity.class).putExtra("announceId", id).putExtra("title", title).
                putExtra("author_avatar", authorAvatar).putExtra("author_name", authorName).putExtra("post_date", postDate);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announce);
        Analytics.openView(this);

        // getExtras() must be non-null, so the activity expects to be started with extras, as
        // newInstance does. Missing keys fall back to defaults; for example, the title becomes
        // "Diesel".
        announceId = getIntent().getExtras().getInt("announceId", 0);
        title = getIntent().getExtras().getString("title", "Diesel");
        author_avatar = getIntent().getExtras().getString("author_avatar", "");
        author_name = getIntent().getExtras().getString("author_name", "");
        post_date = getIntent().getExtras().getString("post_date", "");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));
        toolbar.setTitle(title);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        errorMessage = (TextView) findViewById(R.id.errorMessage);
        layout = (ViewGroup) findViewById(R.id.layout);
        authorAvatar = (SimpleDraweeView) findViewById(R.id.senderAvatar);
        authorName = (TextView) findViewById(R.id.senderName);
        date = (TextView) findViewById(R.id.date);

        authorName.setText(author_name);
        FrescoUtils.setUpDrawee(authorAvatar, author_avatar, 1f);
        // The date extra is expected in RFC 3339 form. DateFormatUtils turns it into display text.
        date.setText(DateFormatUtils.dateFromRFC3339(this, post_date));

        // The activity is passed both as the context and as the AnnounceInterface callback.
        // getAnnounce starts the load, and its results arrive through the overrides below.
        presenter = new AnnouncePresenter(this, announceId, this);
        presenter.getAnnounce();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the emoji animations that onPause stopped, walking every top-level block and
        // its first view with the id text.
        for (int i = 0; i < layout.getChildCount(); i++) {
            TextView view = (TextView) layout.getChildAt(i).findViewById(R.id.text);
            StringUtils.startAnimateEmojiSpan(view);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (int i = 0; i < layout.getChildCount(); i++) {
            TextView view = (TextView) layout.getChildAt(i).findViewById(R.id.text);
            StringUtils.stopAnimateEmojiSpan(view);
        }
    }

    @Override
    public void setTitle(String title) {
        // An empty title is ignored, so the extra or default title stays in the toolbar.
        if (!title.isEmpty()) {
            this.title = title;
            toolbar.setTitle(this.title);
        }
    }

    @Override
    public void setAuthorName(String authorName) {
        this.author_name = authorName;
        this.authorName.setText(authorName);
    }

    @Override
    public void setAuthorAvatar(String authorAvatar) {
        // The old avatar URL is passed before the field is overwritten, so its cached image can be
        // cleared while the new one loads.
        FrescoUtils.clearCashAndUpdateDrawee(this.authorAvatar, author_avatar, authorAvatar);
        this.author_avatar = authorAvatar;
    }

    @Override
    public void setPostDate(String postDate) {
        this.post_date = postDate;
        this.date.setText(DateFormatUtils.dateFromRFC3339(this, postDate));
    }

    @Override
    public void setProgressVisible(boolean status) {
        // INVISIBLE rather than GONE keeps the progress bar's space in the layout.
        progressBar.setVisibility(status ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void showErrorMessage(String message) {
        errorMessage.setVisibility(View.VISIBLE);
        errorMessage.setText(message);
    }

    @Override
    public void hideErrorMessage() {
        errorMessage.setVisibility(View.GONE);
    }

    @Override
    public void showAnnounce(List<PostContentItem> list) {
        // Clearing first makes repeated calls replace the body instead of appending to it.
        layout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(layout.getContext());
        for (PostContentItem item : list) {
            View imageContainer = null;
            boolean concat;
            if (item.isImage()) {
                // The image layout is chosen by count. One image gets a single view at 1.77 with
                // resizing on. Two images get two views at 1.33 each. Three or more get one view
                // at 1.77 plus two at 1.33, and extra images are only counted; for example, 5
                // images show a "+2" badge.
                if (item.contentList.size() == 1) {
                    imageContainer = inflater
                            .inflate(R.layout.item_single_image, layout, false);
                    setUpDrawee(
                            (SimpleDraweeView) imageContainer.findViewById(R.id.image0),
                            item.contentList, 0, 1.77f, true);
                } else if (item.contentList.size() == 2) {
                    imageContainer = inflater
                            .inflate(R.layout.item_two_images, layout, false);
                    setUpDrawee(
                            (SimpleDraweeView) imageContainer.findViewById(R.id.image0),
                            item.contentList, 0, 1.33f, false);
                    setUpDrawee(
                            (SimpleDraweeView) imageContainer.findViewById(R.id.image1),
                            item.contentList, 1, 1.33f, false);
                } else if (item.contentList.size() >= 3) {
                    imageContainer = inflater
                            .inflate(R.layout.item_several_images, layout, false);
                    setUpDrawee(
                            (SimpleDraweeView) imageContainer.findViewById(R.id.image0),
                            item.contentList, 0, 1.77f, false);
                    setUpDrawee(
                            (SimpleDraweeView) imageContainer.findViewById(R.id.image1),
                            item.contentList, 1, 1.33f, false);
                    setUpDrawee(
                            (SimpleDraweeView) imageContainer.findViewById(R.id.image2),
                            item.contentList, 2, 1.33f, false);
                    TextView imageCountView = (TextView) imageContainer.findViewById(R.id.imageCount);
                    if (item.contentList.size() > 3) {
                        imageCountView.setText("+" + (item.contentList.size() - 3));
                        imageCountView.setVisibility(View.VISIBLE);
                    } else {
                        imageCountView.setVisibility(View.INVISIBLE);
                    }
                }
                // Image items never merge into an existing block's text view; they always get
                // their own container.
                concat = false;
            } else {
                // Text of the same post type is appended to the previous block when possible
                concat = layout.getChildCount() > 0 &&
                        layout.getChildAt(layout.getChildCount() - 1).getTag(R.id.tag_post_type).equals(item.post_type) &&
                        item.canConcat((String) layout.getChildAt(layout.getChildCount() - 1).getTag(R.id.tag_type));
                // When merging, the container is the previous wrapper itself. findViewById then
                // finds its first text view, and the new text is appended to it.
                if (concat) {
                    imageContainer = layout.getChildAt(layout.getChildCount() - 1);
                } else {
                    imageContainer = inflater.inflate(R.layout.item_post_text, layout, false);
                }
                TextView contentView = (TextView) imageContainer.findViewById(R.id.text);
                contentView.setMovementMethod(new CustomMovementMethod());
                // On a merged block this recolours the whole text view, including text appended
                // from earlier items, to match the current item.
                contentView.setTextColor(ContextCompat.getColor(this,
                        item.isQuote() ? R.color.medium_gray : R.color.textColor));
                if (item.isUrl()) {
                    // A URL item adds nothing unless both the display string and the original
                    // string are non-empty. The display string is passed twice.
                    if (!item.getContentString().isEmpty() && !item.getOriginalString().isEmpty()) {
                        contentView.append(StringUtils.urlSpannable(this,
                                item.getContentString(),
                                item.getOriginalString(),
                                item.getContentString()));
                    }
                } else {
                    String text = "";
                    // Non-empty entries are joined with no separator, and each empty entry adds a
                    // line break; for example, ["a", "", "b"] gives "a\nb".
                    for (String s : item.contentList) {
                        if (s.isEmpty()) {
                            text += "\n";
                        }
                        text += s;
                    }
                    if (item.isName()) {
                        contentView.append(StringUtils.nameSpannable(text, text));
                    } else {
                        contentView.append(text);
                    }
                }
                // Linking runs over the whole text view after the append, so merged earlier text
                // is scanned again.
                LinkifyCompat.addLinks(contentView, Linkify.ALL);
            }
            if (!concat) {
                // A new container for an item that is compatible with the last block, such as an
                // image after same-type text, is nested inside that block's wrapper. Otherwise it
                // gets a fresh top-level wrapper.
                if (layout.getChildCount() > 0 &&
                        layout.getChildAt(layout.getChildCount() - 1).getTag(R.id.tag_post_type).equals(item.post_type) &&
                        item.canConcat((String) layout.getChildAt(layout.getChildCount() - 1).getTag(R.id.tag_type))) {
                    ((ViewGroup) layout.getChildAt(layout.getChildCount() - 1)).addView(imageContainer);
                } else {
                    if (item.isQuote()) {
                        ViewGroup view = (ViewGroup) inflater
                                .inflate(R.layout.item_post_quote_layout, layout, false);
                        // Any children the inflated wrapper layout brings with it are removed, so
                        // the wrapper holds only this item's container.
                        view.removeAllViews();
                        view.addView(imageContainer);
                        layout.addView(view);
                    } else {
                        ViewGroup view = (ViewGroup) inflater
                                .inflate(R.layout.item_post_layout, layout, false);
                        view.removeAllViews();
                        view.addView(imageContainer);
                        layout.addView(view);
                    }
                    // Every new top-level wrapper is tagged here. The merge checks above call
                    // equals on the last wrapper's post_type tag, so each top-level child must
                    // carry both tags.
                    layout.getChildAt(layout.getChildCount() - 1).setTag(R.id.tag_post_type, item.post_type);
                    layout.getChildAt(layout.getChildCount() - 1).setTag(R.id.tag_type, item.type);
                }
            }
        }
        // Emoji spans are added only after all text has been appended, and only to the first text
        // view in each block. Blocks without a text view are skipped.
        for (int i = 0; i < layout.getChildCount(); i++) {
            TextView view = (TextView) layout.getChildAt(i).findViewById(R.id.text);
            if (view != null) {
                StringUtils.addEmojiSpan(view);
            }
        }
    }

    /**
     * The tapped image opens a picture pager over every image in the same item, starting at the
     * tapped position. The URIs are converted through ApiClient only when the image is clicked.
     */
    private void setUpDrawee(SimpleDraweeView image, final List<String> uris, final int listPosition, final float aspectRatio, final boolean isResizingEnabled) {
        FrescoUtils.setUpDrawee(image, uris.get(listPosition), aspectRatio, isResizingEnabled);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Uri> urlList = new ArrayList<>();
                for (String s : uris) {
                    urlList.add(ApiClient.getImageUri(s));
                }
                startActivity(PicturePagerActivity.newInstance(AnnounceActivity.this,
                        PicturePagerActivity.Viewer, listPosition, urlList));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home arrow closes the screen, and the event is still passed on to super.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
