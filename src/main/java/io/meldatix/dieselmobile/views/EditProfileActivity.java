/*
 * Shows the user's profile for editing, filled from the launching intent's extras, and reports
 * back to the caller through result codes. Picking an avatar in AttachmentsDialog starts
 * EditProfilePresenter.uploadAvatar. The presenter then drives the progress, cancel and retry
 * views through the EditProfileInterface callbacks. Leaving by back or the toolbar home button
 * compares the fields with their starting values and, if any differ, asks whether to save; a
 * successful save returns the edited values with ProfileEdited. Logout calls ApiClient directly
 * and returns LogOut.
 */
package io.meldatix.dieselmobile.views;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.interfaces.EditProfileInterface;
import io.meldatix.dieselmobile.models.PreUploadFileModel;
import io.meldatix.dieselmobile.models.responses.BaseErrorResponse;
import io.meldatix.dieselmobile.presenters.EditProfilePresenter;
import io.meldatix.dieselmobile.utils.Analytics;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.utils.fresco.FrescoUtils;
import io.meldatix.dieselmobile.utils.views.CircleProgressBar;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditProfileActivity extends BaseActivity implements EditProfileInterface,
        AttachmentsDialog.OnItemSelectListener {
    /**
     * Result codes passed to setResult, so the caller can tell a logout, a saved profile edit and
     * an avatar-only change apart.
     */
    public static final int LogOut = 961;
    public static final int ProfileEdited = 392;
    public static final int AvatarUpdated = 344;

    /**
     * Request code that callers use when starting this screen for a result; the screen also uses
     * it when starting ChangeNumberActivity for a result.
     */
    public static final int RequestCode = 783;
    Toolbar toolbar;
    TextView usernameTextView;
    EditText editPhone;
    EditText editEmail;
    View changePassword;
    View changePhone;
    View logout;
    EditText editUsername;
    TextView subtitle;
    View avatarLayout;
    View cancel;
    View retry;
    CircleProgressBar progressBar;
    SimpleDraweeView avatar;
    /**
     * Starting values taken from the extras; isProfileChanged compares the edit fields against
     * them, and avatarUrl is redrawn when an upload fails.
     */
    String username;
    EditProfilePresenter presenter;
    String avatarUrl;
    String mobile;
    String email;
    String group;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        Analytics.openView(this);

        // Without extras these fields stay null, and since a String never equals null,
        // isProfileChanged then reports a change even for empty fields.
        if (getIntent().getExtras() != null) {
            avatarUrl = getIntent().getExtras().getString("avatarUrl", "");
            username = getIntent().getExtras().getString("username", "");
            email = getIntent().getExtras().getString("email", "");
            mobile = getIntent().getExtras().getString("mobile", "");
            group = getIntent().getExtras().getString("group", "");
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));
        toolbar.setTitle(R.string.edit_profile);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Created before the click listeners that call it are attached, so cancel and retry always
        // have a presenter.
        presenter = new EditProfilePresenter(this, this);

        avatar = (SimpleDraweeView) findViewById(R.id.avatar);
        avatarLayout = findViewById(R.id.avatarLayout);
        cancel = findViewById(R.id.cancel);
        retry = findViewById(R.id.retry);
        progressBar = (CircleProgressBar) findViewById(R.id.progressBar);
        changePassword = findViewById(R.id.changePassword);
        changePhone = findViewById(R.id.changeNumber);
        logout = findViewById(R.id.logout);
        usernameTextView = (TextView) findViewById(R.id.username);
        subtitle = (TextView) findViewById(R.id.subtitle);
        editPhone = (EditText) findViewById(R.id.editPhone);
        editEmail = (EditText) findViewById(R.id.editEmail);
        editUsername = (EditText) findViewById(R.id.editUsername);

        usernameTextView.setText(username);
        subtitle.setText(R.string.change_photo);
        editPhone.setText(mobile);
        editEmail.setText(email);
        editUsername.setText(username);
        FrescoUtils.setUpDrawee(avatar, avatarUrl, 1f);

        avatarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AttachmentsDialog.showSingleChooseDialog(getSupportFragmentManager());
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.cancelUpload();
            }
        });
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.retryUpload();
            }
        });
        changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(EditProfileActivity.this, ChangePasswordActivity.class));
            }
        });
        changePhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EditProfileActivity.this, ChangeNumberActivity.class);
                // Sends the mobile held in DataStorage's profile, not the editPhone text, so an
                // unsaved edit of the number is not passed on.
                intent.putExtra("mobile", DataStorage.get().profile.mobile);
                startActivityForResult(intent, RequestCode);
            }
        });

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.userAction(EditProfileActivity.this, "logout");
                Analytics.openView(EditProfileActivity.this, "Settings");

                // Only a successful HTTP response whose body reports success clears stored session
                // data and closes with LogOut. Any other response shows a server error, and a
                // network failure shows a connection error; both leave the user on this screen.
                ApiClient.instance.logout(new Callback<BaseErrorResponse>() {
                    @Override
                    public void onResponse(Call<BaseErrorResponse> call, Response<BaseErrorResponse> response) {
                        if (response.isSuccessful() && response.body().success) {
                            DataStorage.logOut();
                            setResult(LogOut);
                            finish();
                        } else {
                            Toast.makeText(EditProfileActivity.this, R.string.server_error, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseErrorResponse> call, Throwable t) {
                        Toast.makeText(EditProfileActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                    }

                });
            }
        });
    }

    /**
     * A confirmed number change comes back with the new number, which replaces the starting one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RequestCode && resultCode == RESULT_OK && data != null) {
            mobile = data.getStringExtra("mobile");
            editPhone.setText(mobile);
        }
    }

    @Override
    public void saveProfileSuccess() {
        Toast.makeText(this, R.string.profile_edited, Toast.LENGTH_SHORT).show();
        // Returns the fields as typed plus the unchanged avatarUrl and group, so the caller can
        // refresh its display from the extras alone.
        setResult(ProfileEdited,
                new Intent()
                        .putExtra("avatarUrl", avatarUrl)
                        .putExtra("username", editUsername.getText().toString())
                        .putExtra("email", editEmail.getText().toString())
                        .putExtra("mobile", editPhone.getText().toString())
                        .putExtra("group", group));
        finish();
    }

    @Override
    public void saveProfileFailure(String error) {
        // The screen closes on failure too, so the unsaved edits are lost after the toast.
        Toast.makeText(this, R.string.profile_edit_error, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void setCancelVisibility(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden button takes no layout space.
        cancel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setProgressVisibility(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setRetryVisibility(boolean visible) {
        retry.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateProgress(int progress) {
        progressBar.setProgress(progress);
    }

    @Override
    public void uploadSuccess(String url) {
        // Redraws the avatar from the uploaded URL after clearing cached images. It sets
        // AvatarUpdated without finishing, so a later save or logout result replaces this code.
        FrescoUtils.clearCashAndUpdateDrawee(avatar, url, url);
        setResult(AvatarUpdated);
    }

    @Override
    public void uploadError(Uri uri, String error) {
        // Hands the failed file's uri and the starting avatarUrl to FrescoUtils to redraw the
        // avatar; no message is shown here.
        FrescoUtils.clearCashAndUpdateDrawee(avatar, uri, avatarUrl);
    }

    @Override
    public void onItemsSelected(List<Uri> files) {
        // Only the first Uri is used, and an empty list would throw IndexOutOfBoundsException. The
        // second PreUploadFileModel argument is false here and true for camera captures. The
        // upload starts before the preview switches to the local file.
        presenter.uploadAvatar(new PreUploadFileModel(files.get(0), false));
        FrescoUtils.clearCashAndUpdateDrawee(avatar, avatarUrl, files.get(0));
    }

    @Override
    public void onItemFromCameraSelected(Uri file) {
        presenter.uploadAvatar(new PreUploadFileModel(file, true));
        FrescoUtils.clearCashAndUpdateDrawee(avatar, avatarUrl, file);
    }

    @Override
    public void onBackPressed() {
        // Unchanged fields leave normally; changed ones go through the save prompt instead of
        // closing.
        if (isProfileChanged()) {
            finishEdit();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Same rule as back: with changes, the prompt decides whether the screen closes
                // and how.
                if (isProfileChanged()) {
                    finishEdit();
                } else {
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void finishEdit() {
        // Yes hands the values to presenter.saveProfile, and the screen then closes only from
        // saveProfileSuccess or saveProfileFailure. No finishes at once without saving, and no
        // result code is set.
        new AlertDialog.Builder(this)
                .setMessage(R.string.save_changes)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.saveProfile(editUsername.getText().toString(), editEmail.getText().toString(), editPhone.getText().toString());
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Exact text comparison: a typed and then removed character counts as unchanged, but a
     * trailing space counts as a change. The avatar is not checked here because uploads report
     * separately through AvatarUpdated.
     */
    private boolean isProfileChanged() {
        return !editUsername.getText().toString().equals(username)
                || !editEmail.getText().toString().equals(email)
                || !editPhone.getText().toString().equals(mobile);
    }
}
