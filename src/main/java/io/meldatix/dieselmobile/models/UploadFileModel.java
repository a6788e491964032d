/*
 * Tracks one file chosen for upload by its Uri, along with a working-copy file and the Retrofit
 * call that carries it. originFile is the file at the Uri path. When isTemp is false, an empty
 * file with the same name is reserved in the app cache directory as tempFile.
 */
package io.meldatix.dieselmobile.models;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import io.meldatix.dieselmobile.models.responses.BaseErrorResponse;

import java.io.File;
import java.io.IOException;

import retrofit2.Call;

public class UploadFileModel {

    public File originFile;
    public File tempFile;
    public Uri uri;
    public boolean isTemp;
    public Call<? extends BaseErrorResponse> call;

    public UploadFileModel(Context context, Uri uri, boolean isTemp) {
        this.uri = uri;
        this.isTemp = isTemp;
        originFile = new File(uri.getPath());
        if (isTemp) {
            tempFile = originFile;
        } else {
            tempFile = new File(context.getCacheDir(), originFile.getName());
            try {
                if (!tempFile.exists() && tempFile.createNewFile()) {
                    Log.d("UploadFileModel", "temp file created: " + tempFile.getPath());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns originFile until the cache copy exists and holds data, so the freshly created empty
     * file is never returned.
     */
    public File getFile() {
        return tempFile != null && tempFile.exists() && tempFile.length() > 0 ? tempFile : originFile;
    }

    /**
     * Deletes only a cache file this object created. With isTemp set, tempFile is the original
     * file and is left in place.
     */
    public void deleteTempFile() {
        if (!isTemp && tempFile != null && tempFile.exists() && tempFile.delete()) {
            tempFile = null;
        }
    }
}
