/*
 * Tracks one file being uploaded: its Uri, whether it is temporary, name, status, progress,
 * attachment id and size. It can be passed between components as a Parcelable. updateFileSize
 * fills fileSize from the image pipeline's main disk cache, or else from a background connection,
 * and reports through a FileSizeChangeListener. The Parcel constructor and writeToParcel must
 * handle the same fields in the same order.
 */
package io.meldatix.dieselmobile.adapters.items;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.binaryresource.BinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class UploadingFileItem implements Parcelable {
    public static final int Uploading = 1;
    public static final int Error     = 2;
    public static final int Done      = 3;

    public Uri filePath;
    public boolean isTemp;

    public String filename;
    public int status;
    public int progress;

    public int attach_id;
    /**
     * -1 means the size has not been looked up. updateFileSize replaces it with the cached size,
     * the connection's content length, or 0 when the lookup fails.
     */
    public long fileSize = -1;


    /**
     * New items start as Uploading at zero progress, and filename, attach_id and fileSize keep
     * their defaults until set.
     */
    public UploadingFileItem(Uri filePath, boolean isTemp) {
        this.filePath = filePath;
        this.isTemp = isTemp;

        this.status = Uploading;
        this.progress = 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one side without the
     * other misreads every field after the change.
     */
    protected UploadingFileItem(Parcel in) {
        filePath = in.readParcelable(Uri.class.getClassLoader());
        isTemp = in.readByte() != 0;
        filename = in.readString();
        status = in.readInt();
        progress = in.readInt();
        attach_id = in.readInt();
        fileSize = in.readLong();
    }

    /**
     * Receives the outcome of updateFileSize: fileSizeChanged after fileSize holds a value, and
     * couldNotGetFileSize after a failed lookup.
     */
    public interface FileSizeChangeListener{
        void fileSizeChanged();
        void couldNotGetFileSize();
    }

    /**
     * Builds the encoded cache key for filePath and asks the main file cache for it. A hit sets
     * fileSize and calls the listener synchronously on the calling thread. A miss starts an
     * AsyncTask, so the listener is called later from onPostExecute on the main thread.
     */
    public void updateFileSize(FileSizeChangeListener changeListener){
        ImageRequest imageRequest = ImageRequest.fromUri(filePath);
        CacheKey cacheKey = DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(imageRequest, null);
        BinaryResource resource = Fresco.getImagePipelineFactory().getMainFileCache().getResource(cacheKey);
        if(resource != null) {
            fileSize = resource.size();
            changeListener.fileSizeChanged();
        }
        else{
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        URL url = new URL(filePath.toString());
                        URLConnection connection = url.openConnection();
                        connection.connect();
                        // URLConnection.getContentLength returns -1 when the length is unknown,
                        // and that value is stored and reported through fileSizeChanged.
                        fileSize = connection.getContentLength();
                        // Only HTTP connections are explicitly disconnected; other URL schemes
                        // skip this step.
                        if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
                        return  true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    if(result) {
                        changeListener.fileSizeChanged();
                    } else{
                        // A failed lookup leaves fileSize at 0 rather than -1 before the listener
                        // is told.
                        fileSize = 0;
                        changeListener.couldNotGetFileSize();
                    }
                }
            }.execute();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor: Uri, temp flag as a byte, filename,
        // status, progress, attach_id, then size.
        dest.writeParcelable(filePath, flags);
        dest.writeByte((byte) (isTemp ? 1 : 0));
        dest.writeString(filename);
        dest.writeInt(status);
        dest.writeInt(progress);
        dest.writeInt(attach_id);
        dest.writeLong(fileSize);
    }

    /**
     * Lets Android rebuild items and arrays of items from a Parcel, using the Parcel constructor
     * above.
     */
    public static final Creator<UploadingFileItem> CREATOR = new Creator<UploadingFileItem>() {
        @Override
        public UploadingFileItem createFromParcel(Parcel in) {
            return new UploadingFileItem(in);
        }

        @Override
        public UploadingFileItem[] newArray(int size) {
            return new UploadingFileItem[size];
        }
    };
}
