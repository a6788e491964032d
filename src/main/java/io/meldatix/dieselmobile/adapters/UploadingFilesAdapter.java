/*
 * Keeps an in-memory list of attachment rows and shows each as a thumbnail in a RecyclerView; each
 * row moves from uploading to failed or uploaded. Upload code reports size, progress, errors and
 * success through the public methods, keyed by the file's Uri. Each of those methods updates the
 * matching item, and all but setItemUploadFileSize post a change notice to the UI thread through
 * the Activity that context must be. New rows are always prepended. What a tap does depends on the
 * row's status, and holders tracks attached rows so progress can be drawn without a rebind.
 */
package io.meldatix.dieselmobile.adapters;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.items.UploadingFileItem;
import io.meldatix.dieselmobile.models.PreUploadFileModel;
import io.meldatix.dieselmobile.models.requests.AttachmentRequest;
import io.meldatix.dieselmobile.models.responses.BaseErrorResponse;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.BitmapUtils;
import io.meldatix.dieselmobile.utils.views.CircleProgressBar;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

// Item status values: 1 = uploading, 2 = failed, 3 = uploaded.
public class UploadingFilesAdapter extends RecyclerView.Adapter<UploadingFilesAdapter.ViewHolder> {

	/**
	 * Cast to Activity by every upload-event method that posts a notice, so it must be an Activity
	 * there.
	 */
	private Context context;
	private Callback callback;
	/**
	 * Index chosen in the attachment dialog; set back to 0 each time the dialog opens and read by
	 * its positive button.
	 */
	private int attachDialogSelectedItem = 0;
	/**
	 * Adapter positions are indexes into this list, so any outside change to it needs a matching
	 * notify call.
	 */
	public List<UploadingFileItem> uploadingFiles = new ArrayList<>();
	/**
	 * Holders currently attached to the window, kept in step by the attach and detach callbacks
	 * below.
	 */
	private List<ViewHolder> holders = new ArrayList<>();

	public UploadingFilesAdapter(Context context, Callback callback) {
		this.context = context;
		this.callback = callback;
	}

	/**
	 * Prepends items that are already uploaded, which shifts every existing row down by the count.
	 * For example, adding 2 items to a list of 3 moves the old rows to positions 2 to 4. The
	 * notice is sent directly rather than posted, so callers must already be on the UI thread.
	 */
	public void addUploadedFiles(List<UploadingFileItem> _uploadingFiles) {
		uploadingFiles.addAll(0, _uploadingFiles);
		notifyItemRangeInserted(0, _uploadingFiles.size());
	}

	/**
	 * Wraps each model's path and isTemp in a new item, then prepends the whole batch in the given
	 * order.
	 */
	public void addFilesToUpload(List<PreUploadFileModel> paths) {
		List<UploadingFileItem> tempItems = new ArrayList<>();
		for (PreUploadFileModel p : paths) {
			tempItems.add(new UploadingFileItem(p.path, p.isTemp));
		}
		uploadingFiles.addAll(0, tempItems);
		notifyItemRangeInserted(0, tempItems.size());
	}

