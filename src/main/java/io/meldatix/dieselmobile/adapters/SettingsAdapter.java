/*
 * Shows a settings list fixed at construction. It holds a profile row with avatar, name and group
 * subtitle, setting rows with an icon, a title and an optional count, and separator or spacer
 * rows. Each row's view type is its item's itemType. A click reports the item's id to
 * OnItemClickListener, except for items whose id is R.id.setting and for rows that are neither
 * profile nor setting rows.
 */
package io.meldatix.dieselmobile.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.items.SettingsAdapterItem;
import io.meldatix.dieselmobile.utils.fresco.FrescoUtils;

import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the id field of the clicked item.
     */
    public interface OnItemClickListener {
        void onClick(int tag);
    }

    public class ProfileViewHolder extends RecyclerView.ViewHolder {

        SimpleDraweeView avatar;
        TextView username;
        TextView subtitle;

        public ProfileViewHolder(View itemView) {
            super(itemView);

            avatar = (SimpleDraweeView) itemView.findViewById(R.id.avatar);
            username = (TextView) itemView.findViewById(R.id.username);
            subtitle = (TextView) itemView.findViewById(R.id.subtitle);
        }
    }

    public class SettingViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView title;
        TextView count;

        public SettingViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.icon);
            title = (TextView) itemView.findViewById(R.id.title);
            count = (TextView) itemView.findViewById(R.id.count);
        }
    }

    /**
     * Has no bound views; serves both the separator layout and the spacer layout.
     */
    public class Separator extends RecyclerView.ViewHolder {

        public Separator(View itemView) {
            super(itemView);
        }
    }

    private List<SettingsAdapterItem> items;
    private OnItemClickListener clickListener;

    /**
     * The list is kept by reference; no method here replaces it or notifies about changes.
     */
    public SettingsAdapter(List<SettingsAdapterItem> items, OnItemClickListener clickListener) {
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).itemType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // 0: profile, 1: setting, 2: separator, anything else: vertical space
        if (viewType == SettingsAdapterItem.ProfileItem) {
            return new ProfileViewHolder(inflater.inflate(R.layout.item_profile, parent, false));
        } else if (viewType == SettingsAdapterItem.SettingItem){
            return new SettingViewHolder(inflater.inflate(R.layout.item_setting, parent, false));
        } else if (viewType == SettingsAdapterItem.Separator) {
            return new Separator(inflater.inflate(R.layout.item_separator, parent, false));
        } else {
            // Any type other than the three above falls back to the spacer layout.
            return new Separator(inflater.inflate(R.layout.item_vertical_space_8, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SettingsAdapterItem item = items.get(position);
        // Items whose id is R.id.setting get no click listener, and any left from a recycled row
        // is dropped.
        if  (item.id != R.id.setting) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onClick(item.id);
                }
            });
        } else {
            holder.itemView.setOnClickListener(null);
        }

        if (holder instanceof ProfileViewHolder) {
            ProfileViewHolder profileViewHolder = (ProfileViewHolder) holder;
            // The subtitle is formatted from the R.string.user_group resource with the item's
            // group as its argument.
            FrescoUtils.setUpDrawee(profileViewHolder.avatar, item.avatar, 1.0F);
            profileViewHolder.username.setText(item.name);
            profileViewHolder.subtitle.setText(profileViewHolder.itemView.getContext().getString(R.string.user_group, item.group));
        } else if (holder instanceof SettingViewHolder) {
            SettingViewHolder settingViewHolder = (SettingViewHolder) holder;
            settingViewHolder.icon.setImageResource(item.icon);
            settingViewHolder.title.setText(item.name);
            settingViewHolder.count.setText(item.title);
            // A null title hides the count view, so setting rows without a count show no empty
            // gap.
            settingViewHolder.count.setVisibility(item.title == null ? View.GONE : View.VISIBLE);
        } else {
            // Separator and spacer rows drop the listener set above, so they never report clicks.
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
