/*
 * Listener for attachment URIs, receiving either a batch of found items or a single created,
 * deleted or modified item.
 */
package io.meldatix.dieselmobile.interfaces;

import android.net.Uri;

import java.util.List;

public interface AttachmentsInterface {

    void onFound(List<Uri> items);

    void onCreated(Uri uri);

    void onDeleted(Uri uri);

    void onModified(Uri uri);
}