	/**
	 * Acts on the first item whose filePath is the very Uri object passed, since == compares
	 * references. If nothing matches, nothing changes.
	 */
	public void removeFileToUpload(Uri path) {
		for (UploadingFileItem i : uploadingFiles) {
			if (i.filePath == path) {
				// The position is read before the removal, because indexOf no longer finds the
				// item afterwards.
				final int pos = uploadingFiles.indexOf(i);
				uploadingFiles.remove(i);
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						notifyItemRemoved(pos);
					}
				});
				// Runs on the caller's thread, while the removal notice itself is posted.
				if (uploadingFiles.size() == 0) callback.setRecyclerViewVisible(false);
				break;
			}
		}
	}

	/**
	 * Updates fileSize on every matching item, since the loop does not break, and sends no notice.
	 */
	public void setItemUploadFileSize(Uri path, long progress) {
		for (UploadingFileItem i : uploadingFiles) {
			if (i.filePath == path) {
				i.fileSize = progress;
			}
		}
	}

	/**
	 * The first report for an item not yet marked uploading, such as a retry after a failure,
	 * changes its status and rebinds the row. Later reports only move the bar of the attached
	 * holder.
	 */
	public void itemUploadProgressChange(Uri path, int progress) {
		for (UploadingFileItem i : uploadingFiles) {
			if (i.filePath == path) {
				i.progress = progress;
				final int pos = uploadingFiles.indexOf(i);
				if (i.status != UploadingFileItem.Uploading) {
					i.status = UploadingFileItem.Uploading;
					((Activity) context).runOnUiThread(
							new Runnable() {
								@Override
								public void run() {
									notifyItemChanged(pos);
								}
							}
					);
				} else {
					// Only attached holders are searched, on the UI thread that attaches and
					// detaches them. An off-screen row gets its progress from the item when it is
					// next bound.
					((Activity) context).runOnUiThread(
							new Runnable() {
								@Override
								public void run() {
									for (ViewHolder h : holders) {
										// Compares against the position captured when the report
										// came in, not when the Runnable runs.
										if(h.getAdapterPosition() == pos) {
											h.progressBar.setProgress(progress);
											break;
										}
									}
								}
							}
					);
				}
				break;
			}
		}
	}

	/**
	 * Only the exact string "Canceled" removes the row; any other text marks it failed. error must
	 * be non-null because equals is called on it.
	 */
	public void itemUploadError(Uri path, String error) {
		for (UploadingFileItem i : uploadingFiles) {
			if (i.filePath == path) {
				final int pos = uploadingFiles.indexOf(i);
				// A cancel removes the row outright instead of marking it failed; the removal and its
				// notice are posted to the UI thread like the other notices.
				if (error.equals("Canceled")) {
					// This final copy is what the Runnable removes, so the item stays in the list
					// until the UI thread runs it.
					final UploadingFileItem canceled = i;
					((Activity) context).runOnUiThread(
							new Runnable() {
								@Override
								public void run() {
									uploadingFiles.remove(canceled);
									notifyItemRemoved(pos);
								}
							}
					);
				} else {
					i.status = UploadingFileItem.Error;
					((Activity) context).runOnUiThread(
							new Runnable() {
								@Override
								public void run() {
									notifyItemChanged(pos);
								}
							}
					);
				}
				break;
			}
		}
	}

	/**
	 * The stored attach_id and filename are later used by the tap dialog, the delete request and
	 * the clipboard text.
	 */
	public void itemUploadSuccess(Uri path, final int attach_id, String filename) {
		for (UploadingFileItem i : uploadingFiles) {
			if (i.filePath == path) {
				final int pos = uploadingFiles.indexOf(i);
				i.status = UploadingFileItem.Done;
				i.attach_id = attach_id;
				i.filename = filename;
				((Activity) context).runOnUiThread(
						new Runnable() {
							@Override
							public void run() {
								notifyItemChanged(pos);
							}
						}
				);
				break;
			}
		}
	}

	@Override
	public int getItemViewType(int position) {
		// The view type is the status, so changing an item's status and notifying makes
		// RecyclerView bind a holder of the matching type.
		return uploadingFiles.get(position).status;
	}

	@Override
	public UploadingFilesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// Every status inflates the same layout; the differences between statuses are applied in
		// onBindViewHolder.
		return new UploadingFilesAdapter.ViewHolder(inflater.inflate(R.layout.item_uploading_file, parent, false));
	}

	@Override public void onViewAttachedToWindow(UploadingFilesAdapter.ViewHolder holder) {
		super.onViewAttachedToWindow(holder);
		Log.d("uploadProgressUpdated", "onViewAttachedToWindow: " + holder.getAdapterPosition());
		// The list that itemUploadProgressChange searches for a row to redraw.
		holders.add(holder);
	}

	@Override public void onViewDetachedFromWindow(UploadingFilesAdapter.ViewHolder holder) {
		super.onViewDetachedFromWindow(holder);
		Log.d("uploadProgressUpdated", "onViewDetachedFromWindow: " + holder.getAdapterPosition());
		holders.remove(holder);
	}

	/**
	 * Binds the thumbnail and sets both listeners, then shows the overlays for the item's status.
	 * The listeners look up the item when they fire rather than when they are bound.
	 */
	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		holder.updatePicture(uploadingFiles.get(position).filePath);
		holder.picture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// -1 means the holder no longer maps to an adapter position, so there is no item
				// to act on.
				if(holder.getAdapterPosition() == -1) return;
				final UploadingFileItem item = uploadingFiles.get(holder.getAdapterPosition());
				switch (item.status) {
					case UploadingFileItem.Uploading:
						callback.cancelUpload(item.filePath);
						break;
					case UploadingFileItem.Error:
						callback.retryUpload(item.filePath, item.isTemp);
						break;
					case UploadingFileItem.Done:
						attachDialogSelectedItem = 0;
						new AlertDialog.Builder(context)
								.setSingleChoiceItems(R.array.attachment_dialog_items, attachDialogSelectedItem, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										attachDialogSelectedItem = i;
									}
								})
								.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										// Choice 0 inserts the tag text into the host; for
										// example, attach_id 42 gives "\n[42]\n". Any other choice
										// asks the server to delete the attachment.
										if (attachDialogSelectedItem == 0)
											callback.addAttachment("\n[" + item.attach_id + "]\n");
										else {
											ApiClient.instance.deleteAttachment(new AttachmentRequest(context.getString(R.string.add_attachment, item.attach_id, item.filename)), new retrofit2.Callback<BaseErrorResponse>() {
												@Override
												public void onResponse(Call<BaseErrorResponse> call, Response<BaseErrorResponse> response) {
													// Only a successful HTTP response whose body also
													// reports success removes the row. For any other
													// response, && skips the body check and a toast is
													// shown.
													if (response.isSuccessful() && response.body().success) {
														// Reads the item's index when the response
														// arrives, so a row that moved, or whose holder was
														// recycled, meanwhile is still the one removed.
														int index = uploadingFiles.indexOf(item);
														uploadingFiles.remove(item);
														notifyItemRemoved(index);
														if (uploadingFiles.size() == 0)
															callback.setRecyclerViewVisible(false);
														callback.removeAttachment(item);
													} else
														Toast.makeText(context, R.string.cant_delete_attachment, Toast.LENGTH_SHORT).show();
												}

												@Override
												public void onFailure(Call<BaseErrorResponse> call, Throwable t) {
													Toast.makeText(context, R.string.cant_delete_attachment, Toast.LENGTH_SHORT).show();
												}
											});
										}
									}
								})
								.setNegativeButton(R.string.cancel, null)
								.show();
						break;
				}
			}
		});
		holder.picture.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning false leaves the long press unconsumed, as it does for uploading rows.
				if(holder.getAdapterPosition() == -1) return false;
				UploadingFileItem item = uploadingFiles.get(holder.getAdapterPosition());
				switch (item.status) {
					case UploadingFileItem.Uploading:
						return false;
					case UploadingFileItem.Error:
						callback.removeAttachment(item);
						uploadingFiles.remove(item);
						notifyItemRemoved(holder.getAdapterPosition());
						if (uploadingFiles.size() == 0)
							callback.setRecyclerViewVisible(false);
						return true;
					case UploadingFileItem.Done:
						ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
						// The same tag text that choice 0 of the dialog inserts.
						ClipData clip = ClipData.newPlainText("Attachment", "\n[" + item.attach_id + "]\n");
						clipboard.setPrimaryClip(clip);
						Toast.makeText(context, R.string.copy_to_clipboard, Toast.LENGTH_SHORT).show();
						return true;
				}
				return false;
			}
		});

		// The Uploading case takes the progress from the item, so a recycled or rebound row shows
		// the latest value.
		switch (uploadingFiles.get(position).status) {
			case UploadingFileItem.Uploading:
				holder.progressBar.setProgress(uploadingFiles.get(position).progress);
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.cancel.setVisibility(View.VISIBLE);
				holder.retry.setVisibility(View.GONE);
				holder.background.setVisibility(View.VISIBLE);
				break;
			case UploadingFileItem.Error:
				holder.progressBar.setVisibility(View.GONE);
				holder.cancel.setVisibility(View.GONE);
				holder.retry.setVisibility(View.VISIBLE);
				holder.background.setVisibility(View.VISIBLE);
				break;
			case UploadingFileItem.Done:
				holder.progressBar.setVisibility(View.GONE);
				holder.cancel.setVisibility(View.GONE);
				holder.retry.setVisibility(View.GONE);
				holder.background.setVisibility(View.GONE);
				break;
		}
	}

	@Override
	public int getItemCount() {
		return uploadingFiles.size();
	}

	/**
	 * Implemented by the host, which owns upload jobs and the message text the tags go into.
	 */
	public interface Callback {
		void setRecyclerViewVisible(boolean status);

		void cancelUpload(Uri filePath);

		void retryUpload(Uri filePath, boolean isTemp);

		void addAttachment(String attachment);

		void removeAttachment(UploadingFileItem item);
	}

	public class ViewHolder extends RecyclerView.ViewHolder {

		SimpleDraweeView picture;
		View cancel;
		View retry;
		public CircleProgressBar progressBar;
		View background;

		public ViewHolder(View view) {
			super(view);
			picture = (SimpleDraweeView) view.findViewById(R.id.picture);
			cancel = view.findViewById(R.id.cancel);
			retry = view.findViewById(R.id.retry);
			progressBar = (CircleProgressBar) view.findViewById(R.id.progressBar);
			background = view.findViewById(R.id.circle_background);
		}

		/**
		 * Decodes the image at an 80 dp square and passes the old controller on to the new one.
		 */
		public void updatePicture(Uri uri) {
			int size = BitmapUtils.dp2px(itemView.getContext(), 80);
			ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).
					setResizeOptions(new ResizeOptions(size, size)).build();
			PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
			controllerBuilder.setImageRequest(request);
			controllerBuilder.setOldController(picture.getController());
			picture.setController(controllerBuilder.build());
		}
	}
}
