/*
 * Builds an edit or search form directly inside a LinearLayout from a list of TopicField entries,
 * without RecyclerView recycling. Each field gets an inflated row followed by a separator, so
 * field i sits at child 2*i and its separator at 2*i+1. Every setup overload ends in the
 * six-argument setup. It filters or merges the custom fields, adds fixed rows for the chosen
 * action, builds the views and posts a keyboard request. Rows write typed or cleared values back
 * into the shared fields list, and the notify methods re-run fillView on existing children. The
 * add-images row wires UploadFilePresenter callbacks that splice attachment text into the
 * description row just before it.
 */
package io.meldatix.dieselmobile.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.items.UploadingFileItem;
import io.meldatix.dieselmobile.models.PostModel;
import io.meldatix.dieselmobile.models.TopicField;
import io.meldatix.dieselmobile.presenters.UploadFilePresenter;
import io.meldatix.dieselmobile.utils.views.NoEmojisEditText;
import io.meldatix.dieselmobile.views.CustomFieldsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The public fields list is the same instance the rows write into, so whoever holds the adapter
 * sees edits as soon as they are typed.
 */
public class CustomFieldsAdapter {

    /**
     * After generateViews this holds two children per field, a row and then a separator, and the
     * notify methods depend on that 2*i layout.
     */
    private LinearLayout container;
    /**
     * The order of this list is the display order, and an index here is the position passed to
     * OnItemClickListener.onClick.
     */
    public ArrayList<TopicField> fields = new ArrayList<>();
    private OnItemClickListener clickListener;
    private Activity activity;
    /**
     * Created in the constructor and bound to a RecyclerView each time an add-images row is
     * filled.
     */
    public UploadFilePresenter uploadFilePresenter;
    /**
     * Handed to the presenter on every fillAddImage call; the overloads without attachments leave
     * it null.
     */
    private List<UploadingFileItem> attachments;
    /**
     * Set to the most recently filled description box; addAttachment reads its selection to decide
     * where inserted text goes.
     */
    private EditText contentField;
    /**
     * Switches editTitle rows to the search layout and editNumber rows to the range picker.
     */
    private boolean isSearch = false;
    private boolean isCustomFields = false;

    public CustomFieldsAdapter(Activity activity, LinearLayout container, OnItemClickListener onItemClickListener) {
        this.activity = activity;
        this.container = container;
        this.clickListener = onItemClickListener;
        uploadFilePresenter = new UploadFilePresenter(activity);
    }

    /**
     * The "<br />" tags in the text become newlines before display; text must not be null, since
     * replace is called on it.
     */
    public void setup(int action, List<TopicField> customFields, String text) {
        setup(action, customFields, null, null, null, text.replace("<br />", "\n"));
    }

    /**
     * Takes the uploaded custom field values, attachments and message body from the post.
     */
    public void setup(int action, List<TopicField> customFields, PostModel postModel, String topicName) {
        setup(action, customFields, postModel.custom_fields, postModel.getAttachments(), topicName, postModel.getMessage().replace("<br />", "\n"));
    }

    /**
     * Passes null text, so the description row, if one is added, starts with a null value.
     */
    public void setup(int action, List<TopicField> customFields) {
        setup(action, customFields, null, null, null);
    }

    public void setup(int action, List<TopicField> customFields, List<UploadingFileItem> attachments, String topicName, String text) {
        setup(action, customFields, null, attachments, topicName, text);
    }

