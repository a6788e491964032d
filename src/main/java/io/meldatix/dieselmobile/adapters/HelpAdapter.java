/*
 * Lists help topics as plain title rows from item_help and reports the tapped HelpModel to the
 * listener given at construction.
 */
package io.meldatix.dieselmobile.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.models.HelpModel;

import java.util.List;

public class HelpAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<HelpModel> help;
    private OnItemClickListener callback;

    public HelpAdapter(List<HelpModel> help, OnItemClickListener callback) {
        this.help = help;
        this.callback = callback;
    }

    @Override
    public int getItemCount() {
        return help.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // One layout serves every position, since getItemViewType is not overridden and the view
        // type is ignored.
        return new ViewHolder(inflater.inflate(R.layout.item_help, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final HelpModel item = help.get(position);
        // The cast always succeeds because onCreateViewHolder only ever returns this adapter's
        // ViewHolder.
        ViewHolder viewHolder = (ViewHolder) holder;

        viewHolder.title.setText(item.title);
        // A new listener per bind captures this row's model, replacing whatever a recycled row
        // carried.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onClick(item);
            }
        });
    }

    public interface OnItemClickListener {
        void onClick(HelpModel helpModel);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;

        /**
         * The title view is found once when the holder is created, not on each bind.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
        }
    }
}
