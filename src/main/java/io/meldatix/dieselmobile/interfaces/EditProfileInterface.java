/*
 * Profile editing view: upload progress as a percent with cancel and retry controls, upload
 * success with a filename or failure with the file URI and message, and the outcome of saving the
 * profile.
 */
package io.meldatix.dieselmobile.interfaces;

import android.net.Uri;

public interface EditProfileInterface {

    void setProgressVisibility(boolean visibility);
    void setCancelVisibility(boolean visibility);
    void setRetryVisibility(boolean visibility);
    void updateProgress(int percent);
    void uploadSuccess(String filename);
    void uploadError(Uri fileUri, String message);
    void saveProfileSuccess();
    void saveProfileFailure(String message);

}
