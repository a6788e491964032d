/*
 * Drives one form screen that works in five modes: creating or editing a topic, adding or editing
 * a post, and searching. The mode comes from the "type" extra that the static factory methods put
 * in the launching Intent. onCreate reads the extras, sets the title and button text for the mode,
 * then builds a CustomFieldsAdapter that renders fields into the container and a
 * CustomFieldsPresenter that fetches and submits them. The presenter calls back through
 * CustomFieldsInterface, while dialogs opened from onClick return edited values through the
 * onChange listeners. Every success path sets a RESULT_OK Intent carrying the ids the caller
 * needs, then finishes.
 */
package io.meldatix.dieselmobile.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.CustomFieldsAdapter;
import io.meldatix.dieselmobile.interfaces.CustomFieldsInterface;
import io.meldatix.dieselmobile.interfaces.KeyboardInterface;
import io.meldatix.dieselmobile.interfaces.SimpleCallback;
import io.meldatix.dieselmobile.interfaces.SimpleTempCallback;
import io.meldatix.dieselmobile.models.PostModel;
import io.meldatix.dieselmobile.models.TopicField;
import io.meldatix.dieselmobile.presenters.CustomFieldsPresenter;
import io.meldatix.dieselmobile.utils.Analytics;
import io.meldatix.dieselmobile.utils.DataStorage;

import java.util.List;

