/*
 * Hosts one compose screen for topic comments, post reports, comment edits, new private messages,
 * conversation replies and feedback, with the mode chosen by the "commentType" extra. The static
 * factories build the launch intent, and onCreate reads those extras back. It then sets the title,
 * shows only the fields that mode needs and wires the send button to the matching
 * ExtendedCommentPresenter call. UploadFilePresenter owns the attachment list and uploads, and
 * reports back through filesSizeChanged and setRecyclerViewVisible. The presenters drive the
 * screen through addAttachment, closeActivity and the other interface callbacks, and uploads still
 * running are cancelled in onDestroy.
 */
package io.meldatix.dieselmobile.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.items.UploadingFileItem;
import io.meldatix.dieselmobile.interfaces.ExtendedCommentInterface;
import io.meldatix.dieselmobile.interfaces.LoginCallback;
import io.meldatix.dieselmobile.interfaces.SimpleCallback;
import io.meldatix.dieselmobile.models.PostModel;
import io.meldatix.dieselmobile.presenters.ExtendedCommentPresenter;
import io.meldatix.dieselmobile.presenters.UploadFilePresenter;
import io.meldatix.dieselmobile.utils.Analytics;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.utils.StringUtils;
import io.meldatix.dieselmobile.utils.fresco.FrescoUtils;

import java.util.List;

public class ExtendedCommentActivity extends EmojiKeyboardBaseActivity implements ExtendedCommentInterface, AttachmentsDialog.OnItemSelectListener, UploadFilePresenter.MultiFileUploadCallback {

    public static final int RequestCode = 177;

    /**
     * Values of the "commentType" extra that onCreate, the send handler and sendAnalyticsData
     * branch on; when the extra is absent, onCreate falls back to Comment.
     */
    public static final int Comment = 0;
    public static final int Report = 1;
    public static final int EditComment = 2;
    public static final int PrivateMessage = 3;
    public static final int ConversationMessage = 4;
    public static final int Feedback = 5;

    /**
     * Comment mode: id is the topic the comment goes to, and message is put into the editor as
     * starting text.
     */
    public static Intent newCommentInstance(Context context, int topicId, String message) {
        return new Intent(context, ExtendedCommentActivity.class)
                .putExtra("commentType", Comment)
                .putExtra("id", topicId)
                .putExtra("message", message);
    }

    public static Intent newReportInstance(Context context, int postId) {
        return new Intent(context, ExtendedCommentActivity.class)
                .putExtra("commentType", Report)
                .putExtra("id", postId);
    }

    /**
     * Besides the post id and its text, passes the list position and page so closeActivity can
     * hand them back to the caller, and the post's current attachments so onCreate can seed
     * UploadFilePresenter with them.
     */
    public static Intent newEditCommentInstance(Context context, int postPosition, int page, PostModel post) {
        return new Intent(context, ExtendedCommentActivity.class)
                .putExtra("commentType", EditComment)
                .putExtra("id", post.pid)
                .putExtra("postPosition", postPosition)
                .putExtra("message", post.getMessage())
                .putExtra("page", page)
                .putParcelableArrayListExtra("attachments", post.getAttachments());
    }

    /**
     * This mode sets no id; the recipient is identified only by username, which is shown in the
     * recipient row and passed to sendMessage.
     */
    public static Intent newPrivateMessageInstance(Context context, String username, String avatarPath) {
        return new Intent(context, ExtendedCommentActivity.class)
                .putExtra("username", username)
                .putExtra("avatarPath", avatarPath)
                .putExtra("commentType", PrivateMessage);
    }

    public static Intent newConversationMessageInstance(Context context, int privateMessageId, String message) {
        return new Intent(context, ExtendedCommentActivity.class)
                .putExtra("id", privateMessageId)
                .putExtra("message", message)
                .putExtra("commentType", ConversationMessage);
    }

    /**
     * Feedback reuses the recipient row to show the developers' name, with an empty avatarPath in
     * place of a picture.
     */
    public static Intent newFeedbackInstance(Context context) {
        return new Intent(context, ExtendedCommentActivity.class)
                .putExtra("username", context.getString(R.string.app_developers))
                .putExtra("avatarPath", "")
                .putExtra("commentType", Feedback);
    }

    Toolbar toolbar;

    // Feedback
    View faqSeparator;
    View faqLayout;
    TextView faqTitle;

    // PM, Feedback
    View usernameSeparator;
    View usernameLayout;
    SimpleDraweeView avatar;
    TextView usernameTextView;

