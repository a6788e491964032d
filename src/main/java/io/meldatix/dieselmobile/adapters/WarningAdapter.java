/*
 * Lists moderator warnings, each in one row layout. A row shows the author, post and expiry dates,
 * reason, points, an optional quote and note, and the avatar. Row taps and the message button go
 * to Callback with the row's WarningModel. The list is taken in the constructor and stays public,
 * so changes made to it elsewhere need a notify call.
 */
package io.meldatix.dieselmobile.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.models.WarningModel;
import io.meldatix.dieselmobile.utils.DateFormatUtils;
import io.meldatix.dieselmobile.utils.fresco.FrescoUtils;
import io.meldatix.dieselmobile.utils.views.UserPopup;

import java.util.List;

public class WarningAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives taps on the row and on the message button.
     */
    Callback callback;
    public static class WarningViewHolder extends RecyclerView.ViewHolder {

        TextView authorName;
        TextView postDate;
        TextView reason;
        TextView points;
        TextView quote;
        TextView note;
        TextView expireDate;
        SimpleDraweeView authorAvatar;
        Button messageButton;

        public WarningViewHolder(View view) {
            super(view);
            authorName = (TextView) view.findViewById(R.id.authorName);
            postDate = (TextView) view.findViewById(R.id.postDate);
            quote = (TextView) view.findViewById(R.id.quote);
            note = (TextView) view.findViewById(R.id.note);
            expireDate = (TextView) view.findViewById(R.id.expireDate);
            reason = (TextView) view.findViewById(R.id.reason);
            points = (TextView) view.findViewById(R.id.points);
            authorAvatar = (SimpleDraweeView) view.findViewById(R.id.authorAvatar);
            messageButton = (Button) view.findViewById(R.id.messageButton);
        }
    }

    public List<WarningModel> items;
    /**
     * The only view type, returned for every position.
     */
    private static final int Warning = 1;

    public WarningAdapter(List<WarningModel> items, Callback callback) {
        this.items = items;
        this.callback = callback;
    }

    @Override
    public int getItemViewType(int position) {
        return Warning;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new WarningViewHolder(inflater.inflate(R.layout.item_warning, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Always true, since onCreateViewHolder creates only WarningViewHolder.
        if (holder instanceof WarningViewHolder) {
            WarningViewHolder h = (WarningViewHolder) holder;
            final WarningModel item = items.get(position);
            h.authorName.setText(item.moderatorName);
            h.quote.setText(Html.fromHtml(item.quote != null ? item.quote : ""));
            // Visibility is set from the raw string, so null or empty hides the view; a null
            // string is passed to fromHtml as empty text.
            h.quote.setVisibility(item.quote != null && !item.quote.isEmpty() ? View.VISIBLE : View.GONE);
            // Handled the same way as the quote above.
            h.note.setText(Html.fromHtml(item.note != null ? item.note : ""));
            h.note.setVisibility(item.note != null && !item.note.isEmpty() ? View.VISIBLE : View.GONE);
            // Both dates are formatted from RFC 3339 strings using the row's Context.
            h.postDate.setText(DateFormatUtils.dateFromRFC3339(h.itemView.getContext(), item.date));
            h.expireDate.setText(DateFormatUtils.dateFromRFC3339(h.itemView.getContext(), item.expireDate));
            h.reason.setText(h.itemView.getContext().getString(R.string.warning_reason, item.reason));
            h.points.setText(h.itemView.getContext().getString(R.string.warning_points, item.points));
            // The expiry date is hidden when the raw string equals this fixed value, or when
            // formatting gave empty text. expireDate must be non-null here because equals is
            // called on it.
            h.expireDate.setVisibility(!item.expireDate.equals("0001-01-01T00:00:00Z") &&
                    h.expireDate.getText().length() != 0 ? View.VISIBLE : View.GONE);

            FrescoUtils.setUpDrawee(h.authorAvatar, item.moderatorAvatar, 1f);
            // Sets up the user options popup on the avatar, built from the moderator's name and
            // avatar.
            UserPopup.showOptionsOnClick(h.itemView.getContext(), h.authorAvatar, item.moderatorName, item.moderatorAvatar);
            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the item captured at bind time; rebinding the holder replaces it.
                    callback.onClick(item);
                }
            });
            h.messageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onClickMessage(item);
                }
            });
        }
    }

    public interface Callback {
        void onClick(WarningModel warning);
        void onClickMessage(WarningModel warning);

    }
}
