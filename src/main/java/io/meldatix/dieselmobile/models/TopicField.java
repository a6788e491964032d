/*
 * Models one topic form field as Gson maps it from JSON and as it travels between Android
 * components in a Parcel. Lists are kept as comma-joined strings: availableValues holds the
 * choices and selectedValue the current pick, and the getters split both back into trimmed lists.
 * Yes/no fields use the first listed choice (or the localized yes string) as true and the empty
 * string as false. Price, payment, currency and phone fields are recognised only by their exact
 * label.
 */
package io.meldatix.dieselmobile.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import io.meldatix.dieselmobile.R;

import java.util.ArrayList;
import java.util.List;

public class TopicField implements Parcelable, Comparable<TopicField> {

    /**
     * Type codes compared against the type field; AddFields marks the pseudo-item that
     * AddFieldItem builds.
     */
    public static final String AddFields = "addFields";
    public static final String InputBigText = "fullEdit";
    public static final String InputTitle = "editTitle";
    public static final String InputText = "edit";
    public static final String InputNumber = "editNumber";
    public static final String AddImages = "addImages";
    public static final String Select = "select";
    public static final String Switch = "switch";
    public static final String Checkbox = "checkbox";
    public static final String AppSwitch = "appSwitch";
    public static final String MultiSelect = "multiSelect";
    public static final Creator<TopicField> CREATOR = new Creator<TopicField>() {
        @Override
        public TopicField createFromParcel(Parcel source) {
            return new TopicField(source);
        }

        @Override
        public TopicField[] newArray(int size) {
            return new TopicField[size];
        }
    };
    /**
     * isPrice, isCurrency and isPhone compare these labels against name exactly and
     * case-sensitively.
     */
    public static final String PriceKey = "Цена";
    public static final String PaymentKey = "Оплата";
    public static final String CurrencyKey = "Валюта";
    public static final String PhoneKey = "Телефон";

    @SerializedName("field_label")
    public String name = "";
    @SerializedName("field_type_mobile")
    public String type = "";
    @SerializedName("field_placeholder")
    public String placeholder = "";
    @SerializedName("field_value")
    public String availableValues = "";
    @SerializedName("user_value")
    public String selectedValue = "";
    @SerializedName("search_value_from")
    public String searchFrom = "";
    @SerializedName("search_value_to")
    public String searchTo = "";
    @SerializedName("field_required")
    public boolean isRequired;
    @SerializedName("field_order")
    public int order;
    @SerializedName("use_in_search")
    public boolean useInSearch;
    @SerializedName("content_field_id")
    public int contentFieldId;
    /**
     * Zero means the field has no id, and equals then falls back to comparing labels.
     */
    public int id;
    /**
     * Not written to the Parcel, so it is false again after a round trip.
     */
    public boolean isHidden = false;

    public TopicField(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public TopicField(int id, String type, String name, String selectedValue) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.selectedValue = selectedValue;
    }

    public TopicField(String type, String name, String selectedValue) {
        this.type = type;
        this.name = name;
        this.selectedValue = selectedValue;
    }

    public static TopicField AddFieldItem(String text) {
        TopicField item = new TopicField(AddFields, text);
        item.isHidden = false;
        return item;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them. Both methods must change
     * together, or every later value shifts.
     */
    protected TopicField(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.type = in.readString();
        this.placeholder = in.readString();
        this.useInSearch = in.readByte() != 0;
        this.availableValues = in.readString();
        this.isRequired = in.readByte() != 0;
        this.order = in.readInt();
        this.selectedValue = in.readString();
        this.searchFrom = in.readString();
        this.searchTo = in.readString();
        this.contentFieldId = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.type);
        dest.writeString(this.placeholder);
        dest.writeByte(this.useInSearch ? (byte) 1 : (byte) 0);
        dest.writeString(this.availableValues);
        dest.writeByte(this.isRequired ? (byte) 1 : (byte) 0);
        dest.writeInt(this.order);
        dest.writeString(this.selectedValue);
        dest.writeString(this.searchFrom);
        dest.writeString(this.searchTo);
        dest.writeInt(this.contentFieldId);
    }

    /**
     * Joins with a bare comma, so a choice that contains a comma comes back as two items.
     */
    public void setAvailableValues(List<String> list) {
        this.availableValues = TextUtils.join(",", list);
    }

