/*
 * Shows wallet rows of four kinds in a RecyclerView, choosing a holder class from each item's
 * itemType. Taps on choose rows and two-text rows go to OnItemClickListener. setItems swaps in a
 * new list and rebinds every row.
 */
package io.meldatix.dieselmobile.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.items.WalletAdapterItem;

import java.util.ArrayList;
import java.util.List;

public class WalletAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Header rows show only text and take no taps.
     */
    public class HeaderTextViewHolder extends RecyclerView.ViewHolder {
        TextView header;

        public HeaderTextViewHolder(View view) {
            super(view);
            header = (TextView) view.findViewById(R.id.text);
        }
    }
    /**
     * The icon view is hidden when the item has no icon resource.
     */
    public class TwoTextViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView text;
        TextView text2;

        public TwoTextViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.icon);
            text = (TextView) view.findViewById(R.id.text);
            text2 = (TextView) view.findViewById(R.id.text2);
        }
    }
    /**
     * A title with an icon that forwards taps to the listener.
     */
    public class ChooseViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView icon;

        public ChooseViewHolder(View view) {
            super (view);
            title = (TextView) view.findViewById(R.id.title);
            icon = (ImageView) view.findViewById(R.id.icon);
        }
    }
    public class SeparatorViewHolder extends RecyclerView.ViewHolder {
        public SeparatorViewHolder(View view) {
            super (view);
        }
    }

    /**
     * setItems stores the caller's own list rather than a copy, so later changes the caller makes
     * to that list show up here.
     */
    private List<WalletAdapterItem> items;
    private OnItemClickListener clickListener;

    public WalletAdapter(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
        this.items = new ArrayList<>();
    }

    /**
     * Every row is rebound, whatever changed.
     */
    public void setItems(List<WalletAdapterItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder receives the item type, so each type gets its own holder class and
        // its own pool of recycled views.
        return items.get(position).itemType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // 5 = header text, 9 = text with image, 0 = separator, anything else = two texts
        if (viewType == WalletAdapterItem.HeaderItem) {
            return new HeaderTextViewHolder(inflater.inflate(R.layout.item_header_text, parent, false));
        } else if (viewType == WalletAdapterItem.ChooseItem) {
            return new ChooseViewHolder(inflater.inflate(R.layout.item_text_image, parent, false));
        } else if (viewType == WalletAdapterItem.Separator) {
            return new SeparatorViewHolder(inflater.inflate(R.layout.item_separator, parent, false));
        } else {
            // Any type not listed above, including two-text items, gets this holder.
            return new TwoTextViewHolder(inflater.inflate(R.layout.item_two_text, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final WalletAdapterItem item;

        // A position past the end of the list is bound to a new, blank WalletAdapterItem rather
        // than throwing.
        if (position < items.size()) {
            item = items.get(position);
        }
        else {
            item = new WalletAdapterItem();
        }

        if (holder instanceof HeaderTextViewHolder) {
            HeaderTextViewHolder holderType = ((HeaderTextViewHolder)holder);
            holderType.header.setText(item.text);
            // The listener is cleared so that header rows take no taps.
            holderType.itemView.setOnClickListener(null);
        } else if (holder instanceof ChooseViewHolder) {
            ChooseViewHolder holderType = ((ChooseViewHolder)holder);
            holderType.title.setText(item.text);
            holderType.icon.setImageResource(item.icon);
            // The listener captures the item bound at this moment; the next bind replaces it.
            holderType.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onClick(item);
                }
            });
        } else if (holder instanceof  SeparatorViewHolder) {
            // separators have nothing to bind
        } else if (holder instanceof TwoTextViewHolder) {
            TwoTextViewHolder holderType = ((TwoTextViewHolder)holder);
            // An icon value of 0 means the row has no icon, so the view is hidden.
            holderType.icon.setVisibility(item.icon != 0 ? View.VISIBLE : View.GONE);
            holderType.icon.setImageResource(item.icon);
            holderType.text.setText(item.text);
            holderType.text2.setText(item.text2);
            holderType.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onClick(item);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Receives the clicked item itself, not its position.
     */
    public interface OnItemClickListener {
        void onClick(WalletAdapterItem item);
    }
}
