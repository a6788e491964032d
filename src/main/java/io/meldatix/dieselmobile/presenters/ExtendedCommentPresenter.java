/*
 * Validates and sends texts to the server: post comments, comment edits, reports, private messages
 * and feedback, each through its own ApiClient call with the same callback pattern. Each method
 * first checks the required fields and, if one is empty, reports a string-resource error to
 * ExtendedCommentInterface without sending anything. A 2xx reply with success=true shows a toast
 * and closes the activity with the returned comment_id and postPosition; report calls reportSent
 * instead. Other replies go through ErrorUtils.checkResponse, and network failures through
 * ErrorUtils.getMessage, and both end in commentError. Text and attached files are packed by
 * building a CommentModel.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;
import android.os.Build;
import android.util.Patterns;

import io.meldatix.dieselmobile.BuildConfig;
import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.items.UploadingFileItem;
import io.meldatix.dieselmobile.interfaces.ExtendedCommentInterface;
import io.meldatix.dieselmobile.models.CommentModel;
import io.meldatix.dieselmobile.models.requests.FeedbackMessageRequest;
import io.meldatix.dieselmobile.models.requests.PrivateMessageRequest;
import io.meldatix.dieselmobile.models.responses.CommentResponse;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.ErrorUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ExtendedCommentPresenter {

	private ExtendedCommentInterface extendedCommentInterface;

	private Context context;

	public ExtendedCommentPresenter(Context context, ExtendedCommentInterface extendedCommentInterface) {
		this.context = context;
		this.extendedCommentInterface = extendedCommentInterface;
	}

	/**
	 * Empty text is rejected even when files are attached, unlike sendMessage(int, ...).
	 */
	public void sendComment(int post_id, String comment, List<UploadingFileItem> uploadingFiles) {
		if (comment.isEmpty())
			extendedCommentInterface.commentError(context.getString(R.string.comment_is_empty));
		else
			ApiClient.instance.sendComment(post_id, new CommentModel(context, comment, uploadingFiles, null), new Callback<CommentResponse>() {
				@Override
				public void onResponse(Call<CommentResponse> call, Response<CommentResponse> response) {
					// When checkResponse reports an invalid token, tokenIsInvalid does nothing
					// here, so the view gets no commentError for that case.
					if (response.isSuccessful() && response.body().success) {
						// The toast depends on the premoderation flag in the reply.
						extendedCommentInterface.showToast(response.body().premoderation ?
								R.string.comment_sent_premoderation : R.string.comment_sent);
						extendedCommentInterface.closeActivity(response.body().comment_id, response.body().postPosition);
					} else
						ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
							@Override
							public void tokenIsValid(String errorMessage) {
								extendedCommentInterface.commentError(errorMessage);
							}

							@Override
							public void tokenIsInvalid() {
							}
						});
				}

				@Override
				public void onFailure(Call<CommentResponse> call, Throwable t) {
					extendedCommentInterface.commentError(ErrorUtils.getMessage(context, t));
				}
			});
	}

	/**
	 * Sends the raw text with no attachments; success calls reportSent and leaves the activity
	 * open.
	 */
	public void report(int postId, String comment) {
		if (comment.isEmpty())
			extendedCommentInterface.commentError(context.getString(R.string.comment_is_empty));
		else
			ApiClient.instance.report(postId, comment, new Callback<CommentResponse>() {
				@Override
				public void onResponse(Call<CommentResponse> call, Response<CommentResponse> response) {
					if (response.isSuccessful() && response.body().success) {
						extendedCommentInterface.reportSent();
					} else
						ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
							@Override
							public void tokenIsValid(String errorMessage) {
								extendedCommentInterface.commentError(errorMessage);
							}

							@Override
							public void tokenIsInvalid() {
							}
						});
				}

				@Override
				public void onFailure(Call<CommentResponse> call, Throwable t) {
					extendedCommentInterface.commentError(ErrorUtils.getMessage(context, t));
				}
			});
	}

	/**
	 * Same checks and packing as sendComment, but the text goes to the update endpoint and the
	 * toast is comment_updated.
	 */
	public void updateComment(int post_id, String comment, List<UploadingFileItem> uploadingFiles) {
		if (comment.isEmpty())
			extendedCommentInterface.commentError(context.getString(R.string.comment_is_empty));
		else
			ApiClient.instance.updateComment(post_id, new CommentModel(context, comment, uploadingFiles, null), new Callback<CommentResponse>() {
				@Override
				public void onResponse(Call<CommentResponse> call, Response<CommentResponse> response) {
					if (response.isSuccessful() && response.body().success) {
						extendedCommentInterface.showToast(R.string.comment_updated);
						extendedCommentInterface.closeActivity(response.body().comment_id,
								response.body().postPosition);
					} else
						ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
							@Override
							public void tokenIsValid(String errorMessage) {
								extendedCommentInterface.commentError(errorMessage);
							}

							@Override
							public void tokenIsInvalid() {
							}
						});
				}

				@Override
				public void onFailure(Call<CommentResponse> call, Throwable t) {
					extendedCommentInterface.commentError(ErrorUtils.getMessage(context, t));
				}
			});
	}

	public void sendMessage(String userName, String subject, String text, List<UploadingFileItem> uploadingFiles) {
		// Both subject and text are required, so attachments alone are not enough in this
		// overload.
		if (subject.isEmpty() || text.isEmpty())
			extendedCommentInterface.commentError(context.getString(R.string.field_is_empty_error));
		else {
			// The CommentModel is built only to get the message and attachments that
			// PrivateMessageRequest takes.
			CommentModel commentModel = new CommentModel(context, text, uploadingFiles, null);
			ApiClient.instance.sendPrivateMessage(new PrivateMessageRequest(userName, subject, commentModel.message, commentModel.attachments), new Callback<CommentResponse>() {
				@Override
				public void onResponse(Call<CommentResponse> call, Response<CommentResponse> response) {
					if (response.isSuccessful() && response.body().success) {
						extendedCommentInterface.showToast(R.string.comment_sent);
						extendedCommentInterface.closeActivity(response.body().comment_id, response.body().postPosition);
					} else
						ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
							@Override
							public void tokenIsValid(String errorMessage) {
								extendedCommentInterface.commentError(errorMessage);
							}

							@Override
							public void tokenIsInvalid() {
							}
						});
				}

				@Override
				public void onFailure(Call<CommentResponse> call, Throwable t) {
					extendedCommentInterface.commentError(ErrorUtils.getMessage(context, t));
				}
			});
		}
	}

	public void sendMessage(int userId, String text, List<UploadingFileItem> uploadingFiles) {
		// Text may be empty if at least one file is attached: "" with one file passes, while ""
		// with a null or empty list is rejected.
		if (text.isEmpty() && (uploadingFiles == null || uploadingFiles.isEmpty()))
			extendedCommentInterface.commentError(context.getString(R.string.field_is_empty_error));
		else {
			CommentModel commentModel = new CommentModel(context, text, uploadingFiles, null);
			ApiClient.instance.sendPrivateMessage(new PrivateMessageRequest(userId, commentModel.message, commentModel.attachments), new Callback<CommentResponse>() {
				@Override
				public void onResponse(Call<CommentResponse> call, Response<CommentResponse> response) {
					if (response.isSuccessful() && response.body().success) {
						extendedCommentInterface.showToast(R.string.comment_sent);
						extendedCommentInterface.closeActivity(response.body().comment_id, response.body().postPosition);
					} else
						ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
							@Override
							public void tokenIsValid(String errorMessage) {
								extendedCommentInterface.commentError(errorMessage);
							}

							@Override
							public void tokenIsInvalid() {
							}
						});
				}

				@Override
				public void onFailure(Call<CommentResponse> call, Throwable t) {
					extendedCommentInterface.commentError(ErrorUtils.getMessage(context, t));
				}
			});
		}
	}

	public void sendFeedback(String subject, String text, List<UploadingFileItem> uploadingFiles) {
		// A null email skips both email checks in the full overload.
		sendFeedback(null, subject, text, uploadingFiles);
	}

	public void sendFeedback(String email, String subject, String text, List<UploadingFileItem> uploadingFiles) {
		// && binds tighter than ||, so this reads (email non-null and empty) or subject empty or
		// text empty: email null with subject "a" and text "b" passes, while email "" fails. A
		// non-null email must also match Patterns.EMAIL_ADDRESS.
		if (email != null && email.isEmpty() || subject.isEmpty() || text.isEmpty())
			extendedCommentInterface.commentError(context.getString(R.string.field_is_empty_error));
		else if (email != null && !Patterns.EMAIL_ADDRESS.matcher(email).matches())
			extendedCommentInterface.commentError(context.getString(R.string.email_is_not_valid));
		else {
			// The message is the feedback_footer format filled with the user text, then
			// manufacturer, model, OS release, OS codename, app version name and version code;
			// this order must match the placeholders in that resource.
			CommentModel commentModel = new CommentModel(context, context.getString(R.string.feedback_footer,
					text,
					Build.MANUFACTURER,
					Build.MODEL,
					Build.VERSION.RELEASE,
					AppInfoPresenter.osCodename(),
					BuildConfig.VERSION_NAME,
					BuildConfig.VERSION_CODE
					), uploadingFiles, null);

			ApiClient.instance.sendFeedback(new FeedbackMessageRequest(email, subject, commentModel.message, commentModel.attachments), new Callback<CommentResponse>() {
				@Override
				public void onResponse(Call<CommentResponse> call, Response<CommentResponse> response) {
					if (response.isSuccessful() && response.body().success) {
						extendedCommentInterface.showToast(R.string.feedback_sent);
						extendedCommentInterface.closeActivity(response.body().comment_id, response.body().postPosition);
					} else
						ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
							@Override
							public void tokenIsValid(String errorMessage) {
								extendedCommentInterface.commentError(errorMessage);
							}

							@Override
							public void tokenIsInvalid() {
							}
						});
				}

				@Override
				public void onFailure(Call<CommentResponse> call, Throwable t) {
					extendedCommentInterface.commentError(ErrorUtils.getMessage(context, t));
				}
			});
		}
	}
}
