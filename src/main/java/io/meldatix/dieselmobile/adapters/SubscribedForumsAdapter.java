/*
 * Shows subscribed sections, each as two adapter rows: an even row with the section title,
 * followed by an odd row that holds that section's forums. The forum rows are inflated again on
 * each bind into a container. setItems merges a new section list into the current one by section
 * id and sends range notifications for removals, insertions and changes. Each merge step keeps
 * section i at rows i*2 and i*2+1. Clicking a forum passes its ForumModel to the callback.
 */
package io.meldatix.dieselmobile.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.models.ForumModel;
import io.meldatix.dieselmobile.models.SectionModel;

import java.util.ArrayList;
import java.util.List;

public class SubscribedForumsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface Callback {
        void onClick(ForumModel model);
    }

    private static final int Section = 0;
    private static final int Forums = 1;

    private Callback callback;
    /**
     * Row count and bound positions are derived from this list, two rows per section.
     */
    public List<SectionModel> items;

    public SubscribedForumsAdapter(Callback callback) {
        this.callback = callback;
        items = new ArrayList<>();
    }

    public void setItems(List<SectionModel> other) {
        // On first load the list is taken as given and all rows are drawn.
        if(items.isEmpty()) {
            items = other;
            notifyDataSetChanged();
        } else if (!items.equals(other)) {
            // Iterates over a copy because items is modified inside the loop. A section whose id
            // is missing from the new list loses its two rows; e.g. index 1 removes rows 2 and 3.
            for(SectionModel model : new ArrayList<>(items)) {
                boolean contains = false;
                for(SectionModel model1 : other)
                    if(model1.id == model.id)
                        contains = true;
                if(!contains) {
                    // The index is read before the removal so the notified range matches the rows
                    // that were just removed.
                    int pos = items.indexOf(model);
                    items.remove(model);
                    // each section occupies two rows: header and forums
                    notifyItemRangeRemoved(pos * 2, 2);
                }
            }
            // New sections go in at their place in the incoming list, and sections present in
            // both take the new data, forums included.
            for(SectionModel model : other) {
                // old becomes the index in items of the section with the same id, or stays -1 if
                // there is none.
                int old = -1;
                for(SectionModel model1 : items)
                    if(model1.id == model.id)
                        old = items.indexOf(model1);
                if(old < 0) {
                    // An unmatched section is inserted at its index in the incoming list; e.g.
                    // other [A,B,C] with items [A,C] puts B at index 1, inserts rows 2 and 3, and
                    // moves C to index 2.
                    int pos = other.indexOf(model);
                    items.add(pos, model);
                    notifyItemRangeInserted(pos * 2, 2);
                } else {
                    // A matching section is replaced by the incoming object, and both of its rows
                    // are rebound.
                    items.set(old, model);
                    notifyItemRangeChanged(old * 2, 2);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Each section contributes a header row and a forums row.
        return items.size() * 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Even rows are section headers and odd rows are forum lists.
        return position % 2 == 0 ? Section : Forums;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == Section) {
            return new SectionViewHolder(inflater.inflate(R.layout.item_section_header, parent, false));
        } else if (viewType == Forums) {
            return new ForumsViewHolder(inflater.inflate(R.layout.item_header, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Both rows of a section map to position/2; e.g. rows 4 and 5 belong to section 2.
        if (holder instanceof SectionViewHolder) {
            ((SectionViewHolder) holder).title.setText(items.get(position / 2).title);
        } else if (holder instanceof ForumsViewHolder) {
            ForumsViewHolder forumsHolder = (ForumsViewHolder) holder;

            LayoutInflater inflater = LayoutInflater.from(forumsHolder.layout.getContext());
            // Clears forums left over from the section this holder showed before it was recycled.
            forumsHolder.layout.removeAllViews();
            for(final ForumModel item : items.get(position / 2).forums) {

                // Inflated without attaching, so the container's layout params apply, and then
                // added explicitly below.
                View view = inflater.inflate(R.layout.item_forum, forumsHolder.layout, false);

                ((TextView) view.findViewById(R.id.title)).setText(item.title);

                // Each forum view captures its own ForumModel for the callback.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onClick(item);
                    }
                });

                forumsHolder.layout.addView(view);
            }
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {

        TextView title;

        public SectionViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
        }
    }

    public static class ForumsViewHolder extends RecyclerView.ViewHolder {

        ViewGroup layout;

        public ForumsViewHolder(View itemView) {
            super(itemView);

            layout = (ViewGroup) itemView.findViewById(R.id.layout);
        }
    }
}
