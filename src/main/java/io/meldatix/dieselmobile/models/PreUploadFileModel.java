package io.meldatix.dieselmobile.models;

import android.net.Uri;

/**
 * A file chosen for upload. isTemp travels with the Uri, marking whether this is a temporary file.
 */
public class PreUploadFileModel {
    public Uri path = null;
    public boolean isTemp = false;

    public PreUploadFileModel( Uri fullPath, boolean isTemp ) {
        this.path = fullPath;
        this.isTemp = isTemp;
    }
}