    /**
     * A null or empty availableValues gives a one-element list holding an empty string, not an
     * empty list.
     */
    public ArrayList<String> getAvailableValues() {
        ArrayList<String> result = new ArrayList<>();
        String[] list = getAvailableValuesText().split(",");
        for (String item : list)
            result.add(item.trim());
        return result;
    }

    public ArrayList<String> getSelectedValues() {
        ArrayList<String> result = new ArrayList<>();
        // Splits on the bare comma setSelectedValues joins with; trimming also takes ", ".
        String[] list = getSelectedText().split(",");
        for (String item : list)
            result.add(item.trim());
        return result;
    }

    public String getAvailableValuesText() {
        return availableValues != null ? availableValues : "";
    }

    public void setSelectedValues(List<String> list) {
        this.selectedValue = TextUtils.join(",", list);
    }

    public void setSearchValues(String from, String to) {
        this.searchFrom = from;
        this.searchTo = to;
    }

    public String getSelectedText() {
        return selectedValue != null ? selectedValue : "";
    }

    /**
     * With searchFrom "10" and searchTo "20" the result is the from_value text for 10, a space,
     * then the to_value text for 20. Either bound alone gives only its own part, and two empty
     * bounds give "".
     */
    public String getRangeText(Context context) {
        String result = "";
        if (searchFrom != null && !searchFrom.isEmpty()) {
            result += context.getString(R.string.from_value, searchFrom);
        }
        if (searchTo != null && !searchTo.isEmpty()) {
            if (searchFrom != null && !searchFrom.isEmpty()) {
                result += " ";
            }
            result += context.getString(R.string.to_value, searchTo);
        }
        return result;
    }

    public boolean isRangeEmpty() {
        return (searchFrom == null || searchFrom.isEmpty()) &&
                (searchTo == null || searchTo.isEmpty());
    }

    /**
     * Toggles the value. A field that is currently true becomes "", and anything else becomes the
     * true text; with availableValues "A,B" an empty value turns into "A".
     */
    public void updateSelectedBool(Context context) {
        selectedValue = getSelectedBool(context) ? "" : getTrueText(context);
    }

    /**
     * Also replaces a null value with "". A non-empty value is true only if it equals getTrueText
     * exactly, so any other text reads as false.
     */
    public boolean getSelectedBool(Context context) {
        if (getSelectedText().isEmpty()) {
            selectedValue = "";
            return false;
        }
        return selectedValue.equals(getTrueText(context));
    }

    /**
     * availableValues "A,B" gives "A". With no choices, or an empty first one, the localized yes
     * string is used instead.
     */
    public String getTrueText(Context context) {
        if (getAvailableValues().size() > 0 && !getAvailableValues().get(0).isEmpty())
            return getAvailableValues().get(0);
        else
            return context.getString(R.string.yes);
    }

    /**
     * A required checkbox passes with any non-null value, even "", since that is how
     * getSelectedBool stores false. Other required fields need non-empty text, and optional fields
     * always pass.
     */
    public boolean requiredIsFilled() {
        if (isRequired) {
            if (type.equals(Checkbox))
                return selectedValue != null;
            else
                return !getSelectedText().isEmpty();
        }
        return true;
    }

    public boolean isRange() {
        return contentFieldId > 0;
    }

    public boolean isPhone() {
        return name.equals(PhoneKey);
    }

    public boolean isPrice() {
        return name.equals(PriceKey) || name.equals(PaymentKey);
    }

    public boolean isCurrency() {
        return name.equals(CurrencyKey);
    }

    /**
     * && binds before ||, so the fields are equal when the types match and either the ids match or
     * the labels match with at least one id zero. For example, (id 0, "X") equals (id 5, "X"), but
     * (id 3, "X") does not equal (id 5, "X").
     */
    @Override
    public boolean equals(Object object) {
        boolean sameSame = false;
        if (object instanceof TopicField) {
            TopicField field = (TopicField) object;
            return type.equals(field.type) && (id == field.id || name.equals(field.name) && (id == 0 || field.id == 0));
        }
        return sameSame;
    }

    /**
     * Sorts ascending by order, so a field with order 2 comes before one with order 5.
     */
    @Override
    public int compareTo(@NonNull TopicField o) {
        return Integer.valueOf(order).compareTo(o.order);
    }
}
