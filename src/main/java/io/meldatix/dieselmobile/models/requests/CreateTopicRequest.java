/*
 * Builds the payload for a new topic from the ordered fields of a topic form and any uploaded
 * files. The first field supplies the title. Each later big-text field is merged into message,
 * with attachment references inserted. The remaining fields, except image pickers and titles, go
 * out as custom_fields, and attachment ids are collected in upload order.
 */
package io.meldatix.dieselmobile.models.requests;

import android.content.Context;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.items.UploadingFileItem;
import io.meldatix.dieselmobile.models.TopicField;

import java.util.ArrayList;
import java.util.List;

public class CreateTopicRequest {

    public int forum_id;
    public String title;
    public String message;
    public List<Integer> attachments;
    public List<TopicField> custom_fields;

    public CreateTopicRequest() {
    }

    public CreateTopicRequest(int forum_id, String title, String message, List<Integer> attachments, List<TopicField> custom_fields) {
        this.forum_id = forum_id;
        this.title = title;
        this.message = message;
        this.attachments = attachments;
        this.custom_fields = custom_fields;
    }

    /**
     * Rewrites the selectedValue of each big-text field in the list it is given. An empty list
     * returns at once, leaving forum_id at 0 and every other field null.
     */
    public CreateTopicRequest(Context context, int forum_id, List<TopicField> fields, List<UploadingFileItem> uploading) {
        if (fields.isEmpty())
            return;

        this.forum_id = forum_id;
        this.title = fields.get(0).getSelectedText();

        List<TopicField> custom_fields = new ArrayList<>();
        List<Integer> attachments = new ArrayList<>();
        if (uploading != null && uploading.size() > 0) {
            attachments = new ArrayList<>();
            for (UploadingFileItem item : uploading) {
                attachments.add(item.attach_id);

                for (TopicField field : fields) {
                    if (field.type.equals(TopicField.InputBigText)
                            && field.selectedValue != null) {
                        String value = field.getSelectedText();
                        // A "[id]" placeholder is replaced everywhere by the add_attachment text
                        // on its own line, so "see [7]" becomes "see " followed by that line for
                        // attachment 7. Without a placeholder the text is appended, and the
                        // contains check keeps a second pass from appending it again.
                        if (value.contains("[" + item.attach_id + "]"))
                            value = value.replace("[" + item.attach_id + "]",
                                    "\n" + context.getString(R.string.add_attachment, item.attach_id, item.filename) + "\n");
                        else if (!value.contains(context.getString(R.string.add_attachment, item.attach_id, item.filename)))
                            value += "\n" + context.getString(R.string.add_attachment, item.attach_id, item.filename) + "\n";
                        field.selectedValue = value;
                    }
                }
            }
        }

        // attachments stays null when nothing was uploaded.
        if (attachments.size() > 0)
            this.attachments = attachments;

        StringBuilder builder = new StringBuilder();
        if (fields.size() > 1) {
            // Starting at 1 skips the title field, so it never lands in message or custom_fields.
            // Big-text parts are joined by newlines, each with a leading space, so "a" and "b"
            // give " a\n b".
            for (int i = 1; i < fields.size(); i++) {
                if (fields.get(i).type.equals(TopicField.InputBigText)) {
                    String message = fields.get(i).getSelectedText();
                    if (message.length() > 0) {
                        if (builder.length() > 0)
                            builder.append("\n");
                        builder.append(" ");
                        builder.append(message);
                    }

                } else if (!fields.get(i).type.equals(TopicField.AddImages)
                        && !fields.get(i).type.equals(TopicField.InputTitle)) {
                    custom_fields.add(fields.get(i));
                }
            }
        }
        this.message = builder.toString();
        this.custom_fields = custom_fields;
    }
}
