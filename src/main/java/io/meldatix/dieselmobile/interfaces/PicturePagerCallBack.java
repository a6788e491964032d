/*
 * Listener for a picture pager item, identified by URI, being selected or deselected.
 */
package io.meldatix.dieselmobile.interfaces;

import android.net.Uri;

public interface PicturePagerCallBack {

    void onItemSelected(Uri uri);

    void onItemDeselected(Uri uri);
}
