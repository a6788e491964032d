/*
 * Shows the chain of forum choices made so far, one row per chosen SelectForumModel, plus a
 * trailing prompt row when nothing is chosen yet or the last choice has sub-forums. Each change
 * rebuilds all rows through notifyDataSetChanged. A click is turned into one of the three Callback
 * calls, chosen by the clicked row's position and by whether any choice exists. updateItem cuts
 * the chain after a given level before appending, so choosing again at one level drops every
 * deeper level.
 */
package io.meldatix.dieselmobile.adapters;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.models.SelectForumModel;

import java.util.ArrayList;
import java.util.List;

public class SelectedForumAdapter extends RecyclerView.Adapter<SelectedForumAdapter.ViewHolder> {

    /**
     * onItemSelected gets the index of the level before the clicked row and that level's model. An
     * index of -1 with a new empty model means the first row was clicked after a choice already
     * exists.
     */
    public interface Callback {
        void onItemSelected(int position, SelectForumModel selectForumModel);
        void selectSection();
        void selectSubForum();
    }

    private List<SelectForumModel> items;
    private Callback callback;

    public SelectedForumAdapter(Callback callback) {
        this.callback = callback;
        this.items = new ArrayList<>();
    }

    public void addItem(SelectForumModel item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void updateItem(int position, SelectForumModel item) {
        // Keeps entries 0..position inclusive, so the new item becomes entry position+1; e.g. with
        // 3 items and position 0, only the first stays and the new one becomes the second.
        items = items.subList(0, position + 1);
        addItem(item);
    }

    /**
     * Returns null on an empty list; getItemCount checks isEmpty before calling this.
     */
    public SelectForumModel getLastItem() {
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView selectedItem;

        public ViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.title);
            selectedItem = (TextView) itemView.findViewById(R.id.selectedItem);
        }
    }

    @Override
    public int getItemCount() {
        // Adds one prompt row when there are no items or the last one has sub-forums; e.g. 2 items
        // whose last has has_sub_forum gives 3 rows, otherwise 2, and no items gives 1.
        return items.size() + (items.isEmpty() || getLastItem().has_sub_forum ? 1 : 0);
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select1, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.title.setText(position == 0 ? "Форум" : "Подфорум");
        // Rows backed by an item show its title in one fixed color; the trailing row shows a
        // prompt in another, worded by whether it is the first row.
        if (position < items.size()) {
            holder.selectedItem.setText(items.get(position).title);
            holder.selectedItem.setTextColor(Color.parseColor("#FF009249"));
        } else {
            holder.selectedItem.setText(position == 0 ?
                    "Выберите раздел форума" : "Укажите подфорум");
            holder.selectedItem.setTextColor(Color.parseColor("#FF898C91"));
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = holder.getAdapterPosition();
                // Before the relayout that follows a change the row has no position yet.
                if (pos == RecyclerView.NO_POSITION) return;
                // Row 0 asks for a section when empty, otherwise reports level -1. A row inside
                // items reports the previous level pos-1 and its model. The trailing prompt row
                // asks for a sub-forum.
                if (pos == 0) {
                    if (items.isEmpty()) {
                        callback.selectSection();
                    } else {
                        callback.onItemSelected(-1, new SelectForumModel());
                    }
                } else if (pos < items.size()) {
                    callback.onItemSelected(pos - 1, items.get(pos - 1));
                } else {
                    callback.selectSubForum();
                }
            }
        });
    }
}