    /**
     * Rows are appended to fields and never removed, so each call adds to what the list already
     * holds.
     */
    public void setup(int action, List<TopicField> customFields, List<TopicField> uploadedCustomFields, List<UploadingFileItem> attachments, String topicName, String text) {
        isSearch = (action == CustomFieldsActivity.Search);
        this.attachments = attachments;
        isCustomFields = (customFields != null && !customFields.isEmpty());
        // Custom rows start hidden only for CreatePost and EditPost when there are no uploaded
        // values. For example, CreatePost with null uploads gives true, EditPost with two uploaded
        // fields gives false, and Search always gives false.
        boolean isHidden = !(uploadedCustomFields != null && !uploadedCustomFields.isEmpty()) &&
                (action == CustomFieldsActivity.EditPost || action == CustomFieldsActivity.CreatePost);
        if (isCustomFields) {
            if (action == CustomFieldsActivity.Search) {
                for (TopicField e : customFields) {
                    // Search keeps only the fields flagged useInSearch, in the order given and
                    // without sorting.
                    if(e.useInSearch) fields.add(e);
                }
            } else {
                // Sorts the caller's list in place by TopicField's natural ordering before copying
                // it.
                Collections.sort(customFields);
                fields.addAll(customFields);
                if (uploadedCustomFields != null) {
                    for (TopicField c : uploadedCustomFields) {
                        // An uploaded field that equals a template, by TopicField.equals, replaces
                        // it at the same index so its stored value is shown; uploaded fields with
                        // no match are dropped.
                        int index = fields.indexOf(c);
                        if (index != -1) {
                            fields.set(index, c);
                        }
                    }
                }
            }
            for (TopicField e : fields) {
                // Any field with no available values is given a two-option yes/no choice from
                // string resources.
                if (e.getAvailableValuesText().isEmpty()) {
                    e.setAvailableValues(Arrays.asList(activity.getString(R.string.yes), activity.getString(R.string.no)));
                }
                // Only custom fields get the hidden flag; the fixed rows added below keep their
                // own default.
                e.isHidden = isHidden;
            }
        }
        switch (action) {
            case CustomFieldsActivity.CreateTopic:
            case CustomFieldsActivity.EditTopic:
                // Inserting at index 0 shifts every custom field down by one. The description row
                // and then the add-images row go last, and fillAddImage depends on that adjacency.
                fields.add(0, new TopicField("editTitle", activity.getString(R.string.topic_name), topicName));
                fields.add(new TopicField("fullEdit", activity.getString(R.string.description), text));
                fields.add(new TopicField("addImages", ""));
                break;
            case CustomFieldsActivity.CreatePost:
            case CustomFieldsActivity.EditPost:
                // For posts the first row comes from TopicField.AddFieldItem instead of a title.
                fields.add(0, TopicField.AddFieldItem(activity.getString(R.string.add_custom_fields)));
                fields.add(new TopicField("fullEdit", activity.getString(R.string.description), text));
                fields.add(new TopicField("addImages", ""));
                break;
            case CustomFieldsActivity.Search:
                fields.add(0, new TopicField("editTitle", activity.getString(R.string.keyword)));
                // The results-as-posts switch is added only when there are no custom fields to
                // search by.
                if(!isCustomFields) fields.add( new TopicField("appSwitch", activity.getString(R.string.search_result_as_posts)));
        }
        generateViews();

        // Posted so it runs after the new children are attached. It focuses child 0 only when the
        // first field is editTitle or fullEdit, so CreateTopic, EditTopic and Search with a
        // keyword row open the keyboard.
        container.post(new Runnable() {
                @Override
                public void run() {
                    if (!fields.isEmpty() && (fields.get(0).type.equals("editTitle") || fields.get(0).type.equals("fullEdit"))) {
                        if (container.getChildAt(0) != null) {
                            openSoftKeyboard(container.getChildAt(0));
                        }
                    }
                }
            }
        );


    }
    /**
     * Discards every existing child and rebuilds all rows and separators. Each row gets a click
     * listener bound to its own index.
     */
    void generateViews() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        if (container.getChildCount() > 0) container.removeAllViews();
        // Read once before the loop, because whether custom rows are hidden decides the visibility
        // of both the add-fields row and the other rows.
        boolean hideCustomFields = isCustomFieldsHidden();
        for (int i = 0; i < fields.size(); i++ ) {
            View view = createView(fields.get(i).type, inflater);
            View separator = LayoutInflater.from(activity).inflate(R.layout.item_separator, container, false);
            fillView(view, i);
            final int position = i;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onClick(position);
                }
            });
            // The add-fields row and the other rows are shown in opposite states. The description
            // and add-images rows are left untouched, so they keep whatever visibility their
            // layouts give them.
            if (fields.get(i).type.equals("addFields")) {
                view.setVisibility(hideCustomFields ? View.VISIBLE : View.GONE);
                separator.setVisibility(hideCustomFields ? View.VISIBLE : View.GONE);
            } else if (!fields.get(i).type.equals("addImages") && !fields.get(i).type.equals("fullEdit")) {
                view.setVisibility(hideCustomFields ? View.GONE : View.VISIBLE);
                separator.setVisibility(hideCustomFields ? View.GONE : View.VISIBLE);
            }
            // Adding at i*2 and i*2+1 keeps the row-then-separator pairing that notifyItemChanged
            // and notifyDataSetChanged look up.
            container.addView(view, i * 2);
            container.addView(separator, i * 2 + 1);
        }
    }

    /**
     * Refills only the row view at child 2*position. The guard compares position with the child
     * count, which is twice the number of fields.
     */
    public void notifyItemChanged(int position) {
        if (position >= container.getChildCount()) return;
        fillView(container.getChildAt(position * 2), position);
    }

    /**
     * Reuses the children already built, so the fields list must not have changed size since
     * generateViews. It looks up rows and separators by 2*i and 2*i+1.
     */
    public void notifyDataSetChanged() {
        boolean hideCustomFields = isCustomFieldsHidden();
        for (int i = 0; i < fields.size(); i++) {
            View view = container.getChildAt(i * 2);
            View separator = container.getChildAt(i * 2 + 1);
            fillView(view, i);
            final int position = i;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onClick(position);
                }
            });
            if (fields.get(i).type.equals("addFields")) {
                view.setVisibility(hideCustomFields ? View.VISIBLE : View.GONE);
                separator.setVisibility(hideCustomFields ? View.VISIBLE : View.GONE);
            } else if (!fields.get(i).type.equals("addImages") && !fields.get(i).type.equals("fullEdit")) {
                view.setVisibility(hideCustomFields ? View.GONE : View.VISIBLE);
                separator.setVisibility(hideCustomFields ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Maps a field type to a layout. "switch", "checkbox" and any unknown type fall through to the
     * select layout. In search mode editNumber also uses that layout, which fillView fills through
     * fillRange.
     */
    private View createView(String type, LayoutInflater layoutInflater) {
        switch (type) {
            case "select":
                return layoutInflater.inflate(R.layout.item_select, container, false);
            case "multiSelect":
                return layoutInflater.inflate(R.layout.item_multi_select, container, false);
            case "editTitle":
                if (isSearch) return layoutInflater.inflate(R.layout.item_search, container, false);
                else return layoutInflater.inflate(R.layout.item_input_title, container, false);
            case "fullEdit":
                return layoutInflater.inflate(R.layout.item_input_big_text, container, false);
            case "edit":
                return layoutInflater.inflate(R.layout.item_input_text, container, false);
            case "editNumber":
                if (isSearch) return layoutInflater.inflate(R.layout.item_select, container, false);
                else return layoutInflater.inflate(R.layout.item_input_number, container, false);
            case "switch":
                break;
            case "appSwitch":
                return layoutInflater.inflate(R.layout.item_switch, container, false);
            case "checkbox":
                break;
            case "addImages":
                return layoutInflater.inflate(R.layout.item_add_images, container, false);
            case "addFields":
                return layoutInflater.inflate(R.layout.item_add_fields, container, false);
        }
        return layoutInflater.inflate(R.layout.item_select, container, false);
    }

    /**
     * Clears isHidden on every custom row and sets it on the add-fields row. isCustomFieldsHidden
     * then returns false, so the refresh hides the add-fields row and shows the rest.
     */
    public void displayHiddenFields() {
        for (TopicField field : fields) {
            field.isHidden = field.type.equals("addFields");
        }
        notifyDataSetChanged();
    }

    /**
     * True when at least one non-add-fields row is hidden. For example, after CreatePost with no
     * uploads every custom field is hidden, so this returns true.
     */
    private boolean isCustomFieldsHidden() {
        for (TopicField field : fields) {
            if (field.isHidden && !field.type.equals("addFields")) return true;
        }
        return false;
    }

    /**
     * Dispatches to a fill method by field type; every branch returns true. In search mode
     * editNumber is shown as a range.
     */
    public boolean fillView(View v, int position) {
        Log.d("CustomFieldsAdapter", "fillView " + v + " position " + position);
        switch (fields.get(position).type) {
            case "select":
                return fillSelectView(v, position);
            case "multiSelect":
                return fillMultiSelect(v, position);
            case "editTitle":
                return fillInputTitle(v, position);
            case "fullEdit":
                return fillInputBigText(v, position);
            case "edit":
                return fillInputText(v, position);
            case "editNumber":
                if (isSearch) return fillRange(v, position);
                else return fillInputNumber(v, position);
            case "switch":
                return fillSelectView(v, position);
            case "appSwitch":
                return fillCheckbox(v, position);
            case "checkbox":
                return fillSelectView(v, position);
            case "addImages":
                return fillAddImage(v, position);
            case "addFields":
                return true;
            default:
                return fillSelectView(v, position);
        }
    }

    /**
     * Shows the field name and its selected text. A clear icon replaces the arrow icon while a
     * value is selected.
     */
    public boolean fillSelectView(final View view, final int position) {
        final TextView titleField = (TextView) view.findViewById(R.id.title);
        final TextView description = (TextView) view.findViewById(R.id.selectedItem);
        ImageView rightIcon = (ImageView) view.findViewById(R.id.rightIcon);
        ImageView leftIcon = (ImageView) view.findViewById(R.id.deleteIcon);
        Log.d("CustomFieldsAdapter", "fillSelectView " + description + " text " + fields.get(position).name);
        titleField.setText(fields.get(position).name);
        description.setText(fields.get(position).getSelectedText());
        if (!fields.get(position).getSelectedText().isEmpty()) {
            leftIcon.setVisibility(View.VISIBLE);
            rightIcon.setVisibility(View.GONE);
        } else {
            leftIcon.setVisibility(View.GONE);
            rightIcon.setVisibility(View.VISIBLE);
        }
        leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing resets the value to an empty string and refills only this row, which
                // swaps the icons back.
                fields.get(position).selectedValue = "";
                notifyItemChanged(position);
            }
        });
        return true;
    }

    /**
     * Like fillSelectView, except the selected-items text is also hidden when there is no
     * selection.
     */
    public boolean fillMultiSelect(View view, final int position) {
        final TextView title = (TextView) view.findViewById(R.id.title);
        TextView description = (TextView) view.findViewById(R.id.selectedItems);
        ImageView rightIcon = (ImageView) view.findViewById(R.id.rightIcon);
        ImageView leftIcon = (ImageView) view.findViewById(R.id.deleteIcon);
        title.setText(fields.get(position).name);
        String text = fields.get(position).getSelectedText();
        description.setText(text);
        if (!text.isEmpty()) {
            rightIcon.setVisibility(View.GONE);
            description.setVisibility(View.VISIBLE);
            leftIcon.setVisibility(View.VISIBLE);
        } else {
            description.setVisibility(View.GONE);
            rightIcon.setVisibility(View.VISIBLE);
            leftIcon.setVisibility(View.GONE);
        }
        leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fields.get(position).selectedValue = "";
                notifyItemChanged(position);
            }
        });
        return true;
    }

    /**
     * Shows the range text built by the field from its search bounds.
     */
    public boolean fillRange(View view, final int position) {
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView description = (TextView) view.findViewById(R.id.selectedItem);
        ImageView rightIcon = (ImageView) view.findViewById(R.id.rightIcon);
        ImageView leftIcon = (ImageView) view.findViewById(R.id.deleteIcon);
        String text = fields.get(position).getRangeText(activity);
        title.setText(fields.get(position).name);
        description.setText(text);
        if (!text.isEmpty()) {
            rightIcon.setVisibility(View.GONE);
            leftIcon.setVisibility(View.VISIBLE);
        } else {
            rightIcon.setVisibility(View.VISIBLE);
            leftIcon.setVisibility(View.GONE);
        }
        leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clear action resets the plain value and both search bounds together, so
                // getRangeText then yields an empty string.
                fields.get(position).selectedValue = "";
                fields.get(position).searchFrom = "";
                fields.get(position).searchTo = "";
                notifyItemChanged(position);
            }
        });
        return true;
    }

    /**
     * Used for the app-level switch. The description line appears only when the placeholder is
     * non-empty, and the initial checked state comes from getSelectedBool.
     */
    public boolean fillCheckbox(View view, int position) {
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView description = (TextView) view.findViewById(R.id.description);
        SwitchCompat switchCompat = (SwitchCompat) view.findViewById(R.id.switchOption);
        title.setText(fields.get(position).name);
        description.setVisibility(fields.get(position).placeholder.isEmpty() ? View.GONE : View.VISIBLE);
        description.setText(fields.get(position).placeholder);
        switchCompat.setChecked(fields.get(position).getSelectedBool(activity));
        return true;
    }

    /**
     * Every keystroke copies the whole text into the field's selectedValue. The name serves as the
     * hint, since this layout has no title label.
     */
    public boolean fillInputTitle(View view, final int position) {
        final NoEmojisEditText editText = (NoEmojisEditText) view.findViewById(R.id.editText);
        editText.setFilteredText(fields.get(position).getSelectedText());
        editText.setHint(fields.get(position).name);
        editText.setTag(position);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (position != -1)
                    fields.get(position).selectedValue = editText.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed and forwarded; other actions
                // return false so the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    clickListener.onKeyboardSearch();
                    return true;
                }
                return false;
            }
        });
        return true;
    }

    /**
     * Uses the name as a label and the placeholder as the hint, writing each change back through a
     * text watcher.
     */
    public boolean fillInputText(View view, final int position) {
        TextView title = (TextView) view.findViewById(R.id.title);
        final NoEmojisEditText editText = (NoEmojisEditText) view.findViewById(R.id.editText);
        title.setText(fields.get(position).name);
        editText.setFilteredText(fields.get(position).getSelectedText());
        editText.setHint(fields.get(position).placeholder);
        editText.setTag(position);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (position != -1)
                    fields.get(position).selectedValue = editText.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return true;
    }

    public boolean fillInputNumber(View view, final int position) {
        TextView title = (TextView) view.findViewById(R.id.title);
        final EditText editText = (EditText) view.findViewById(R.id.editText);
        title.setText(fields.get(position).name);
        // A phone field gets a phone keypad; every other number field accepts decimal digits.
        if (fields.get(position).isPhone())
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        else
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editText.setTag(position);
        editText.setHint(fields.get(position).placeholder);
        // Uses plain setText, unlike the other text rows, which go through setFilteredText.
        editText.setText(fields.get(position).getSelectedText());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (position != -1)
                    fields.get(position).selectedValue = editText.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return true;
    }

    /**
     * Fills the description row and records it as contentField for attachment insertion.
     */
    public boolean fillInputBigText(View view, final int position) {
        final NoEmojisEditText editText = (NoEmojisEditText) view.findViewById(R.id.editText);
        editText.setFilteredText(fields.get(position).getSelectedText());
        editText.setTag(position);
        editText.setHint(fields.get(position).name);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (position != -1)
                    fields.get(position).selectedValue = editText.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Places the caret at the end, so an attachment inserted without the user moving the caret
        // lands after the existing text.
        editText.setSelection(editText.getText().length());
        contentField = editText;
        return true;
    }

    public boolean fillAddImage(final View view, final int position) {
        final TextView filesSize = (TextView) view.findViewById(R.id.filesSize);
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // The description row directly precedes this one, as setup appends them in that order. For
        // example, with CreateTopic and three custom fields the rows are title 0, custom fields 1
        // to 3, description 4 and add images 5, giving index 4.
        final int contentCellIndex = position - 1;
        uploadFilePresenter.setRecyclerView(recyclerView, new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false), new UploadFilePresenter.MultiFileUploadCallback() {
            @Override
            public void setRecyclerViewVisible(boolean visibility) {
                recyclerView.setVisibility(visibility ? View.VISIBLE : View.GONE);
            }

            @Override
            public void filesSizeChanged(final long sizeBytes) {
                ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (sizeBytes > 0) {
                            filesSize.setVisibility(View.VISIBLE);
                            // Picks a unit by threshold using powers of 1024. For example, 500
                            // shows as bytes, 2048 shows as 2.0 in kilobytes and 5242880 shows as
                            // 5.0 in megabytes. Above 1073741824 the text is left unchanged while
                            // the view is still made visible.
                            if (sizeBytes <= 1024) {
                                filesSize.setText(view.getContext().getString(R.string.files_size_bytes, sizeBytes));
                            } else if (sizeBytes <= 1048576) {
                                filesSize.setText(view.getContext().getString(R.string.files_size_kilobytes, ((float) sizeBytes) / 1024));
                            } else if (sizeBytes <= 1073741824) {
                                filesSize.setText(view.getContext().getString(R.string.files_size_megabytes, ((float) sizeBytes) / 1048576));
                            }
                        } else filesSize.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void addAttachment(String text) {
                // Does nothing when there is no row before the add-images row at a positive index.
                if (contentCellIndex <= 0) return;
                String newText;
                if (fields.get(contentCellIndex).selectedValue != null) {
                    String currentText = fields.get(contentCellIndex).selectedValue;
                    // Replaces the selected range of the description box with the new text. For
                    // example, "Hello world" with the caret at 5 and text "[X]" becomes "Hello[X]
                    // world". This relies on the watcher having kept selectedValue equal to the
                    // box's text.
                    newText = currentText.substring(0, contentField.getSelectionStart())
                            + text
                            + currentText.substring(contentField.getSelectionEnd());
                    fields.get(contentCellIndex).selectedValue = newText;
                } else {
                    fields.get(contentCellIndex).selectedValue = text;
                }
                // Refilling the description row pushes the new value back into its EditText.
                notifyItemChanged(contentCellIndex);
            }

            @Override
            public void removeAttachment(UploadingFileItem uploadingFileItem) {
                if (contentCellIndex > 0) {
                    if (!fields.get(contentCellIndex).getSelectedText().isEmpty()) {
                        // Strips both the formatted attachment string built from the id and
                        // filename, and any bare "[id]" tokens. For example, attach_id 7 removes
                        // every "[7]". position - 1 is the same row as contentCellIndex.
                        String replace =  fields.get(position - 1).selectedValue.replace(view.getContext().getString(R.string.add_attachment, uploadingFileItem.attach_id, uploadingFileItem.filename), "")
                                .replace("[" + uploadingFileItem.attach_id + "]", "");
                        fields.get(contentCellIndex).selectedValue = replace;
                    }
                }
                notifyItemChanged(contentCellIndex);
            }

            @Override
            public void showToast(final int text) {
                ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(view.getContext(), text, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        // Seeds the presenter with the already-uploaded attachments, which can be null when setup
        // was given none.
        uploadFilePresenter.addUploadedFiles(attachments);
        return true;
    }

    /**
     * Focuses the view and asks for the keyboard. When no view is given, it toggles the keyboard
     * instead.
     */
    void openSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) container.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null) view.requestFocus();
        if (inputMethodManager != null) {
            if (view != null)
                inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            else
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    /**
     * onClick receives a field position in the fields list; onKeyboardSearch fires when the search
     * action is pressed in a title row.
     */
    public interface OnItemClickListener {
        void onClick(int position);
        void onKeyboardSearch();
    }

}
