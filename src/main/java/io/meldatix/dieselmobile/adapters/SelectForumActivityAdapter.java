/*
 * Shows sections followed by forums in one list, and every row uses the section layout.
 * setSections and setForums each replace one list and redraw everything. The row count is the sum
 * of both lists, and a position below sections.size() is a section row. Clicks on regular section
 * rows and on forum rows go to the Callback with the row position and its model, while advertising
 * sections are shown empty and take no clicks.
 */
package io.meldatix.dieselmobile.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.items.ForumAdapterItem;
import io.meldatix.dieselmobile.interfaces.SimpleTempCallback;
import io.meldatix.dieselmobile.models.BaseModel;
import io.meldatix.dieselmobile.models.ForumModel;
import io.meldatix.dieselmobile.models.SectionModel;

import java.util.ArrayList;
import java.util.List;

public class SelectForumActivityAdapter extends BasePaginationAdapter<ForumAdapterItem> {

    SimpleTempCallback<BaseModel> callback;
    Callback callbackTwo;
    Context context;
    List<SectionModel> sections;
    List<ForumModel> forums;
    private static final int Section = 0;
    private static final int Forum = 1;

    /**
     * Both lists start empty, so nothing is shown until a setter is called, and getItemCount never
     * meets a null list.
     */
    public SelectForumActivityAdapter(Callback callback) {
        this.sections = new ArrayList<>();
        this.forums = new ArrayList<>();
        this.callbackTwo = callback;
    }

    public void setSections(List<SectionModel> sections) {
        // Keeps the passed list itself and redraws all rows. Forum positions shift by the new
        // section count.
        this.sections = sections;
        notifyDataSetChanged();
    }

    public void setForums(List<ForumModel> forums) {
        this.forums = forums;
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        // Sections come first, so forum rows begin at position sections.size(). For example, 3
        // sections and 5 forums give 8 rows, with forums at positions 3 to 7.
        return sections.size() + forums.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < sections.size()) {
            return Section;
        } else {
            return Forum;
        }
    }


    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == Section) {
            return new SectionViewHolder(inflater.inflate(R.layout.item_section, parent, false));
        } else if (viewType == Forum) {
            // Forums reuse the section layout, but their holder binds only the title.
            return new ForumViewHolder(inflater.inflate(R.layout.item_section, parent, false));
        }
        // Not reached, because getItemViewType returns only Section or Forum.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int index) {
        if (holder instanceof SectionViewHolder) {
            final SectionViewHolder sectionViewHolder = (SectionViewHolder) holder;
            final SectionModel sectionModel = sections.get(index);

            // Advertising rows hide their title and icon and get no click listener; other rows
            // show them again, since the holder may be recycled from an advertising row.
            if (sectionModel.type == SectionModel.Advertising) {
                sectionViewHolder.imageView.setVisibility(View.GONE);
                sectionViewHolder.textView.setVisibility(View.GONE);
                sectionViewHolder.itemView.setOnClickListener(null);
            } else {
                sectionViewHolder.imageView.setVisibility(View.VISIBLE);
                sectionViewHolder.textView.setVisibility(View.VISIBLE);
                sectionViewHolder.textView.setText(sectionModel.title);
                sectionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // index is the position at bind time, captured by the listener.
                        callbackTwo.onClick(index, sectionModel);
                    }
                });
            }

        } else if (holder instanceof ForumViewHolder) {
            final ForumViewHolder forumViewHolder = (ForumViewHolder) holder;
            // Forum rows come after the sections, so the forum is read at index minus
            // sections.size().
            final ForumModel forumModel = forums.get(index - sections.size());
            // The tag holds the position at bind time, and the click listener reads it back from
            // the clicked view.
            forumViewHolder.itemView.setTag(index);

            forumViewHolder.textView.setText(forumModel.title);
            forumViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbackTwo.onClick((Integer) v.getTag(), forumModel);
                }
            });

        }
    }

    public class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ImageView imageView;
        LinearLayout linearLayout;

        public SectionViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.title);
            linearLayout = itemView.findViewById(R.id.selectedItemLayout);
            imageView = itemView.findViewById(R.id.rightIcon);
        }
    }

    public class ForumViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public ForumViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.title);
        }
    }

    /**
     * The model passed is a SectionModel for section rows and a ForumModel for forum rows.
     */
    public interface Callback {
        void onClick(int index, BaseModel baseModel);
    }
}