    // Feedback
    View emailSeparator;
    EditText email;

    // PM, Feedback
    EditText header;

    EditText comment;
    View attach;
    View sendComment;
    RecyclerView recyclerView;
    TextView filesSizeView;

    /**
     * id is a topic id, post id or conversation id depending on the mode; postPosition and page
     * are only set by the edit factory and are returned unchanged when the screen closes.
     */
    int id, postPosition, commentType, page;
    String avatarPath, username;
    CharSequence message;

    /**
     * Filled only from the edit intent and null in every other mode; read once in onCreate to seed
     * uploadFilePresenter.
     */
    public List<UploadingFileItem> attachments;

    LinearLayoutManager layoutManager;
    ExtendedCommentPresenter extendedCommentPresenter;
    UploadFilePresenter uploadFilePresenter;

    @Override
    protected void onCreate(@android.support.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extended_comment);

        // Without extras every field keeps its Java default, so commentType stays 0 and the screen
        // opens as a plain Comment with id 0.
        if (getIntent().getExtras() != null) {
            id = getIntent().getExtras().getInt("id", 0);
            postPosition = getIntent().getExtras().getInt("postPosition", 0);
            avatarPath = getIntent().getExtras().getString("avatarPath", "");
            username = getIntent().getExtras().getString("username", "");
            message = getIntent().getExtras().getCharSequence("message", "");
            commentType = getIntent().getExtras().getInt("commentType", Comment);
            page = getIntent().getExtras().getInt("page", 0);
            attachments = getIntent().getExtras().getParcelableArrayList("attachments");
        }

