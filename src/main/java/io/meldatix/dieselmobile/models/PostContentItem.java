package io.meldatix.dieselmobile.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class PostContentItem implements Parcelable {

    public String post_type;
    public String type;
    public String content;
    public String original;

    public List<String> contentList;
    public List<String> originalList;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other shifts every later value.
     */
    protected PostContentItem(Parcel in) {
        post_type = in.readString();
        type = in.readString();
        content = in.readString();
        original = in.readString();
        contentList = in.createStringArrayList();
        originalList = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(post_type);
        dest.writeString(type);
        dest.writeString(content);
        dest.writeString(original);
        dest.writeStringList(contentList);
        dest.writeStringList(originalList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public PostContentItem() {
    }

    public static final Creator<PostContentItem> CREATOR = new Creator<PostContentItem>() {
        @Override
        public PostContentItem createFromParcel(Parcel in) {
            return new PostContentItem(in);
        }

        @Override
        public PostContentItem[] newArray(int size) {
            return new PostContentItem[size];
        }
    };

    /**
     * Joins contentList with no separator and skips null entries, so ["a", null, "b"] gives "ab".
     * contentList must be non-null, so call this only on items whose lists parsePostContent has
     * filled.
     */
    public String getContentString() {
        StringBuilder result = new StringBuilder();
        for (String c : contentList) {
            if (c != null) {
                result.append(c);
            }
        }
        result.append("");
        return result.toString();
    }

    /**
     * Same joining rule as getContentString, applied to originalList.
     */
    public String getOriginalString() {
        StringBuilder result = new StringBuilder();
        for (String c : originalList) {
            if (c != null) {
                result.append(c);
            }
        }
        result.append("");
        return result.toString();
    }

    /**
     * Builds a post-level themeTitle fragment with a newline before the title and an empty
     * original.
     */
    public static PostContentItem WithThemeTitle(String tilte) {
        PostContentItem result = new PostContentItem();
        result.post_type = "post";
        result.type = "themeTitle";
        result.content = "\n" + tilte;
        result.original = "";
        return result;
    }

    /**
     * Two fragments may join when their types are equal or when neither is an image. So ("text",
     * "url") gives true, ("image", "image") gives true, and ("image", "text") gives false.
     */
    public boolean canConcat(String type) {
        if (this.type.equals(type)) {
            return true;
        } else {
            if (!this.type.equals("image") && !type.equals("image")) {
                return true;
            } else {
                return false;
            }
        }

    }

    public boolean isText() {
        return type.equals("text");
    }

    public boolean isImage() {
        return type.equals("image");
    }

    public boolean isUrl() {
        return type.equals("url");
    }

    public boolean isName() {
        return type.equals("name");
    }

    public boolean isThemeTitle() {
        return type.equals("themeTitle");
    }

    /**
     * These post_type checks call equals on post_type, so it must be non-null.
     */
    public boolean isPost() {
        return post_type.equals("post");
    }

    public boolean isSpoiler() {
        return post_type.equals("spoiler");
    }

    public boolean isQuote() {
        return post_type.equals("quote");
    }
}
