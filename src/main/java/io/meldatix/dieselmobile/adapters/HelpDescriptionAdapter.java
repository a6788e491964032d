/*
 * Renders a help article as a list of typed blocks, each HelpDescriptionModel choosing its layout
 * through its type: titles, text, attention text, images, bullets and collapsible sections.
 * Binding reads the model at the holder's adapter position and fills the matching holder. Text
 * blocks with a URL pass it to the listener. Section blocks keep their expanded state in the model
 * list itself, so a tap flips it and asks RecyclerView to rebind that row.
 */
package io.meldatix.dieselmobile.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.models.HelpDescriptionModel;

import java.util.List;

public class HelpDescriptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list passed in is stored and mutated by section taps, so expanded flags live in the
     * caller's list.
     */
    private List<HelpDescriptionModel> helpDescription;
    private OnItemClickListener clickListener;

    public HelpDescriptionAdapter(OnItemClickListener clickListener, List<HelpDescriptionModel> helpDescriptionModels) {
        this.helpDescription = helpDescriptionModels;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return helpDescription.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The model's type value is used as the view type, so it must equal one of the constants
        // handled in onCreateViewHolder.
        return helpDescription.get(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case HelpDescriptionModel.Title:
                return new TitleViewHolder(inflater.inflate(R.layout.item_help_title, parent, false));
            case HelpDescriptionModel.Text:
                return new TextViewHolder(inflater.inflate(R.layout.item_help_text, parent, false));
            case HelpDescriptionModel.Attention:
                return new AttentionViewHolder(inflater.inflate(R.layout.item_attention_text_with_red_background, parent, false));
            case HelpDescriptionModel.Image:
                return new ImageViewHolder(inflater.inflate(R.layout.item_help_image, parent, false));
            case HelpDescriptionModel.Section:
                return new SectionViewHolder(inflater.inflate(R.layout.item_help_section, parent, false));
            case HelpDescriptionModel.Bullet:
                return new BulletViewHolder(inflater.inflate(R.layout.item_help_bulletpoint, parent, false));
            // Any other type yields no holder.
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // Uses the holder's current adapter position rather than the position argument, matching
        // what the section click handler reads later.
        final HelpDescriptionModel item = helpDescription.get(holder.getAdapterPosition());

        if (holder instanceof TextViewHolder) {
            TextViewHolder textViewHolder = (TextViewHolder) holder;
            textViewHolder.text.setText(item.content);
            // Text stays selectable even when it also carries a URL click listener.
            textViewHolder.text.setTextIsSelectable(true);

            // Without a URL the listener is cleared, so a recycled holder keeps no earlier row's
            // listener.
            if (item.url != null && !item.url.isEmpty()) {
                textViewHolder.text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickListener.onClickUrl(item.url);
                    }
                });
            } else {
                textViewHolder.text.setOnClickListener(null);
            }
        } else if (holder instanceof TitleViewHolder) {
            TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
            titleViewHolder.title.setText(item.content);
        } else if (holder instanceof AttentionViewHolder) {
            AttentionViewHolder attentionViewHolder = (AttentionViewHolder) holder;
            attentionViewHolder.text.setText(item.content);
        } else if (holder instanceof ImageViewHolder) {
            ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
            // Image blocks store a drawable resource id as text; content that is not a plain
            // integer makes parseInt throw NumberFormatException.
            imageViewHolder.image.setImageResource(Integer.parseInt(item.content.toString()));
        } else if (holder instanceof SectionViewHolder) {
            SectionViewHolder sectionViewHolder = (SectionViewHolder) holder;

            int icon;

            // Only sections with body text can toggle; for them the arrow points up when expanded
            // and down when collapsed, and the body is shown only while expanded.
            if (item.sectionContent.text != null && item.sectionContent.text.length() != 0) {
                icon = item.sectionContent.expanded ? R.drawable.ic_up : R.drawable.ic_down;
                sectionViewHolder.text.setVisibility(item.sectionContent.expanded ? View.VISIBLE : View.GONE);

                sectionViewHolder.title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is flipped in the model, not the view, so the state survives
                        // recycling; notifyItemChanged then rebinds this row with the new arrow
                        // and body visibility.
                        helpDescription.get(holder.getAdapterPosition()).sectionContent.expanded = !helpDescription.get(holder.getAdapterPosition()).sectionContent.expanded;
                        notifyItemChanged(holder.getAdapterPosition());
                    }
                });
            } else {
                // A zero resource id tells setCompoundDrawablesRelativeWithIntrinsicBounds to show
                // no end drawable, and the body stays hidden.
                icon = 0;
                sectionViewHolder.text.setVisibility(View.GONE);
            }

            // The icon goes in the end slot, which is on the right in left-to-right layouts and on
            // the left in right-to-left ones.
            sectionViewHolder.title.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, icon, 0);
            sectionViewHolder.title.setText(item.sectionContent.title);
            sectionViewHolder.text.setText(item.sectionContent.text);
        } else if (holder instanceof BulletViewHolder) {
            BulletViewHolder bulletViewHolder = (BulletViewHolder) holder;
            // Bullet rows take their marker text from the model's bullet field rather than a fixed
            // symbol.
            bulletViewHolder.bullet.setText(item.bullet);
            bulletViewHolder.text.setText(item.content);
        }
    }

    /**
     * Receives the URL of a tapped text block.
     */
    public interface OnItemClickListener {
        void onClickUrl(String url);
    }

    private class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        public ImageViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
        }
    }

    private class AttentionViewHolder extends RecyclerView.ViewHolder {
        TextView text;

        public AttentionViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.text);
        }
    }

    private class TextViewHolder extends RecyclerView.ViewHolder {
        TextView text;

        public TextViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.text);
        }
    }

    private class TitleViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        public TitleViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
        }
    }

    private class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView text;

        public SectionViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            text = (TextView) itemView.findViewById(R.id.text);
        }
    }

    private class BulletViewHolder extends RecyclerView.ViewHolder {
        TextView bullet;
        TextView text;

        public BulletViewHolder(View itemView) {
            super(itemView);
            bullet = (TextView) itemView.findViewById(R.id.bullet);
            text = (TextView) itemView.findViewById(R.id.text);
        }
    }
}