public class CustomFieldsActivity extends EmojiKeyboardBaseActivity
        implements CustomFieldsInterface, CustomFieldsAdapter.OnItemClickListener,
        SelectOptionDialog.OnSelectedOptionChangeListener, AttachmentsDialog.OnItemSelectListener,
        SimpleTempCallback<String>, KeyboardInterface, InputRangeFragment.OnInputSubmitListener {

    /**
     * Mode of the screen, one of the five constants below; it stays CreateTopic (0) when the
     * Intent carries no "type" extra.
     */
    int type;
    public static final int CreateTopic = 0, EditTopic = 1, Search = 2, CreatePost = 3, EditPost = 4;

    public static final int RequestCode = 954;

    /**
     * In EditPost mode onCreate replaces this with post.pid. After topicCreateSuccess it holds the
     * id of the new topic returned by the presenter.
     */
    int topicId;
    int forumId;
    /**
     * page and postPosition are only read from the extras and handed back unchanged in the post
     * result Intents.
     */
    int page;
    int postPosition; //for updating post locally

    LinearLayout container;

    TextView next;

    Toolbar toolbar;

    View nextView;

    View progressBar;

    Button hideKeyboard;

    View keyboardPanel;

    CustomFieldsPresenter presenter;
    CustomFieldsAdapter adapter;
    /**
     * Set only when the "post" extra is present, which the EditTopic and EditPost factories
     * supply; showFields passes it to the adapter only in those two modes.
     */
    PostModel post = null;
    /**
     * onCreate overwrites this with the "title" extra, which is null for CreateTopic and Search
     * because those factories put no title.
     */
    String title = "";

    /**
     * Each factory builds the Intent for one mode. onCreate reads back exactly these keys, so
     * renaming a key here means renaming it there too.
     */
    public static Intent newCreateTopicInstance(Context context, int forumId) {
        return new Intent(context, CustomFieldsActivity.class)
                .putExtra("type", CreateTopic)
                .putExtra("forumId", forumId);
    }

    public static Intent newEditTopicInstance(Context context, PostModel post, int forumId, int topicId, String title) {
        return new Intent(context, CustomFieldsActivity.class)
                .putExtra("type", EditTopic)
                .putExtra("post", post)
                .putExtra("forumId", forumId)
                .putExtra("topicId", topicId)
                .putExtra("title", title);
    }

    /**
     * Stays true until topicCreateSuccess stores the value it receives; setTopic returns it under
     * "premoderation".
     */
    boolean is_premoderation = true;

    /**
     * Returns the created topic to the caller and closes. It is reached directly from
     * topicCreateSuccess or from either button of the success dialog.
     */
    public void setTopic() {
        setResult(RESULT_OK, new Intent()
                .putExtra("topicId", topicId)
                .putExtra("title", title)
                .putExtra("premoderation", is_premoderation)
                .putExtra("forumId", forumId));
        finish();
    }

    public static Intent newCreatePostInstance(Context context, int forumId, int topicId, String title, boolean isMyTopic) {
        return new Intent(context, CustomFieldsActivity.class)
                .putExtra("type", CreatePost)
                .putExtra("title", title)
                .putExtra("forumId", forumId)
                .putExtra("topicId", topicId)
                .putExtra("isMyTopic", isMyTopic);
    }

    /**
     * The "topicId" extra is read from post.pid, so post must be non-null here.
     */
    public static Intent newEditPostInstance(Context context, int forumId, int itemPosition, int page, PostModel post, boolean isMyTopic) {
        return new Intent(context, CustomFieldsActivity.class)
                .putExtra("type", EditPost)
                .putExtra("post", post)
                .putExtra("forumId", forumId)
                .putExtra("topicId", post.pid)
                .putExtra("postPosition", itemPosition)
                .putExtra("page", page)
                .putExtra("isMyTopic", isMyTopic);
    }

    public static Intent newSearchInstance(Context context, int forumId) {
        return new Intent(context, CustomFieldsActivity.class)
                .putExtra("type", Search)
                .putExtra("forumId", forumId);
    }

    /**
     * Decides whether custom fields are requested and which analytics screen name is sent.
     */
    boolean showFields = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_fields);

        if (getIntent().getExtras() != null) {
            type = getIntent().getIntExtra("type", CreateTopic);
            post = getIntent().getParcelableExtra("post");
            forumId = getIntent().getIntExtra("forumId", 0);
            topicId = getIntent().getIntExtra("topicId", 0);
            page = getIntent().getIntExtra("page", 0);
            postPosition = getIntent().getIntExtra("postPosition", 0);
            // For example, Search gives true through the first clause, while CreatePost with
            // isMyTopic false gives false || false = false.
            showFields = type != CreatePost && type != EditPost
                    || getIntent().getBooleanExtra("isMyTopic", false);
            title = getIntent().getStringExtra("title");

            // In EditPost mode post must be non-null, because this dereference throws otherwise.
            if (type == EditTopic || type == EditPost)
                topicId = type == EditPost ? post.pid : topicId;
        }

        // Runs after the extras are read because the screen name depends on both type and
        // showFields.
        sendAnalyticsData();

        next = (TextView) findViewById(R.id.next);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));

        // This local int shadows the String field title and holds a resource id, which keeps
        // create_topic for the CreateTopic mode.
        int title = R.string.create_topic;

        if (type == EditTopic) {
            next.setText(R.string.edit_topic);
            title = R.string.edit_topic;
        } else if (type == CreatePost) {
            next.setText(R.string.add_product);
            title = R.string.add_product;
        } else if (type == EditPost) {
            next.setText(R.string.edit_product);
            title = R.string.edit_product;
        } else if (type == Search) {
            title = R.string.search;
        }
        toolbar.setTitle(title);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        container = (LinearLayout) findViewById(R.id.container);
        nextView = findViewById(R.id.buttonLayout);
        progressBar = findViewById(R.id.progressBar);
        hideKeyboard = (Button) findViewById(R.id.hideKeyboard);
        keyboardPanel = findViewById(R.id.commentLayout);

        setUpKeyboards(R.id.layout, R.id.emojis, this, this);

        adapter = new CustomFieldsAdapter(this, container, this);
        // The last argument is true only in the two post modes.
        presenter = new CustomFieldsPresenter(this, this, forumId, type == EditPost || type == CreatePost);

        // The chain above leaves next's text untouched for Search and CreateTopic, so the Search
        // label is set here.
        if (type == Search)
            next.setText(R.string.search_button);

        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the presenter the adapter's live field list and the files the upload
                // presenter reports as still uploading; what the presenter does with them depends
                // on type.
                presenter.nextClicked(type, forumId, topicId, adapter.fields, adapter.uploadFilePresenter.getUploadingFiles());
            }
        });

        hideKeyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeAllKeyboards();
            }
        });

        // The second argument is false only in Search mode. The fields arrive later through
        // showFields(List).
        presenter.getFields(forumId, type != Search, showFields);
    }

    void sendAnalyticsData() {
        String screenName = "Create Topic";
        if (type == EditTopic)
            screenName = "Edit Topic";
        else if (type == CreatePost)
            screenName = showFields ? "AddCommercialProduct" : "Comment";
        else if (type == EditPost)
            screenName = showFields ? "UpdateCommercialProduct" : "EditComment";
        else if (type == Search)
            screenName = "SearchCustomFields";

        Analytics.openView(this, screenName);
    }

    @Override
    public void showFields(List<TopicField> topicFields) {
        // Picks the adapter.setup overload for the mode. Both edit modes prefill from post and
        // title, CreatePost passes only the title, and CreateTopic and Search get bare fields.
        switch (type) {
            case CreateTopic:
            case Search:
                adapter.setup(type, topicFields);
                break;
            case EditPost:
            case EditTopic:
                adapter.setup(type, topicFields, post, title);
                break;
            case CreatePost:
                adapter.setup(type, topicFields, title);
                break;
        }
    }

    @Override
    public void setProgressVisible(boolean v) {
        // INVISIBLE rather than GONE keeps the layout's size while the progress bar takes the
        // text's place.
        next.setVisibility(v ? View.INVISIBLE : View.VISIBLE);
        progressBar.setVisibility(v ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setNextEnabled(boolean value) {
        Log.d(getClass().getSimpleName(), "setNextEnabled: " + value);
        nextView.setEnabled(value);
    }

    @Override
    public void topicCreateSuccess(int topicId, String title, boolean is_premoderation) {
        this.is_premoderation = is_premoderation;
        this.topicId = topicId;
        this.title = title;
        Analytics.userAction(this, "TopicCreate");
        // The toast appears only for premoderated topics.
        if (is_premoderation) {
            Toast.makeText(this, is_premoderation ? R.string.topic_created_premoderation : R.string.topic_created, Toast.LENGTH_SHORT).show();
        }

        // When doNotShowAgainPopup equals 2 the dialog is skipped and the result is returned at
        // once. Any other value shows the success dialog, whose buttons both end in setTopic.
        if (DataStorage.shared.doNotShowAgainPopup == 2) {
            setTopic();
        } else {
            showDialog(getString(R.string.topic_created), R.raw.anim);
        }
    }

    @Override
    public void topicUpdateSuccess(String title) {
        Analytics.userAction(this, "TopicUpdated");
        Toast.makeText(this, R.string.topic_updated, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK, new Intent().putExtra("title", title));
        finish();
    }

    @Override
    public void postUpdateSuccess() {
        Analytics.userAction(this, "PostUpdated");
        Toast.makeText(this, R.string.comment_updated, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK, new Intent()
                .putExtra("isPost", true)
                .putExtra("itemPosition", postPosition)
                .putExtra("page", page));
        finish();
    }

    @Override
    public void postAddSuccess(int itemPosition) {
        Toast.makeText(this, R.string.product_added, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK, new Intent()
                .putExtra("isPost", true)
                .putExtra("itemPosition", itemPosition)
                .putExtra("page", page));
        finish();
    }

    @Override
    public void showError(String s) {
        // An empty message falls back to the generic error string, and s must not be null. The
        // screen stays open; only the pending result becomes RESULT_CANCELED.
        Toast.makeText(this, s.isEmpty() ? getString(R.string.error_message) : s, Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes the screen only when the fragment back stack is empty; otherwise it
                // pops the top fragment.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    finish();
                } else {
                    getSupportFragmentManager().popBackStack();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(int position) {

        // Dispatches on the clicked field's type string. The three plain edit types do nothing on
        // click.
        switch (adapter.fields.get(position).type) {
            case "edit":
            case "editTitle":
            case "fullEdit":
                break;
            case "editNumber":
                // A range input opens only in Search mode and only for range fields; a number
                // field in any other case does nothing on click.
                if (type == Search && adapter.fields.get(position).isRange())
                    InputRangeFragment.showFrom(getSupportFragmentManager(), position, adapter.fields.get(position));
                break;
            case "appSwitch":
                // Toggles the value in place without a dialog, then redraws just that row.
                adapter.fields.get(position).updateSelectedBool(this);
                adapter.notifyItemChanged(position);
                break;
            case "multiSelect":
                closeAllKeyboards();
                // The boolean is true only here for "multiSelect". Every other type, including
                // unknown ones, opens the same dialog with false below. The choice comes back
                // through onChange(int, List).
                SelectOptionDialog.showFrom(getSupportFragmentManager(), true, position, adapter.fields.get(position));
                break;
            case "addImages":
                closeAllKeyboards();
                AttachmentsDialog.showDialog(getSupportFragmentManager());
                break;
            case "addFields":
                adapter.displayHiddenFields();
                break;
            case "select":
            case "switch":
            case "checkbox":
            default:
                closeAllKeyboards();
                SelectOptionDialog.showFrom(getSupportFragmentManager(), false, position, adapter.fields.get(position));
                break;
        }
    }

    @Override
    public void onKeyboardSearch() {
        // The keyboard's search action runs a search with the current fields, bypassing the next
        // button.
        presenter.search(adapter.fields);
    }

    @Override
    public void onChange(int position, List<String> list) {
        // position is the index handed to the dialog in onClick, so it must still point at the
        // same entry of adapter.fields.
        adapter.fields.get(position).setSelectedValues(list);
        adapter.notifyItemChanged(position);
    }

    @Override
    public void onChange(int position, String minValue, String maxValue) {
        // Stores the min and max returned by InputRangeFragment for the field at that index, then
        // redraws the row.
        adapter.fields.get(position).setSearchValues(minValue, maxValue);
        adapter.notifyItemChanged(position);
    }

    @Override
    public void onItemsSelected(final List<Uri> uriList) {
        // Chosen attachments go straight to the upload presenter; the next button later reads its
        // still-uploading files.
        adapter.uploadFilePresenter.uploadFilesFromUris(uriList);
    }

    @Override
    public void onItemFromCameraSelected(final Uri uri) {
        adapter.uploadFilePresenter.uploadTempFile(uri);
    }

    @Override
    public void showDialog(String msg, int animation) {
        SuccessfulCreateDialog.newInstance()
                .setAnimation(animation)
                .setButtonPositive(getString(R.string.ok), new SimpleCallback() {
                    @Override
                    public void onCall() {
                        setTopic();
                    }
                })
                .setButtonNegative(getString(R.string.do_not_show_again), new SimpleCallback() {
                    @Override
                    public void onCall() {
                        setTopic();
                    }
                })
                .setMassage(msg)
                .show(getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onKeyboardShow() {
        // In Search mode the next button and keyboard panel keep their state while the keyboard is
        // open.
        if (type != Search) {
            nextView.setVisibility(View.GONE);
            keyboardPanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onKeyboardHide() {
        // The isFinishing check stops a closing screen from showing the button again when the
        // keyboard hides during finish.
        if (!isFinishing() && type != Search) {
            nextView.setVisibility(View.VISIBLE);
            keyboardPanel.setVisibility(View.GONE);
        }
    }
}
