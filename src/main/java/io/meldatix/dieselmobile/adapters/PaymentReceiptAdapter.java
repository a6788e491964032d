/*
 * Shows a payment receipt as a RecyclerView list of header, body and footer rows. The caller hands
 * in a list through setItems, and each item's itemType picks the row layout through
 * getItemViewType and onCreateViewHolder. onBindViewHolder then copies the item's title and
 * content into the matching holder, and header rows show only the content. Until setItems is
 * called the list is null and the adapter reports zero rows.
 */
package io.meldatix.dieselmobile.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.items.PaymentReceiptAdapterItem;

import java.util.List;

public class PaymentReceiptAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Null until setItems runs. getItemCount guards against that, and no other method is reached
     * while the count is zero.
     */
    private List<PaymentReceiptAdapterItem> items;


    /**
     * Keeps the passed list itself and redraws every row. Later changes to that list show only
     * after another notify call.
     */
    public void setItems(List<PaymentReceiptAdapterItem> items) {
        this.items = items;

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own itemType is returned as the view type, so onCreateViewHolder gets the
        // same value and chooses the layout from it.
        return items.get(position).itemType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 0 = header, 1 = body, anything else = footer
        if (viewType == PaymentReceiptAdapterItem.HeaderItem) {
            return new HeaderItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_payment_receipt_header, parent, false));
        } else if (viewType == PaymentReceiptAdapterItem.BodyItem) {
            return new BodyItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_payment_receipt_body, parent, false));
        } else {
            return new FooterItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_payment_receipt_footer, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final PaymentReceiptAdapterItem item = items.get(position);
        // Clears any click listener left on a recycled row view, since nothing here sets one for
        // receipt rows.
        holder.itemView.setOnClickListener(null);

        // The holder class was fixed when onCreateViewHolder chose it from itemType, and it
        // decides which fields are filled. A header row has no title view, so item.title is not
        // shown there.
        if (holder instanceof HeaderItemViewHolder) {
            ((HeaderItemViewHolder) holder).content.setText(item.content);
        } else if (holder instanceof BodyItemViewHolder) {
            ((BodyItemViewHolder) holder).title.setText(item.title);
            ((BodyItemViewHolder) holder).content.setText(item.content);
        } else if (holder instanceof FooterItemViewHolder) {
            ((FooterItemViewHolder) holder).title.setText(item.title);
            ((FooterItemViewHolder) holder).content.setText(item.content);
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Header rows hold only a content text view.
     */
    public class HeaderItemViewHolder extends RecyclerView.ViewHolder {
        TextView content;

        public HeaderItemViewHolder(View itemView) {
            super(itemView);
            content = itemView.findViewById(R.id.content);
        }
    }

    public class FooterItemViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView content;

        public FooterItemViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            content = itemView.findViewById(R.id.content);
        }
    }

    public class BodyItemViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView content;

        public BodyItemViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            content = itemView.findViewById(R.id.content);
        }
    }
}