        sendAnalyticsData();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));

        int toolbarTitle = R.string.extended_comment;

        if (commentType == Report) {
            toolbarTitle = R.string.send_report;
        } else if (commentType == EditComment) {
            toolbarTitle = R.string.edit_comment;
        } else if (commentType == PrivateMessage) {
            toolbarTitle = R.string.private_message;
        } else if (commentType == ConversationMessage) {
            toolbarTitle = R.string.new_message;
        } else if (commentType == Feedback) {
            toolbarTitle = R.string.feedback;
        }

        toolbar.setTitle(toolbarTitle);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Feedback and Report hide the emoji panel and skip setUpKeyboards, so only the other
        // modes get the emoji keyboard wired to the layout.
        if (commentType == ExtendedCommentActivity.Feedback || commentType == ExtendedCommentActivity.Report) {
            findViewById(R.id.emojis).setVisibility(View.GONE);
        } else {
            findViewById(R.id.emojis).setVisibility(View.VISIBLE);
            setUpKeyboards(R.id.layout, R.id.emojis, this);
        }

        faqSeparator = findViewById(R.id.faqSeparator);
        faqLayout = findViewById(R.id.faqLayout);
        faqTitle = (TextView) findViewById(R.id.faqTitle);
        usernameSeparator = findViewById(R.id.usernameSeparator);
        usernameLayout = findViewById(R.id.usernameLayout);
        avatar = (SimpleDraweeView) findViewById(R.id.avatar);
        usernameTextView = (TextView) findViewById(R.id.username);
        emailSeparator = findViewById(R.id.emailSeparator);
        email = (EditText) findViewById(R.id.email);
        header = (EditText) findViewById(R.id.header);
        comment = (EditText) findViewById(R.id.comment);
        attach = findViewById(R.id.attach);
        sendComment = findViewById(R.id.sendComment);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        filesSizeView = (TextView) findViewById(R.id.filesSize);

        // PM and Feedback show the recipient row and the header field, and Feedback adds the FAQ
        // link and, for signed-out users, an email field. Every other mode hides all of these and
        // leaves only the comment editor.
        if (commentType == PrivateMessage || commentType == Feedback) {
            usernameTextView.setText(username);
            FrescoUtils.setUpDrawee(avatar, avatarPath, 1f);

            usernameSeparator.setVisibility(View.VISIBLE);
            usernameLayout.setVisibility(View.VISIBLE);

            header.setVisibility(View.VISIBLE);

            if (commentType == Feedback) {
                faqSeparator.setVisibility(View.VISIBLE);
                faqLayout.setVisibility(View.VISIBLE);
                // clickSpannable makes the placeholder part of the FAQ text a link that opens the
                // forum rules; the LinkMovementMethod set next is what lets that span receive
                // taps.
                faqTitle.setText(StringUtils.clickSpannable(
                        getApplicationContext(),
                        getString(R.string.feedback_faq),
                        getString(R.string.feedback_faq_holder),
                        new SimpleCallback() {
                            @Override
                            public void onCall() {
                                startActivity(HelpInfoListActivity.newForumRulesInstance(ExtendedCommentActivity.this));
                            }
                        }));
                faqTitle.setMovementMethod(LinkMovementMethod.getInstance());

                // The email field is shown only to signed-out users, and the send handler uses the
                // sendFeedback overload that takes an email under the same condition.
                if (!DataStorage.isAuthorized()) {
                    emailSeparator.setVisibility(View.VISIBLE);
                    email.setVisibility(View.VISIBLE);
                } else {
                    emailSeparator.setVisibility(View.GONE);
                    email.setVisibility(View.GONE);
                }
            } else {
                // Caps the PM subject length at the limit held in DataStorage; the feedback header
                // gets no such filter.
                header.setFilters(new InputFilter[]{new InputFilter.LengthFilter(DataStorage.get().pmHeaderLimit)});
                faqSeparator.setVisibility(View.GONE);
                faqLayout.setVisibility(View.GONE);
                emailSeparator.setVisibility(View.GONE);
                email.setVisibility(View.GONE);
            }
        } else {
            faqSeparator.setVisibility(View.GONE);
            faqLayout.setVisibility(View.GONE);
            usernameSeparator.setVisibility(View.GONE);
            usernameLayout.setVisibility(View.GONE);
            emailSeparator.setVisibility(View.GONE);
            email.setVisibility(View.GONE);
            header.setVisibility(View.GONE);
        }

        comment.setText(message);
        // Moves the cursor to the end of any prefilled text, so typing continues after it.
        comment.setSelection(comment.getText().length());

        if (commentType == Report) {
            // INVISIBLE keeps the button's space in the layout for reports, while other modes
            // remove it entirely (GONE) for signed-out users.
            attach.setVisibility(View.INVISIBLE);
        } else {
            attach.setVisibility(DataStorage.isAuthorized() ? View.VISIBLE : View.GONE);

            attach.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeAllKeyboards();
                    AttachmentsDialog.showDialog(getSupportFragmentManager());
                }
            });
        }

        sendComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeAllKeyboards();

                if (commentType == Feedback && commentType != Report) {
                    closeAllKeyboards();
                }

                // Feedback skips the login check. Every other mode goes through
                // LoginActivity.checkAuthorization and sends only from userAuthorized, so nothing
                // is sent when the user stays signed out, because that callback is empty.
                if (commentType == Feedback) {
                    if (DataStorage.isAuthorized()) {
                        extendedCommentPresenter.sendFeedback(header.getText().toString(), comment.getText().toString(), uploadFilePresenter.getUploadingFiles());
                    } else {
                        extendedCommentPresenter.sendFeedback(email.getText().toString(), header.getText().toString(), comment.getText().toString(), uploadFilePresenter.getUploadingFiles());
                    }
                } else {
                    LoginActivity.checkAuthorization(
                            ExtendedCommentActivity.this,
                            new LoginCallback() {
                                @Override
                                public void userAuthorized() {
                                    if (commentType == Comment) {
                                        extendedCommentPresenter.sendComment(
                                                id,
                                                comment.getText().toString(),
                                                uploadFilePresenter.getUploadingFiles());
                                    } else if (commentType == Report) {
                                        // A report carries only its text; files from
                                        // uploadFilePresenter are not passed.
                                        extendedCommentPresenter.report(id, comment.getText().toString());
                                    } else if (commentType == EditComment) {
                                        extendedCommentPresenter.updateComment(
                                                id,
                                                comment.getText().toString(),
                                                uploadFilePresenter.getUploadingFiles());
                                    } else if (commentType == PrivateMessage) {
                                        // A new PM is addressed by username and carries a header,
                                        // while a conversation reply goes to the existing
                                        // conversation id without one.
                                        extendedCommentPresenter.sendMessage(
                                                username,
                                                header.getText().toString(),
                                                comment.getText().toString(),
                                                uploadFilePresenter.getUploadingFiles());
                                    } else if (commentType == ConversationMessage) {
                                        extendedCommentPresenter.sendMessage(
                                                id,
                                                comment.getText().toString(),
                                                uploadFilePresenter.getUploadingFiles());
                                    }
                                }

                                @Override
                                public void userNotAuthorized() {

                                }
                            });
                }
            }
        });

        // The presenters are built after the click listeners are set; this works because the
        // listeners only use them when tapped, which happens after onCreate returns. The
        // attachment list scrolls horizontally.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        extendedCommentPresenter = new ExtendedCommentPresenter(this, this);
        uploadFilePresenter = new UploadFilePresenter(this);

        uploadFilePresenter.setRecyclerView(recyclerView, layoutManager, this);
        // Seeds the list with the edited post's existing attachments; in every other mode
        // attachments is null here.
        uploadFilePresenter.addUploadedFiles(attachments);
    }

    @Override
    public void onItemsSelected(List<Uri> uris) {
        uploadFilePresenter.uploadFilesFromUris(uris);
    }

    @Override
    public void onItemFromCameraSelected(Uri uri) {
        uploadFilePresenter.uploadTempFile(uri);
    }

    @Override
    public void setRecyclerViewVisible(boolean visible) {
        recyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void filesSizeChanged(final long filesSize) {
        // The label update is posted through runOnUiThread, so UploadFilePresenter may report
        // sizes from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (filesSize > 0) {
                    filesSizeView.setVisibility(View.VISIBLE);

                    // Thresholds are inclusive and use 1024 steps: 1024 bytes stays in the bytes
                    // string, 1536 bytes shows 1536/1024f = 1.5 in the kilobytes string, and
                    // 3145728 bytes shows 3.0 in the megabytes string.
                    if (filesSize <= 1024) {
                        filesSizeView.setText(getString(R.string.files_size_bytes, filesSize));
                    } else if (filesSize <= 1024 * 1024) {
                        filesSizeView.setText(getString(R.string.files_size_kilobytes, filesSize / 1024f));
                    } else if (filesSize <= 1024 * 1024 * 1024) {
                        filesSizeView.setText(getString(R.string.files_size_megabytes, filesSize / (1024f * 1024f)));
                    }
                } else {
                    // A zero total hides the label, and INVISIBLE keeps its space so the layout
                    // does not jump.
                    filesSizeView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void addAttachment(String html) {
        // Puts the attachment markup at the cursor, or replaces the text the user has selected.
        comment.getText().replace(comment.getSelectionStart(), comment.getSelectionEnd(), html);
    }

    @Override
    public void removeAttachment(UploadingFileItem item) {
        // Removes both forms an attachment takes in the text: the full markup built from
        // add_attachment with its id and filename, and the bare tag, such as "[42]" for attach_id
        // 42. String.replace removes every occurrence, not just the first.
        String text = comment.getText().toString()
                .replace(getString(R.string.add_attachment, item.attach_id, item.filename), "")
                .replace("[" + item.attach_id + "]", "");

        comment.setText(text);
    }

    @Override
    public void commentError(String message) {
        // An empty message from the presenter falls back to the generic error string.
        Toast.makeText(this, (message.isEmpty() ? getString(R.string.error_message) : message), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void reportSent() {
        closeAllKeyboards();
        Toast.makeText(this, getString(R.string.report_sent), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void closeActivity(int requestCode, int id) {
        closeAllKeyboards();

        Log.d(getClass().getSimpleName(), "closeActivity: " + postPosition + " " + id);

        int position = commentType == EditComment ? postPosition : id;

        setResult(RESULT_OK, new Intent().putExtra("itemPosition", position).putExtra("page", page));
        finish();
    }

    @Override
    public void showToast(@StringRes final int toast) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ExtendedCommentActivity.this, toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Maps commentType to the screen name sent to Analytics, with "ExtendedComment" for any value
     * not listed.
     */
    void sendAnalyticsData() {
        String viewName = "ExtendedComment";

        switch (commentType) {
            case RequestCode:
                viewName = "RequestCode";
                break;

            case Comment:
                viewName = "Comment";
                break;

            case Report:
                viewName = "Report";
                break;

            case EditComment:
                viewName = "EditComment";
                break;

            case PrivateMessage:
                viewName = "PrivateMessage";
                break;

            case ConversationMessage:
                viewName = "ConversationMessage";
                break;

            case Feedback:
                viewName = "Feedback";
                break;

            default:
                break;
        }

        Analytics.openView(this, viewName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home closes the keyboards and finishes directly; the event is still passed on to super.
        if (id == android.R.id.home) {
            closeAllKeyboards();
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeAllKeyboards();
        uploadFilePresenter.cancelAllUploads();
    }
}
