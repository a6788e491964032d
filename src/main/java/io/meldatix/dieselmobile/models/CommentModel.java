/*
 * Holds the body of a comment to send: message text, attachment ids and custom fields. The context
 * constructor rewrites the message so that each uploaded file shows up as an attachment line. It
 * collects the id of every upload whatever its status, and drops the three custom field types that
 * only serve editing.
 */
package io.meldatix.dieselmobile.models;

import android.content.Context;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.items.UploadingFileItem;

import java.util.ArrayList;
import java.util.List;

public class CommentModel {
    public String message;
    public List<Integer> attachments;
    public List<TopicField> custom_fields;

    /**
     * Takes the three parts as given, with no rewriting or filtering.
     */
    public CommentModel(String message, List<Integer> attachments, List<TopicField> custom_fields) {
        this.message = message;
        this.attachments = attachments;
        this.custom_fields = custom_fields;
    }

    public CommentModel(Context context, String message,
                        List<UploadingFileItem> uploadingFiles, List<TopicField> customFields) {

        List<TopicField> fieldsDefaultSkipped = new ArrayList<>(); // without fullEdit, addImages and editTitle fields
        attachments = new ArrayList<>();
        // With a null or empty upload list the message stays unchanged and attachments stays an
        // empty list.
        if (uploadingFiles != null && uploadingFiles.size() > 0) {
            StringBuilder msgBuilder = new StringBuilder(message);
            for (UploadingFileItem item : uploadingFiles) {
                attachments.add(item.attach_id);
                // A "[id]" placeholder typed into the message is swapped for the attachment line;
                // for example, id 42 turns "see [42]" into "see " plus a line built from
                // R.string.add_attachment with 42 and the file name.
                if (msgBuilder.toString().contains("[" + item.attach_id + "]")) {
                    // replace takes the tag and the file name literally, so a "$" or "\\" in the
                    // name stays as it is.
                    msgBuilder = new StringBuilder(msgBuilder.toString().replace(
                            "[" + item.attach_id +"]",
                            "\n" + context.getString(R.string.add_attachment, item.attach_id, item.filename) + "\n"
                    ));
                } else if (!msgBuilder.toString().contains(context.getString(R.string.add_attachment, item.attach_id, item.filename))
                        && item.status == UploadingFileItem.Done) {
                    // With no placeholder, a finished upload whose line is not already in the text
                    // is appended at the end, so building again from the same text adds no
                    // duplicate; unfinished uploads contribute only their id.
                    msgBuilder.append("\n");
                    msgBuilder.append(context.getString(R.string.add_attachment, item.attach_id, item.filename));
                    msgBuilder.append("\n");
                }
            }
            message = msgBuilder.toString();
        }
        if (customFields != null) {
            for (TopicField field: customFields) {
                if (!field.type.equals("fullEdit")
                        && !field.type.equals("addImages")
                        && !field.type.equals("editTitle")) {
                    fieldsDefaultSkipped.add(field);
                }

            }
        }
        this.message = message;
        // A null customFields stays null rather than becoming an empty list, while an empty list
        // gives an empty list.
        this.custom_fields = customFields != null ? fieldsDefaultSkipped : null;
    }
}
