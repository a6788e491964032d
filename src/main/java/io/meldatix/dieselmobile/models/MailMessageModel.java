/*
 * A private message with sender, date and content items, plus helpers that turn it into reply
 * text. Content parsing is handed to PostModel. getAnswerMessage gives a bold member mention, and
 * getQuoteMessage rebuilds the content as BBCode wrapped in a quote carrying sender, message id
 * and timestamp.
 */
package io.meldatix.dieselmobile.models;

import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.DateFormatUtils;

import java.util.List;

public class MailMessageModel {
    public int msg_id;
    public String message_date;
    public String username;
    public String avatar;
    public List<PostContentItem> content;

    public static List<PostContentItem> parseMessageContent(List<PostContentItem> list) {
        return PostModel.parsePostContent(list);
    }

    public static List<PostContentItem> parseMessageContent(List<PostContentItem> list, String url) {
        return PostModel.parsePostContent(list, url);
    }

    public String getAnswerMessage() {
        // For username "ann" this gives "[b][member=ann][/b]" and a newline.
        return "[b][member="+ username + "][/b]\n";
    }

    public String getQuoteMessage() {

        String itemText = "";

        for (PostContentItem item: content) {
            if (item.isQuote()) {
                // Consecutive quote items merge into one block: a trailing close tag from the
                // previous item is cut off, so its text continues in the same quote.
                if (itemText.isEmpty() || !itemText.endsWith("[/quote]\n")) {
                    itemText += "[quote]";
                } else {
                    itemText = itemText.substring(0, itemText.length() - "[/quote]\n".length());
                }
            }
            if (item.isText()) {
                for (String text: item.contentList) {
                    // Pieces are joined with newlines, with none before the very first piece of
                    // the whole text.
                    if (!itemText.isEmpty()) {
                        itemText += "\n";
                    }
                    itemText += text;
                }
            } else if (item.isName()) {
                for (String text: item.contentList) {
                    itemText += "[b][member="+ text + "][/b]";
                }
            } else if (item.isUrl()) {
                // Only the first original and first shown value of a url item are used.
                itemText += "[url=" + item.originalList.get(0) + "]" + item.contentList.get(0) + "[/url]";
            } else if (item.isImage()) {
                for (int i = 0; i < item.contentList.size(); i++) {
                    if (!itemText.isEmpty()) {
                        itemText += "\n";
                    }
                    String originalString = item.originalList.get(i);
                    // Only originals holding "attachment=" with a ':' after it become links. For
                    // "[attachment=5:photo.jpg]" the name is the text between the first ':' and
                    // the next ']', which is "photo.jpg"; other images are skipped.
                    if (originalString.split("attachment=").length >= 2
                            && originalString.split("attachment=")[1].split(":").length >= 2) {
                        String attachName = item.originalList.get(i).split(":")[1].split("]")[0];
                        itemText += "[url=" + ApiClient.getImageUri(item.contentList.get(i)) + "]" + attachName + "[/url]";
                    }
                }
            }
            if (item.isQuote()) {
                itemText += "[/quote]\n";
            }
        }

        // The outer quote wraps everything, naming the sender, this msg_id and the timestamp
        // DateFormatUtils derives from message_date.
        return "[quote name=\"" + username + "\" post=\"" + this.msg_id + "\" timestamp=\"" +
                DateFormatUtils.getTimestamp(message_date) + "\"]" + itemText + "[/quote]\n";
    }

}
