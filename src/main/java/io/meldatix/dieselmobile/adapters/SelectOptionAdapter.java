/*
 * Lists string options and marks those found in selectedOptions, with radio buttons or checkboxes
 * depending on multiSelect. Every row is bound from the two lists and reports taps through
 * OnItemClickListener with its current position. The adapter never changes selectedOptions itself,
 * so the marks set here come only from that list at bind time.
 */
package io.meldatix.dieselmobile.adapters;

import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.meldatix.dieselmobile.R;

import java.util.List;

public class SelectOptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<String> options;
    /**
     * Checked with contains, so a row is marked when an equal string is present.
     */
    private List<String> selectedOptions;
    private OnItemClickListener clickListener;
    private boolean multiSelect;


    public SelectOptionAdapter(List<String> options, List<String> selectedOptions, OnItemClickListener clickListener, boolean multiSelect) {
        this.options = options;
        this.selectedOptions = selectedOptions;
        this.clickListener = clickListener;
        this.multiSelect = multiSelect;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The choice applies to the whole adapter, not to each row. getItemViewType is not
        // overridden, so every row has the same view type and multiSelect, set at construction,
        // decides every holder.
        if (multiSelect) {
            return new MultiSelectViewHolder(inflater.inflate(R.layout.item_option_multi, parent, false));
        } else {
            return new SingleSelectViewHolder(inflater.inflate(R.layout.item_option, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Both holders bind the same way and differ only in the button widget.
        if (holder instanceof SingleSelectViewHolder) {
            ((SingleSelectViewHolder) holder).checkBox.setChecked(selectedOptions.contains(options.get(position)));
            ((SingleSelectViewHolder) holder).title.setText(options.get(position));
        } else if (holder instanceof MultiSelectViewHolder) {
            ((MultiSelectViewHolder) holder).checkBox.setChecked(selectedOptions.contains(options.get(position)));
            ((MultiSelectViewHolder) holder).title.setText(options.get(position));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at click time, so it stays correct if rows move after
                // binding.
                clickListener.onClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    /**
     * Receives an index into options.
     */
    public interface OnItemClickListener {
        void onClick(int pos);
    }

    public class SingleSelectViewHolder extends RecyclerView.ViewHolder {
        AppCompatRadioButton checkBox;
        TextView title;

        public SingleSelectViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkBox);
            title = itemView.findViewById(R.id.title);
        }
    }

    public class MultiSelectViewHolder extends RecyclerView.ViewHolder {
        AppCompatCheckBox checkBox;
        TextView title;

        public MultiSelectViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkBox);
            title = itemView.findViewById(R.id.title);
        }
    }
}
