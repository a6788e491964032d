/*
 * Lists wallet payments using a single row type. setItems swaps the list, and onBindViewHolder
 * fills in the title, signed amount, date and a receipt indicator. A row tap hands the payment to
 * the OnItemClickListener. getItemCount treats a null list as empty.
 */
package io.meldatix.dieselmobile.adapters;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.models.PaymentModel;
import io.meldatix.dieselmobile.utils.DateFormatUtils;

import java.util.ArrayList;
import java.util.List;

public class PaymentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    public interface OnItemClickListener {
        void onClick(PaymentModel model);
    }
    
    private List<PaymentModel> items;
    private OnItemClickListener clickListener;
    
    public PaymentAdapter(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
        items = new ArrayList<>();
    }
    
    public void setItems(List<PaymentModel> items) {
        // The list is kept by reference, not copied; null is allowed and shows no rows.
        this.items = items;
        notifyDataSetChanged();
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PaymentItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wallet_payment_info, parent, false));
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only one holder type is ever created, so this check always passes.
        if (holder instanceof PaymentItemViewHolder) {
            final PaymentModel payment = items.get(position);
            PaymentItemViewHolder itemViewHolder = (PaymentItemViewHolder) holder;
            
            itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onClick(payment);
                }
            });
            
            itemViewHolder.title.setText(payment.reason);
            // Shows one decimal place followed by the currency code, formatted with the default
            // locale. For example, money 150.0 with currency "USD" gives "150.0 USD", and the
            // decimal separator may be a comma in some locales.
            itemViewHolder.cost.setText(String.format("%.1f %s", payment.money, payment.currency));
            itemViewHolder.date.setText(DateFormatUtils.dateFromRFC3339(itemViewHolder.itemView.getContext(), payment.created));
            // Negative amounts are red; zero and positive amounts are green.
            itemViewHolder.cost.setTextColor(ContextCompat.getColor(itemViewHolder.itemView.getContext(), payment.money < 0 ? R.color.red_dark : R.color.green));
            
            if (payment.showReceipt) {
                itemViewHolder.disclosureIndicator.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the indicator's space, so rows keep the same layout whether or
                // not a receipt is shown.
                itemViewHolder.disclosureIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }
    
    public class PaymentItemViewHolder extends RecyclerView.ViewHolder {
        
        TextView title;
        TextView cost;
        TextView date;
        View disclosureIndicator;
        
        public PaymentItemViewHolder(View itemView) {
            super(itemView);
            
            title = (TextView) itemView.findViewById(R.id.title);
            cost = (TextView) itemView.findViewById(R.id.cost);
            date = (TextView) itemView.findViewById(R.id.date);
            disclosureIndicator = itemView.findViewById(R.id.disclosure_indicator);
        }
    }
}
