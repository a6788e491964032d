/*
 * Renders ServiceAdapterItem rows, and each item's type picks the layout and the holder kind.
 * Header, Header2, Text, Attention and Description rows use a single-text holder, Complex rows a
 * two-line holder with an optional icon, and Topic rows a topic holder. setItems replaces the list
 * and stores a string resource for the empty state. With no items the adapter reports one row of
 * the Empty type. Every row bound from an item forwards that item to the OnItemClickListener when
 * clicked.
 */
package io.meldatix.dieselmobile.adapters;

import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.items.ServiceAdapterItem;
import io.meldatix.dieselmobile.models.ServiceTopicModel;

import java.util.ArrayList;
import java.util.List;

public class ServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onClick(ServiceAdapterItem serviceItem);
    }

    private List<ServiceAdapterItem> items;
    private OnItemClickListener clickListener;
    Context context;
    ServiceTopicModel model;

    public ServiceAdapter(ServiceTopicModel serviceTopicModel, OnItemClickListener clickListener, Context context) {
        this.clickListener = clickListener;
        this.context = context;
        model = serviceTopicModel;
        this.items = new ArrayList<>();
    }

    /**
     * Holder for Complex rows: an optional icon, a title and a description line.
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

    /**
     * Shared by Header, Header2, Text, Attention and Description rows; only text is bound, from
     * item.title.
     */
    public class TextViewHolder extends RecyclerView.ViewHolder {

        TextView text;

        public TextViewHolder(View itemView) {
            super(itemView);

            text = (TextView) itemView.findViewById(R.id.text);
        }
    }

    /**
     * Uses the same simple-text layout as Text rows but is bound from emptyTitle instead of an
     * item.
     */
    public class EmptyViewHolder extends RecyclerView.ViewHolder {

        TextView text;

        public EmptyViewHolder(View itemView) {
            super(itemView);

            text = (TextView) itemView.findViewById(R.id.text);
        }
    }

    public class TopicViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        ImageView goToTopic;

        public TopicViewHolder(View view) {
            super(view);

            title = (TextView) view.findViewById(R.id.title);
            goToTopic = (ImageView) view.findViewById(R.id.go_to_topic);
        }
    }

    /**
     * The list is kept by reference, not copied. title is a string resource id shown when the list
     * is empty; 0 means no text.
     */
    public void setItems(List<ServiceAdapterItem> items, @StringRes int title) {
        this.items = items;
        this.emptyTitle = title;
        notifyDataSetChanged();
    }

    /**
     * Stays 0 until setItems is called; onBindViewHolder then shows null text instead of calling
     * getString(0).
     */
    private int emptyTitle;

    @Override
    public int getItemViewType(int position) {
        // 7 is the placeholder shown when there are no items
        return items.isEmpty() ? ServiceAdapterItem.Empty : items.get(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Maps each view type to its layout and holder; a type not listed here returns null.
        switch (viewType) {
            case ServiceAdapterItem.Header: {
                return new TextViewHolder(inflater.inflate(R.layout.item_header_text, parent, false));
            }
            case ServiceAdapterItem.Header2: {
                return new TextViewHolder(inflater.inflate(R.layout.item_header_text2, parent, false));
            }
            case ServiceAdapterItem.Text: {
                return new TextViewHolder(inflater.inflate(R.layout.item_simple_text, parent, false));
            }
            case ServiceAdapterItem.Attention: {
                return new TextViewHolder(inflater.inflate(R.layout.item_attention_text, parent, false));
            }
            case ServiceAdapterItem.Complex: {
                return new ViewHolder(inflater.inflate(R.layout.item_two_text, parent, false));
            }
            case ServiceAdapterItem.Description: {
                return new TextViewHolder(inflater.inflate(R.layout.item_up_cost_description, parent, false));
            }
            case ServiceAdapterItem.Topic: {
                return new TopicViewHolder(inflater.inflate(R.layout.item_choose_theme, parent, false));

            }
            case ServiceAdapterItem.Empty: {
                return new EmptyViewHolder(inflater.inflate(R.layout.item_simple_text, parent, false));
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The empty row is handled first because items.get(position) would throw on an empty list.
        // Its click listener is cleared so a recycled row does not keep a listener for an earlier
        // item.
        if (holder instanceof EmptyViewHolder) {
            EmptyViewHolder viewHolder = (EmptyViewHolder) holder;
            viewHolder.text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            viewHolder.text.setText(emptyTitle == 0 ? null : viewHolder.itemView.getContext().getString(emptyTitle));
            holder.itemView.setOnClickListener(null);
            return;
        }

        // Only reached for item rows, so position is within items.
        ServiceAdapterItem item = items.get(position);

        // Topic rows take their color from item.topic.active: active topics use
        // textColorSecondary, the others textColor.
        if (holder instanceof TextViewHolder) {
            ((TextViewHolder) holder).text.setText(item.title);
        } else if (holder instanceof TopicViewHolder) {
            ((TopicViewHolder) holder).title.setText(item.topic.title);
            ((TopicViewHolder) holder).title.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                    (item.topic.active? R.color.textColorSecondary : R.color.textColor)));
        } else if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // An icon value of 0 hides the image view instead of leaving a gap.
            viewHolder.icon.setVisibility(item.icon != 0 ? View.VISIBLE : View.GONE);
            viewHolder.icon.setImageResource(item.icon);
            viewHolder.text.setText(item.title);
            viewHolder.text2.setText(item.description);
        }
        // Each bind replaces the listener with one that captures this position's item, so recycled
        // rows report the right item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        // An empty list still yields one row, the empty-state row chosen in getItemViewType.
        return items.isEmpty() ? 1 : items.size();
    }
}
