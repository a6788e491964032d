/*
 * Builds a mixed list of rows from UpServiceAdapterItem objects, where each item's itemType picks
 * both the layout and the holder class. onCreateViewHolder maps each known type to a layout and
 * holder, and any other type to a row with an icon and two texts. onBindViewHolder then branches
 * on the holder's class to copy the item's text, text2 or icon into its views. Theme-choice,
 * upping and fallback rows pass taps to the OnItemClickListener; the other rows set a null
 * listener. setItems swaps the whole list, and getItemById finds an item by its id.
 */
package io.meldatix.dieselmobile.adapters;

import android.support.annotation.IdRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.items.UpServiceAdapterItem;

import java.util.ArrayList;
import java.util.List;

public class UpServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnItemClickListener clickListener;
    /**
     * Starts as an empty list so getItemCount and getItemById work before setItems; setItems then
     * keeps the caller's list object itself.
     */
    private List<UpServiceAdapterItem> items;

    /**
     * Called with the item of a tapped theme-choice, upping or fallback row.
     */
    public interface OnItemClickListener {
        void onClick(UpServiceAdapterItem item);
    }

    public UpServiceAdapter(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
        items = new ArrayList<>();
    }

    public void setItems(List<UpServiceAdapterItem> items) {
        this.items = items;
        // No comparison with the old list is made: every visible row is rebound.
        notifyDataSetChanged();
    }

    /**
     * Linear scan returning the first item whose id equals the given one, or null when none does,
     * so callers must handle null.
     */
    public UpServiceAdapterItem getItemById(@IdRes int id) {
        for (UpServiceAdapterItem item : items) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes straight from the item, so the integer should be one of the
        // UpServiceAdapterItem constants tested in onCreateViewHolder; any other value gets the
        // fallback layout.
        return items.get(position).itemType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Simple and attention text share SimpleTextViewHolder and are bound the same way; only
        // the inflated layout differs.
        if (viewType == UpServiceAdapterItem.SimpleTextItem) {
            return new SimpleTextViewHolder(inflater.inflate(R.layout.item_simple_text, parent, false));
        } else if (viewType == UpServiceAdapterItem.AttentionTextItem) {
            return new SimpleTextViewHolder(inflater.inflate(R.layout.item_attention_text, parent, false));
        } else if (viewType == UpServiceAdapterItem.DescriptionItem) {
            return new DescriptionViewHolder(inflater.inflate(R.layout.item_up_cost_description, parent, false));
        } else if (viewType == UpServiceAdapterItem.PaymentItem) {
            return new PaymentViewHolder(inflater.inflate(R.layout.item_payment, parent, false));
        } else if (viewType == UpServiceAdapterItem.HeaderItem) {
            return new HeaderTextViewHolder(inflater.inflate(R.layout.item_header_text, parent, false));
        } else if (viewType == UpServiceAdapterItem.ChooseThemeItem) {
            return new ChooseThemeViewHolder(inflater.inflate(R.layout.item_choose_theme, parent, false));
        } else if (viewType == UpServiceAdapterItem.UppingThemeItem) {
            return new UppingThemeViewHolder(inflater.inflate(R.layout.item_upping_theme, parent, false));
        } else {
            // Every type not matched above lands here, and binding reaches the last branch, which
            // sets icon, both texts and a click listener.
            return new ViewHolder(inflater.inflate(R.layout.item_two_text, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final UpServiceAdapterItem item = items.get(position);
        // Dispatch is by holder class rather than by view type; none of these holder classes
        // extends another, so each holder matches exactly one branch.
        if (holder instanceof SimpleTextViewHolder) {
            SimpleTextViewHolder simpleTextViewHolder = (SimpleTextViewHolder) holder;
            simpleTextViewHolder.text.setText(item.text);
            simpleTextViewHolder.itemView.setOnClickListener(null);
        } else if (holder instanceof PaymentViewHolder) {
            PaymentViewHolder paymentViewHolder = (PaymentViewHolder) holder;
            paymentViewHolder.icon.setImageResource(item.icon);
            paymentViewHolder.itemView.setOnClickListener(null);
        } else if (holder instanceof HeaderTextViewHolder) {
            HeaderTextViewHolder headerTextViewHolder = (HeaderTextViewHolder) holder;
            headerTextViewHolder.header.setText(item.text);
            headerTextViewHolder.itemView.setOnClickListener(null);
        } else if (holder instanceof ChooseThemeViewHolder) {
            ChooseThemeViewHolder chooseThemeViewHolder = (ChooseThemeViewHolder) holder;
            chooseThemeViewHolder.title.setText(item.text);
            // The listener captures the item bound at this position, so after recycling a tap
            // reports the item the row now shows.
            chooseThemeViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onClick(item);
                }
            });
        } else if (holder instanceof UppingThemeViewHolder) {
            UppingThemeViewHolder uppingThemeViewHolder = (UppingThemeViewHolder) holder;
            uppingThemeViewHolder.text.setText(item.text);
            uppingThemeViewHolder.text2.setText(item.text2);
            uppingThemeViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onClick(item);
                }
            });
        } else if (holder instanceof DescriptionViewHolder) {
            DescriptionViewHolder descriptionViewHolder = (DescriptionViewHolder) holder;
            descriptionViewHolder.text.setText(item.text);
            descriptionViewHolder.itemView.setOnClickListener(null);

        } else if (holder instanceof ViewHolder){
            ViewHolder viewHolder = (ViewHolder) holder;
            // An icon id of 0 hides the view so it takes no space; any other value shows it.
            viewHolder.icon.setVisibility(item.icon == 0 ? View.GONE : View.VISIBLE);
            viewHolder.icon.setImageResource(item.icon);
            viewHolder.text.setText(item.text);
            viewHolder.text2.setText(item.text2);
            // Fallback rows are tappable like the theme rows and pass their item to clickListener.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onClick(item);
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class UppingThemeViewHolder extends RecyclerView.ViewHolder {

        TextView text;
        TextView text2;

        public UppingThemeViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.text);
            text2 = (TextView) itemView.findViewById(R.id.text2);
        }

    }

    public class ChooseThemeViewHolder extends RecyclerView.ViewHolder {

        TextView title;

        public ChooseThemeViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
        }

    }

    public class HeaderTextViewHolder extends RecyclerView.ViewHolder {

        TextView header;

        public HeaderTextViewHolder(View itemView) {
            super(itemView);
            // The header text is found under R.id.text, the same id the text holders look up in
            // their own layouts.
            header = (TextView) itemView.findViewById(R.id.text);
        }

    }

    public class PaymentViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;

        public PaymentViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
        }
    }

    public class SimpleTextViewHolder extends RecyclerView.ViewHolder {

        TextView text;

        public SimpleTextViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.text);
        }
    }

    public class DescriptionViewHolder extends RecyclerView.ViewHolder {

        TextView text;

        public DescriptionViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.text);
        }
    }

    /**
     * Holder for the fallback row: an icon that may be hidden and two lines of text, all looked up
     * once at inflation.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView text;
        TextView text2;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            text = (TextView) itemView.findViewById(R.id.text);
            text2 = (TextView) itemView.findViewById(R.id.text2);
        }
    }
}
