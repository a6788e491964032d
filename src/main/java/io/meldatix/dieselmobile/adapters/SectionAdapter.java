/*
 * Shows a list of sections in which at most one is open, with that section's forums listed as rows
 * right under it. expandedSection holds the adapter position of the open section row, or -1. Every
 * position after the open row's forum block maps back to a section index by subtracting that
 * section's forum count. Tapping a section row closes any open section, opens the tapped one and
 * asks the Callback to scroll to it; tapping the open row closes it; tapping a forum row hands its
 * ForumModel to the Callback. Sections of the advertising type are drawn as WebViews that load the
 * section's advertising HTML, sized by the width and height found in it.
 */
package io.meldatix.dieselmobile.adapters;

import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.models.ForumModel;
import io.meldatix.dieselmobile.models.SectionModel;
import io.meldatix.dieselmobile.utils.AdWebViewClient;

import java.util.List;

public class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types. Section and ExpandedSection share one layout and differ only in holder class and
     * icon.
     */
    private static final int Section = 0;
    private static final int ExpandedSection = 1;
    private static final int Forum = 2;
    private static final int Advertising = 3;
    private Callback callback;
    /**
     * Adapter position of the open section row, or -1 when all are closed. Nothing above it is
     * expanded, so it also equals that section's index in items.
     */
    private int expandedSection = -1;

    /**
     * Holds sections only. Forum rows are not stored here but read from the open section's forums
     * list.
     */
    public List<SectionModel> items;

    public interface Callback {
        void smoothScrollBy(int pos);

        void onClick(ForumModel model);
    }

    public class AdvertViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;
        WebView advert;

        public AdvertViewHolder(View itemView) {
            super(itemView);
            advert = itemView.findViewById(R.id.advert);
            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }

    public static class ForumViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        View separator;
        View separator2;

        public ForumViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            separator = itemView.findViewById(R.id.separator);
            separator2 = itemView.findViewById(R.id.separator2);
        }
    }

    public static class ExpandedSectionViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView rightIcon;

        public ExpandedSectionViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            rightIcon = itemView.findViewById(R.id.rightIcon);
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView rightIcon;

        public SectionViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            rightIcon = itemView.findViewById(R.id.rightIcon);
        }
    }


    public SectionAdapter(List<SectionModel> items, Callback callback) {
        this.items = items;
        this.callback = callback;
    }

    private int getPositionForSection(int section) {
        // Adds the open section's forum count to section, giving the position that section would
        // have if it lay below the forum block. While nothing is open it returns section
        // unchanged.
        return section + (expandedSection != -1 ? items.get(expandedSection).getForumsSize() : 0);
    }

    private void expandSection(int section) {
        // Closing first notifies removal of the old forum rows, so the inserts below are reported
        // against positions without them.
        if (expandedSection != -1) {
            collapseSection(expandedSection, items.get(expandedSection).getForumsSize());
        }

        // A tapped row below the old forum block moves up by that block's size once the block is
        // closed. For example, with the open section at 2 holding 3 forums, a tap at position 7
        // gives 7 - 3 = 4. expandedSection still holds the old value here, because
        // collapseSection(int, int) does not change it.
        if (expandedSection != -1 && section > expandedSection) {
            expandedSection = section - items.get(expandedSection).getForumsSize();
        } else {
            expandedSection = section;
        }

        // After the collapse, positions equal section indexes, so expandedSection can index items
        // directly.
        expandSection(expandedSection, items.get(expandedSection).getForumsSize());
    }

    private void collapseSection(int section) {
        // Cleared before the position lookup, so getPositionForSection returns section itself.
        if (expandedSection == section) {
            expandedSection = -1;
        }

        collapseSection(getPositionForSection(section), items.get(section).getForumsSize());
    }

    private void expandSection(int section, int size) {
        Log.d("SectionAdapter", "expandSection: section(" + section + ") size(" + size + ")");
        // Set before notifying so that getItemCount and getItemViewType already count the new
        // forum rows when RecyclerView queries them.
        expandedSection = section;
        // The section row itself turns into the ExpandedSection type and is rebound with the down
        // icon. Its forums are inserted right after it.
        notifyItemChanged(section);
        notifyItemRangeInserted(section + 1, size);

        callback.smoothScrollBy(section);
    }

    private void collapseSection(int section, int size) {
        Log.d("SectionAdapter", "collapseSection: section(" + section + ") size(" + size + ")");

        notifyItemChanged(section);
        // Only notifies RecyclerView. expandedSection is left as the caller set it.
        notifyItemRangeRemoved(section + 1, size);
    }


    @Override
    public int getItemCount() {
        // The open section's forums add to the row count.
        return expandedSection == -1 ? items.size() : items.size() + items.get(expandedSection).getForumsSize();
    }

    @Override
    public int getItemViewType(int position) {
        // Worked example, with the open section at 2 holding 3 forums: position 2 is
        // ExpandedSection, positions 3 to 5 are Forum, and position 6 maps to section index 6 - 3
        // = 3.
        if (expandedSection == position) {
            return ExpandedSection;
        } else if (expandedSection == -1) {
            // With nothing open, positions and section indexes match one to one.
            return items.get(position).type == SectionModel.Advertising ? Advertising : Section;
        } else if (position > expandedSection && position <= (expandedSection + items.get(expandedSection).getForumsSize())) {
            return Forum;
        } else {
            int sPos = position > expandedSection ? (position - items.get(expandedSection).getForumsSize()) : position;
            return items.get(sPos).type == SectionModel.Advertising ? Advertising : Section;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == Section) {
            return new SectionViewHolder(inflater.inflate(R.layout.item_section, parent, false));
        } else if (viewType == ExpandedSection) {
            // Uses the same layout as a plain section. Only the holder class tells
            // onBindViewHolder to show the open state.
            return new ExpandedSectionViewHolder(inflater.inflate(R.layout.item_section, parent, false));
        } else if (viewType == Advertising) {
            return new AdvertViewHolder(inflater.inflate(R.layout.item_advert_single, parent, false));
        } else {
            return new ForumViewHolder(inflater.inflate(R.layout.item_section_forum, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Section index for this row, where positions after the open row step back by its forum
        // count. It is read by section and advert rows.
        int sPos = (expandedSection != -1 && position > expandedSection) ? (position - items.get(expandedSection).getForumsSize()) : position;
        if (holder instanceof SectionViewHolder) {

            ((SectionViewHolder) holder).title.setText(items.get(sPos).title);
            ((SectionViewHolder) holder).rightIcon.setImageResource(R.drawable.ic_right);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at click time rather than the bound one, because rows
                    // above may have been inserted or removed since binding.
                    expandSection(holder.getAdapterPosition());
                }
            });
        } else if (holder instanceof ExpandedSectionViewHolder) {
            ((ExpandedSectionViewHolder) holder).title.setText(items.get(expandedSection).title);
            ((ExpandedSectionViewHolder) holder).rightIcon.setImageResource(R.drawable.ic_down);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    collapseSection(holder.getAdapterPosition());
                }
            });
        } else if (holder instanceof ForumViewHolder) {

            // Index within the open section's forums. The first forum row sits just after the open
            // row, so position 3 with the open row at 2 gives 0.
            int fPos = (position - 1 - expandedSection);

            final ForumModel item = items.get(expandedSection).forums.get(fPos);

            // The last forum of its section, where item.position plus one equals the forum count,
            // shows separator2 instead of separator. Both are set every time because the holder
            // may be recycled.
            if (items.get(item.section).getForumsSize() == (item.position + 1)) {
                ((ForumViewHolder) holder).separator.setVisibility(View.GONE);
                ((ForumViewHolder) holder).separator2.setVisibility(View.VISIBLE);
            } else {
                ((ForumViewHolder) holder).separator.setVisibility(View.VISIBLE);
                ((ForumViewHolder) holder).separator2.setVisibility(View.GONE);
            }

            if (item != null) {
                ((ForumViewHolder) holder).title.setText(item.title);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onClick(item);
                    }
                });
            }
        } else if (holder instanceof AdvertViewHolder) {
            ((AdvertViewHolder) holder).advert.getSettings().setJavaScriptEnabled(true);
            ((AdvertViewHolder) holder).advert.getSettings().setLoadWithOverviewMode(true);
            ((AdvertViewHolder) holder).advert.getSettings().setUseWideViewPort(true);

            // The WebView's height follows the ad's width-to-height ratio taken from its HTML.
            // This needs ConstraintLayout params on the view, or the cast throws.
            ConstraintLayout.LayoutParams lay = ((ConstraintLayout.LayoutParams) ((AdvertViewHolder) holder).advert.getLayoutParams());
            lay.dimensionRatio = getRatioForAdvert(items.get(sPos).advertising);
            ((AdvertViewHolder) holder).advert.setLayoutParams(lay);
            ((AdvertViewHolder) holder).progressBar.setVisibility(View.GONE);
            ((AdvertViewHolder) holder).advert.setWebViewClient(new AdWebViewClient(holder.itemView.getContext(), ((AdvertViewHolder) holder).advert, ((AdvertViewHolder) holder).progressBar));
            ((AdvertViewHolder) holder).advert.loadDataWithBaseURL("", items.get(sPos).advertising, "text/html", "UTF-8", null);
        }
    }

    // Builds a ConstraintLayout ratio ("H,w:h") from the last width='..' and height='..' in the ad HTML
    private String getRatioForAdvert(String text) {
        // For example, "<img width='300' height='250'>" splits so that the last piece starts with
        // 300', which is cut at the first quote to 300. Height gives 250 the same way, and the
        // result is "H,300:250". Without any width=' the whole text is the last piece and is cut
        // at its first quote.
        String[] splW = text.split("width='");
        String rW = splW[splW.length - 1].split("'")[0];

        String[] splH = text.split("height='");
        String rH = splH[splH.length - 1].split("'")[0];

        return "H," + rW + ":" + rH;
    }

}
