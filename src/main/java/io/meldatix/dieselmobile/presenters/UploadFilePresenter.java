/*
 * Takes file Uris, skips any already queued or already shown in the list, and uploads the rest one
 * after another through ApiClient as multipart form data, shrinking still non-GIF images whose
 * longer side is over 1280 first. A running byte total, filesSize, is checked against a 2 MB cap
 * before each send and lowered again on error, failure, cancel or attachment removal. The files
 * queue holds pending uploads, uploadingFiles holds started ones, and filesIsUploading keeps a
 * second upload chain from starting. In multi mode results go to the adapter and
 * MultiFileUploadCallback, so setRecyclerView must be called before any upload; in single mode
 * they go to SingleFileUploadCallback.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.UploadingFilesAdapter;
import io.meldatix.dieselmobile.adapters.items.UploadingFileItem;
import io.meldatix.dieselmobile.models.PreUploadFileModel;
import io.meldatix.dieselmobile.models.UploadFileModel;
import io.meldatix.dieselmobile.models.responses.UploadFileResponse;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.BitmapUtils;
import io.meldatix.dieselmobile.utils.ErrorUtils;
import io.meldatix.dieselmobile.utils.ProgressRequestBody;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadFilePresenter implements UploadingFilesAdapter.Callback {
    private Context context;
    private RecyclerView recyclerView;
    private UploadingFilesAdapter adapter;
    private static final int SingleFileUpload = 0;
    private static final int MultiFileUpload = 1;
    /**
     * Set once by the constructor to SingleFileUpload or MultiFileUpload; every branch on it picks
     * which callback receives events.
     */
    private int type;

    private MultiFileUploadCallback multiFileUploadCallback;
    private SingleFileUploadCallback singleFileUploadCallback;

    /**
     * Bytes counted toward the cap: started uploads, finished ones and items given to
     * addUploadedFiles. Example: 1,900,000 counted plus a 300,000 byte file gives 2,200,000, over
     * the 2,097,152 cap, so upload rejects the file.
     */
    private long filesSize = 0;
    private static final long MaxFilesSize = 1024 * 1024 * 2; //2Mb
    /**
     * Set in uploadFile and cleared only when the queue is found empty, by uploadNext or
     * uploadFinish.
     */
    private boolean filesIsUploading = false;
    /**
     * Pending uploads, taken from the head by uploadNext and also searched for duplicates in
     * uploadFiles.
     */
    private List<PreUploadFileModel> files = new ArrayList<>();
    /**
     * Uploads whose request has started, kept so a cancel can reach their call and temp file;
     * entries leave in uploadFinish or a cancel.
     */
    private List<UploadFileModel> uploadingFiles = new ArrayList<>();

    /**
     * Multi mode: the adapter calls back into this presenter, but multiFileUploadCallback stays
     * null until setRecyclerView supplies it.
     */
    public UploadFilePresenter(Context context){
        this.type = MultiFileUpload;
        this.context = context;
        adapter = new UploadingFilesAdapter(context, this);
    }

    /**
     * The adapter is never created in this mode, so every adapter and MultiFileUploadCallback call
     * in the shared upload path is made in multi mode only.
     */
    public UploadFilePresenter(Context context, SingleFileUploadCallback singleFileUploadCallback){
        this.type = SingleFileUpload;
        this.context = context;
        this.singleFileUploadCallback = singleFileUploadCallback;
    }

    public void setRecyclerView(RecyclerView recyclerView, LinearLayoutManager layoutManager, MultiFileUploadCallback multiFileUploadCallback) {
        this.recyclerView = recyclerView;
        this.recyclerView.setAdapter(adapter);
        this.recyclerView.setLayoutManager(layoutManager);
        this.multiFileUploadCallback = multiFileUploadCallback;
        // getUploadingFiles returns null for an empty adapter, so the list starts hidden when no
        // files are shown yet.
        if(getUploadingFiles() == null)
            this.multiFileUploadCallback.setRecyclerViewVisible(false);
    }

    /**
     * Shows files uploaded earlier and counts their sizes toward the cap; it does nothing in
     * single mode, where adapter is null.
     */
    public void addUploadedFiles(List<UploadingFileItem> items){
        if(adapter != null && items != null && !items.isEmpty()) {
            adapter.addUploadedFiles(items);
            if (recyclerView != null && recyclerView.getVisibility() != View.VISIBLE)
                recyclerView.setVisibility(View.VISIBLE);
            for (UploadingFileItem item : items) {
                // Items with no positive size add nothing; the callback is told once per counted
                // item, e.g. items of 300 KB and 0 give one notification.
                if (item.fileSize > 0) {
                    filesSize += item.fileSize;
                    multiFileUploadCallback.filesSizeChanged(filesSize);
                }
            }
        }
    }

    /**
     * Returns null rather than an empty list, and callers test for null.
     */
    public List<UploadingFileItem> getUploadingFiles() {
        return adapter != null && !adapter.uploadingFiles.isEmpty() ? adapter.uploadingFiles : null;
    }

    /**
     * The true flag marks the file as temporary for UploadFileModel.
     */
    public void uploadTempFile(Uri path) {
        uploadFiles(Collections.singletonList(new PreUploadFileModel(path, true)));
    }

    public void uploadFilesFromUris(List<Uri> paths) {
        List<PreUploadFileModel> files = new ArrayList<>();
        for (Uri path : paths) {
            files.add(new PreUploadFileModel(path, false));
        }
        uploadFiles(files);
    }

    /**
     * Drops files whose Uri is already queued or already listed in the adapter, appends the rest
     * to the queue and starts the chain if idle.
     */
    public void uploadFiles(List<PreUploadFileModel> files) {
        if(files != null && !files.isEmpty()) {
            if(type == MultiFileUpload)
                multiFileUploadCallback.setRecyclerViewVisible(true);
            List<PreUploadFileModel> filesToAdd = new ArrayList<>();
            for (PreUploadFileModel newFile : files) {
                boolean alreadyUploaded = false;
                for (PreUploadFileModel inQueueFile : this.files) {
                    // The == test matches two null paths; equals covers non-null ones.
                    if (inQueueFile.path == newFile.path || (inQueueFile.path != null && inQueueFile.path.equals(newFile.path))) {
                        alreadyUploaded = true;
                        break;
                    }
                }
                // The adapter list also holds finished and failed files, so those are skipped as
                // well.
                if (!alreadyUploaded && getUploadingFiles() != null) {
                    for (UploadingFileItem uploadingFile : getUploadingFiles()) {
                        if (uploadingFile.filePath == newFile.path || (uploadingFile.filePath != null && uploadingFile.filePath.equals(newFile.path))) {
                            alreadyUploaded = true;
                            break;
                        }
                    }
                }
                if (alreadyUploaded) {
                    if(type == MultiFileUpload)
                        multiFileUploadCallback.showToast(R.string.file_already_uploaded);
                } else {
                    filesToAdd.add(newFile);
                }
            }
            // The adapter gets only the new files, so it shows them before their uploads begin.
            if(type == MultiFileUpload)
                adapter.addFilesToUpload(filesToAdd);
            this.files.addAll(filesToAdd);
            // A running chain picks the new files up through uploadNext; otherwise the first
            // upload is posted to a Handler on the calling thread's Looper, which that thread must
            // have.
            if (!filesIsUploading) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        uploadNext();
                    }
                });
            }
        }
    }

    /**
     * Starts the next queued upload or, with nothing left, marks the chain idle.
     */
    private void uploadNext() {
        if (files != null && !files.isEmpty()){
            uploadFile(files.remove(0));
        }else{
            filesIsUploading = false;
        }
    }

    /**
     * Finds the started model by comparing Uri references, deletes its temp file and drops it from
     * the started list.
     */
    private void uploadFinish(Uri path) {
        for (UploadFileModel uploadingFile : uploadingFiles) {
            if (uploadingFile.uri == path) {
                uploadingFile.deleteTempFile();
                uploadingFiles.remove(uploadingFile);
                break;
            }
        }
        if (files == null || files.isEmpty()) filesIsUploading = false;
    }

    /**
     * For still images the bitmap loads asynchronously through a Glide target, so upload runs from
     * onResourceReady; other files go straight to upload.
     */
    private void uploadFile(final PreUploadFileModel preUploadFile) {
        filesIsUploading = true;
        final UploadFileModel uploadingFile = new UploadFileModel(context, preUploadFile.path, preUploadFile.isTemp);
        Log.d("uploadFile", "need compress: " + BitmapUtils.isImage(preUploadFile.path) + " " +
                (!BitmapUtils.isGifImage(preUploadFile.path)));
        if (BitmapUtils.isImage(preUploadFile.path) && !BitmapUtils.isGifImage(preUploadFile.path)) {
            BitmapUtils.imageFromUri(context, preUploadFile.path, new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    try {
                        // Only an existing temp file with a side over 1280 is rewritten: a
                        // 4000x3000 image is scaled with a limit of 1280 and saved over tempFile
                        // as JPEG at quality 90, while 1280x960 is sent as it is.
                        if (uploadingFile.tempFile.exists() && Math.max(resource.getWidth(), resource.getHeight()) > 1280) {
                            Bitmap compressedImage = BitmapUtils.scaleImage(resource, 1280);
                            FileOutputStream outputStream = new FileOutputStream(uploadingFile.tempFile);
                            Log.d("uploadFile", "compressed: " + compressedImage.compress(Bitmap.CompressFormat.JPEG, 90, outputStream));
                            outputStream.flush();
                            outputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // After a write error the temp file is deleted and the upload still goes
                        // ahead.
                        uploadingFile.deleteTempFile();
                    }
                    upload(uploadingFile, preUploadFile);
                }
            });
        } else {
            upload(uploadingFile, preUploadFile);
        }
    }

    /**
     * Checks the cap, counts the size, builds a progress-reporting body and sends it, registering
     * the model so it can be cancelled.
     */
    private void upload(UploadFileModel uploadingFile, final PreUploadFileModel preUploadFile) {
        // Measured after any compression, so the cap applies to the bytes actually sent.
        final long fileSize = uploadingFile.getFile().length();
        if (fileSize + filesSize > MaxFilesSize) {
            uploadingFile.deleteTempFile();
            files.remove(preUploadFile);
            if(type == SingleFileUpload)
                singleFileUploadCallback.onUploadError(context.getString(R.string.files_size_exceeded));
            else {
                multiFileUploadCallback.showToast(R.string.files_size_exceeded);
                // The rejected file leaves the adapter list, then the next queued file is tried.
                adapter.removeFileToUpload(preUploadFile.path);
            }
            uploadNext();
            return;
        } else {
            // Counted before the request is sent; the error and failure callbacks below subtract
            // it again, and a cancel subtracts it in cancelUpload or cancelAllUploads.
            filesSize += fileSize;
            if(type == MultiFileUpload) {
                adapter.setItemUploadFileSize(preUploadFile.path, fileSize);
                multiFileUploadCallback.filesSizeChanged(filesSize);
            }
        }

        ProgressRequestBody requestFile = new ProgressRequestBody(uploadingFile.getFile(), new ProgressRequestBody.UploadCallbacks() {
            @Override
            public void onProgressUpdate(int percentage) {
                if(type == SingleFileUpload)
                    singleFileUploadCallback.onUploadProgressChange(percentage);
                else
                    adapter.itemUploadProgressChange(preUploadFile.path, percentage);
            }

            @Override
            public void onFinish() {
                Log.d("ProgressRequestBody", "onFinish");
                // The queue moves on from this body callback, not from the response, so a later
                // upload can start while an earlier response is still outstanding.
                uploadNext();
            }
        });
        // Sent in the form field "file" under the temp file's name.
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", uploadingFile.tempFile.getName(), requestFile);
        // The call is kept on the model so cancelUpload and cancelAllUploads can abort it.
        uploadingFile.call = ApiClient.instance.uploadFile(body, new Callback<UploadFileResponse>() {
            @Override
            public void onResponse(Call<UploadFileResponse> call, Response<UploadFileResponse> response) {
                // Success needs both an HTTP success code and the body's success flag; attach_id
                // and filename are then reported.
                if (response.isSuccessful() && response.body().success){
                    if(type == SingleFileUpload)
                        singleFileUploadCallback.onUploadSuccess(response.body().attach_id, response.body().filename);
                    else
                        adapter.itemUploadSuccess(preUploadFile.path, response.body().attach_id, response.body().filename);
                }else{
                    ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
                        @Override
                        public void tokenIsValid(String message) {
                            onUploadError(preUploadFile.path, message);
                            filesSize -= fileSize;
                            if(type == MultiFileUpload)
                                multiFileUploadCallback.filesSizeChanged(filesSize);
                        }

                        @Override
                        public void tokenIsInvalid() {
                            // An invalid token cancels every live upload, this one included, and
                            // takes their sizes off the total.
                            cancelAllUploads();
                        }
                    });
                }
                // Runs after success and error alike, deleting the temp file.
                uploadFinish(preUploadFile.path);
            }

            @Override
            public void onFailure(Call<UploadFileResponse> call, Throwable t) {
                // A cancelled call gets the message "Canceled", which onUploadError uses to skip
                // the error toast.
                onUploadError(preUploadFile.path, call.isCanceled() ? "Canceled" : ErrorUtils.getMessage(context, t));
                uploadFinish(preUploadFile.path);
                // A cancelled upload's size was already taken off by the cancel.
                if (!call.isCanceled()) {
                    filesSize -= fileSize;
                    if(type == MultiFileUpload)
                        multiFileUploadCallback.filesSizeChanged(filesSize);
                }
            }
        });
        uploadingFiles.add(uploadingFile);
    }

    /**
     * The error text always reaches the adapter item or the single-mode callback; the toast is
     * shown only in multi mode and not for cancels.
     */
    private void onUploadError(Uri filePath, String message){
        if (!message.equals("Canceled") && type == MultiFileUpload)
            multiFileUploadCallback.showToast(R.string.file_upload_error);
        if(type == SingleFileUpload)
            singleFileUploadCallback.onUploadError(message);
        else
            adapter.itemUploadError(filePath, message);
    }

    public void cancelAllUploads() {
        // Iterates over a copy because entries are removed inside the loop; each cancelled call
        // later reaches onFailure with isCanceled true.
        for (UploadFileModel uploadingFile : new ArrayList<>(uploadingFiles)) {
            // Only the cancelled files leave the total; files already uploaded stay counted.
            filesSize -= uploadingFile.getFile().length();
            uploadingFile.deleteTempFile();
            uploadingFile.call.cancel();
            uploadingFiles.remove(uploadingFile);
        }
        if(type == MultiFileUpload)
            multiFileUploadCallback.filesSizeChanged(filesSize);
    }

    @Override
    public void cancelUpload(Uri path) {
        for (UploadFileModel uploadingFile : uploadingFiles) {
            if (uploadingFile.uri == path) {
                filesSize -= uploadingFile.getFile().length();
                if(type == MultiFileUpload)
                    multiFileUploadCallback.filesSizeChanged(filesSize);
                uploadingFile.deleteTempFile();
                uploadingFile.call.cancel();
                uploadingFiles.remove(uploadingFile);
                break;
            }
        }
    }

    @Override
    public void retryUpload(Uri filePath, boolean isTemp) {
        uploadFile(new PreUploadFileModel(filePath, isTemp));
    }

    @Override
    public void addAttachment(String bbCode) {
        if(type == MultiFileUpload)
            multiFileUploadCallback.addAttachment(bbCode);
    }

    @Override
    public void removeAttachment(UploadingFileItem uploadingFileItem) {
        if(type == MultiFileUpload) {
            multiFileUploadCallback.removeAttachment(uploadingFileItem);
            filesSize -= uploadingFileItem.fileSize;
            multiFileUploadCallback.filesSizeChanged(filesSize);
        }
    }

    @Override
    public void setRecyclerViewVisible(boolean visible) {
        if(type == MultiFileUpload)
            multiFileUploadCallback.setRecyclerViewVisible(visible);
    }

    /**
     * Used only in multi mode.
     */
    public interface MultiFileUploadCallback {
        void addAttachment(String bbCode);
        void removeAttachment(UploadingFileItem uploadingFileItem);
        void setRecyclerViewVisible(boolean visible);
        void filesSizeChanged(long size);
        void showToast(int res);
    }

    /**
     * Used only in single mode; onUploadSuccess receives attach_id and the returned filename as
     * url.
     */
    public interface SingleFileUploadCallback {
        void onUploadSuccess(int id, String url);
        void onUploadError(String message);
        void onUploadProgressChange(int percentage);
    }
}
