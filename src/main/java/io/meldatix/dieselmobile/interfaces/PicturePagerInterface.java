/*
 * Pager contract to insert a picture URI at a given position or remove it by URI.
 */
package io.meldatix.dieselmobile.interfaces;

import android.net.Uri;

public interface PicturePagerInterface {

    void addItem(Uri uri, int position);

    void removeItem(Uri uri);
}
