/*
 * Shows a settings list of headers, switches, drop-down spinners and separators, one row per
 * AppSettingsItem; each item's itemType picks the row layout. The caller supplies the rows through
 * setItems and gets every user change back through one OnItemClickListener, which receives the
 * affected item itself. Switch rows report a tap on the whole row. Spinner rows report only a
 * choice that differs from item.selectedItem, and they write the new index into the item before
 * calling the listener.
 */
package io.meldatix.dieselmobile.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.items.AppSettingsItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private OnItemClickListener clickListener;
    /**
     * Null until setItems runs; getItemCount reads it directly, so setItems has to be called
     * before the list is laid out.
     */
    private List<AppSettingsItem> items;

    public interface OnItemClickListener {
        void onClick(AppSettingsItem item);
    }

    public AppSettingsAdapter(OnItemClickListener onClickListener) {
        clickListener = onClickListener;
    }

    public void setItems(List<AppSettingsItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).itemType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == AppSettingsItem.Header) {
            return new HeaderViewHolder(inflater.inflate(R.layout.item_header_text2, parent, false));
        } else if (viewType == AppSettingsItem.Switch) {
            return new SwitchViewHolder(inflater.inflate(R.layout.item_switch_simple, parent, false));
        } else if (viewType == AppSettingsItem.Spinner) {
            return new SpinnerViewHolder(inflater.inflate(R.layout.item_spinner, parent, false));
        }
        // Any itemType other than Header, Switch or Spinner gets a separator row.
        return new Separator(inflater.inflate(R.layout.item_separator, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AppSettingsItem item = items.get(position);
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).header.setText(item.title);
        } else if (holder instanceof SwitchViewHolder) {
            ((SwitchViewHolder) holder).switchCompat.setText(item.title);
            ((SwitchViewHolder) holder).switchCompat.setChecked(item.checked);
            ((SwitchViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item goes to the listener unchanged; the switch is set from item.checked
                    // each time the row is bound.
                    clickListener.onClick(item);
                }
            });
        } else if (holder instanceof SpinnerViewHolder) {
            final Context context = holder.itemView.getContext();
            ((SpinnerViewHolder) holder).title.setText(item.title);
            // The currently selected option is shown first
            final List<String> items = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(item.items)));
            // Moves the selected option to the front. With options A, B, C and selectedItem 2 the
            // list becomes C, A, B, so the spinner's default position 0 shows the current choice.
            // This local list shadows the field items.
            items.add(0, items.remove(item.selectedItem));
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, R.layout.item_simple_text, items);
            // Closed rows use item_simple_text; the opened drop-down uses the platform's dialog
            // item layout.
            arrayAdapter.setDropDownViewResource(android.R.layout.select_dialog_item);
            ((SpinnerViewHolder) holder).spinner.setAdapter(arrayAdapter);
            ((SpinnerViewHolder) holder).spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Map the displayed position back to the original option index
                    List<Integer> ints = new ArrayList<>();
                    // Rebuilds the same reordering on indexes. For three options and selectedItem
                    // 2, ints becomes 2, 0, 1, so displayed position 1 maps back to option 0.
                    for (int i = 0; i < items.size(); i++) {
                        ints.add(i);
                    }
                    ints.add(0, ints.remove(item.selectedItem));
                    int selectedItem = ints.get(position);
                    // The spinner also calls onItemSelected for its initial position 0, which maps
                    // to the current selectedItem, so binding a row by itself never notifies the
                    // listener.
                    if (selectedItem != item.selectedItem) {
                        item.selectedItem = selectedItem;
                        clickListener.onClick(item);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            ((SpinnerViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                // A tap anywhere on the row opens the spinner's drop-down.
                @Override
                public void onClick(View v) {
                    ((SpinnerViewHolder) holder).spinner.performClick();
                }
            });
        }
    }

    public class Separator extends RecyclerView.ViewHolder {
        public Separator(View itemView) {
            super(itemView);
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView header;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            header = (TextView) itemView.findViewById(R.id.text);
        }
    }

    public class SwitchViewHolder extends RecyclerView.ViewHolder {
        SwitchCompat switchCompat;

        public SwitchViewHolder(View itemView) {
            super(itemView);
            switchCompat = (SwitchCompat) itemView.findViewById(R.id.switchOption);
        }
    }

    /**
     * Each holder looks up its views by id once, when it is created, and reuses them on every
     * bind.
     */
    public class SpinnerViewHolder extends RecyclerView.ViewHolder {
        Spinner spinner;
        TextView title;

        public SpinnerViewHolder(View itemView) {
            super(itemView);
            spinner = (Spinner) itemView.findViewById(R.id.spinner);
            title = (TextView) itemView.findViewById(R.id.title);
        }
    }
}
