/*
 * Saves the profile fields through the API and uploads an avatar, reporting progress and outcome
 * to an EditProfileInterface view. saveProfile sends a ProfileModel and, on success, stores the
 * email and mobile in DataStorage. uploadAvatar resets the upload controls and keeps an
 * UploadFileModel in uploadingFile. For still images it first loads a Bitmap, shrinks it into the
 * temp file when it is larger than 200 px, then calls upload; other files go straight to upload.
 * cancelUpload, retryUpload and uploadFinish all act on that shared uploadingFile.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import io.meldatix.dieselmobile.interfaces.EditProfileInterface;
import io.meldatix.dieselmobile.models.PreUploadFileModel;
import io.meldatix.dieselmobile.models.ProfileModel;
import io.meldatix.dieselmobile.models.UploadFileModel;
import io.meldatix.dieselmobile.models.responses.AvatarUploadResponse;
import io.meldatix.dieselmobile.models.responses.BaseErrorResponse;
import io.meldatix.dieselmobile.utils.Analytics;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.BitmapUtils;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.utils.ErrorUtils;
import io.meldatix.dieselmobile.utils.ProgressRequestBody;

import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditProfilePresenter {

	private Context context;

	private EditProfileInterface editProfileInterface;

	/**
	 * Recycled and cleared at the start of every uploadAvatar call, then set again from the loaded
	 * bitmap or its scaled copy.
	 */
	private Bitmap originImage; // Current <selected> full size image
	/**
	 * Longest side, in pixels, that is sent unscaled: 800x600 gives max(800,600)=800 > 200 and is
	 * scaled, while 150x200 gives 200 and is not.
	 */
	private final static int avatarMaxSideSize = 200;
	/**
	 * Null before the first upload and after a cancel that came before the picture was ready;
	 * upload stores the network Call in it so cancelUpload can reach it.
	 */
	private UploadFileModel uploadingFile;

	private String mobile;
	private String email;

	public EditProfilePresenter(Context context, EditProfileInterface editProfileInterface) {
		this.context = context;
		this.editProfileInterface = editProfileInterface;
		// Read once here; saveProfile's parameters shadow these fields, so a save updates
		// DataStorage but not these copies.
		email = DataStorage.shared.email;
		mobile = DataStorage.shared.mobile;
	}

	/**
	 * Email and mobile are written to DataStorage only when the reply is 2xx and its body says
	 * success; the username is sent but not stored here.
	 */
	public void saveProfile(String username, final String email, final String mobile) {
		Analytics.userAction(context, "ProfileSave");
		ApiClient.instance.editProfile(new ProfileModel(username, email, mobile), new Callback<BaseErrorResponse>() {
			@Override
			public void onResponse(Call<BaseErrorResponse> call, Response<BaseErrorResponse> response) {
				// Non-2xx replies go to ErrorUtils.checkResponse, whose tokenIsValid hands an
				// error message to the view; tokenIsInvalid does nothing here.
				if (response.isSuccessful()) {
					if (response.body().success) {
						DataStorage.setEmail(email);
						DataStorage.setMobile(mobile);
						editProfileInterface.saveProfileSuccess();
					} else {
						editProfileInterface.saveProfileFailure(response.body().message);
					}
				} else
					ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
						@Override
						public void tokenIsValid(String errorMessage) {
							editProfileInterface.saveProfileFailure(errorMessage);
						}

						@Override
						public void tokenIsInvalid() {
						}
					});
			}

			@Override
			public void onFailure(Call<BaseErrorResponse> call, Throwable t) {
				// Network failures and exceptions are turned into a user message by
				// ErrorUtils.getMessage.
				editProfileInterface.saveProfileFailure(ErrorUtils.getMessage(context, t));
			}
		});
	}

	public void uploadAvatar(PreUploadFileModel preUploadFileModel) {
		// Each attempt starts with cancel and progress shown, retry hidden and the bar at 0.
		editProfileInterface.setCancelVisibility(true);
		editProfileInterface.setProgressVisibility(true);
		editProfileInterface.setRetryVisibility(false);
		editProfileInterface.updateProgress(0);

		uploadingFile = new UploadFileModel(context, preUploadFileModel.path, preUploadFileModel.isTemp);
		// The previous bitmap is released before a new one is loaded.
		if (originImage != null) {
			originImage.recycle();
			originImage = null;
		}

		// Non-images and GIFs are uploaded as they are; other images are loaded as a Bitmap first
		// so they can be shrunk.
		if (!BitmapUtils.isImage(preUploadFileModel.path) || BitmapUtils.isGifImage(preUploadFileModel.path))
			upload(preUploadFileModel);
		else BitmapUtils.imageFromUri(context, preUploadFileModel.path, new SimpleTarget<Bitmap>() {
			@Override
			public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
				// Cancelled before the picture was ready: nothing is sent.
				if (uploadingFile == null) return;
				originImage = bitmap;

				try {
					// Only an existing temp file is overwritten with the scaled PNG; without one
					// the image is uploaded without scaling.
					if (uploadingFile.tempFile != null && uploadingFile.tempFile.exists()) {
						// For example, 1024x768 is scaled because 1024 > 200, while 200x150 is
						// left as loaded.
						if (Math.max(originImage.getWidth(), originImage.getHeight()) > avatarMaxSideSize) {
							originImage = BitmapUtils.scaleImage(originImage, avatarMaxSideSize);
							FileOutputStream out = new FileOutputStream(uploadingFile.tempFile);
							// The boolean from compress is only logged; PNG is lossless, so the
							// quality value 100 has no effect.
							Log.d("uploadAvatar", "compress: " + originImage.compress(Bitmap.CompressFormat.PNG, 100, out));
							out.flush();
							out.close();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					// On a write error the temp file is deleted and the code still goes on to
					// upload below.
					uploadingFile.deleteTempFile();
				}

				upload(preUploadFileModel);
			}
		});
	}

	/**
	 * Requires uploadingFile to be set. The file is wrapped in a ProgressRequestBody and sent as
	 * the multipart field "file" under its own name.
	 */
	private void upload(final PreUploadFileModel preUploadFileModel) {
		ProgressRequestBody requestFile = new ProgressRequestBody(uploadingFile.getFile(), new ProgressRequestBody.UploadCallbacks() {
			@Override
			public void onProgressUpdate(int percentage) {
				editProfileInterface.updateProgress(percentage);
			}

			@Override
			public void onFinish() {
				Log.d("ProgressRequestBody", "onFinish");
			}
		});
		MultipartBody.Part body = MultipartBody.Part.createFormData("file", uploadingFile.getFile().getName(), requestFile);

		uploadingFile.call = ApiClient.instance.uploadAvatar(body, new Callback<AvatarUploadResponse>() {
			@Override
			public void onResponse(Call<AvatarUploadResponse> call, Response<AvatarUploadResponse> response) {
				// Success needs both a 2xx status and success=true; the view then hides all upload
				// controls and gets avatar_url.
				if (response.isSuccessful() && response.body().success) {
					editProfileInterface.setCancelVisibility(false);
					editProfileInterface.setProgressVisibility(false);
					editProfileInterface.setRetryVisibility(false);
					editProfileInterface.uploadSuccess(response.body().avatar_url);
				} else
					ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
						@Override
						public void tokenIsValid(String errorMessage) {
							showUploadError(preUploadFileModel.path, errorMessage);
						}

						@Override
						public void tokenIsInvalid() {
							// An invalid token ends the upload through cancelUpload, which deletes
							// the temp file and cancels the call.
							cancelUpload();
						}
					});
				// Runs after both success and error replies, so the temp file is removed after
				// every completed request.
				uploadFinish();
			}

			@Override
			public void onFailure(Call<AvatarUploadResponse> call, Throwable t) {
				// A cancelled call reports the literal "Canceled", which showUploadError checks to
				// keep retry hidden.
				showUploadError(preUploadFileModel.path, call.isCanceled() ? "Canceled" : ErrorUtils.getMessage(context, t));
				uploadFinish();
			}
		});
	}

	private void showUploadError(Uri uri, String errorMessage) {
		editProfileInterface.setCancelVisibility(false);
		editProfileInterface.setProgressVisibility(false);
		// Retry is offered for every error text except exactly "Canceled".
		editProfileInterface.setRetryVisibility(!errorMessage.equals("Canceled"));
		editProfileInterface.uploadError(uri, errorMessage);
	}

	/**
	 * Deletes the temp file before cancelling, so a later retryUpload may find no temp file to
	 * rescale. Before the picture is ready there is no call yet: the upload is dropped instead.
	 */
	public void cancelUpload() {
		// Does nothing when no upload exists.
		if (uploadingFile != null) {
			uploadingFile.deleteTempFile();
			// Retrofit delivers onFailure for a cancelled call, and the "Canceled" error is shown
			// there; with no call yet, the same error is shown here directly.
			if (uploadingFile.call != null) uploadingFile.call.cancel();
			else {
				showUploadError(uploadingFile.uri, "Canceled");
				uploadingFile = null;
			}
		}
	}

	public void retryUpload() {
		// Restarts the whole flow, including scaling, from the stored uri and isTemp; does nothing
		// after a cancel that cleared uploadingFile.
		if (uploadingFile != null) uploadAvatar(new PreUploadFileModel(uploadingFile.uri, uploadingFile.isTemp));
	}

	private void uploadFinish() {
		// The null check covers uploadingFile having been cleared.
		if (uploadingFile != null) uploadingFile.deleteTempFile();
	}
}
