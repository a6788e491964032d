/*
 * Lists ServiceModel entries, drawing advertising entries as WebView rows and all others as
 * service rows with a title, a description and an icon. A service row loads a remote image through
 * FrescoUtils when icon is a non-empty string, else shows a drawable resource, else shows no icon.
 * Clicking a service row passes its model to the callback. An advert row loads the entry's
 * advertising HTML into a WebView with JavaScript enabled and sizes it by a width:height ratio
 * read from the markup. It also shows a progress bar, which it hands to an AdWebViewClient along
 * with the WebView. showServices swaps the whole list.
 */
package io.meldatix.dieselmobile.adapters;

import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.models.ServiceModel;
import io.meldatix.dieselmobile.utils.AdWebViewClient;
import io.meldatix.dieselmobile.utils.fresco.FrescoUtils;

import java.util.ArrayList;
import java.util.List;

public class ServicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onServiceClick(ServiceModel service);
    }

    /**
     * Local view-type ids, separate from ServiceModel's type values; getItemViewType maps one onto
     * the other.
     */
    private static final int ServiceItem = 0;
    private static final int Advertising = 1;

    private OnItemClickListener callback;
    private List<ServiceModel> services;

    public ServicesAdapter(OnItemClickListener callback) {
        this.callback = callback;
        this.services = new ArrayList<>();
    }

    /**
     * The list is kept by reference and every row is rebound.
     */
    public void showServices(List<ServiceModel> updatedServices) {
        services = updatedServices;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // type 4 marks an advertising entry
        if (services.get(position).type == ServiceModel.Advertising) {
            return Advertising;
        }
        return ServiceItem;
    }

    @Override
    public int getItemCount() {
        return services.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // getItemViewType yields only these two types; any other value returns null.
        if (viewType == ServiceItem) {
            return new ServiceViewHolder(inflater.inflate(R.layout.item_service, parent, false));
        } else if (viewType == Advertising) {
            return new AdvertViewHolder(inflater.inflate(R.layout.item_advert_single, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ServiceViewHolder) {
            ServiceViewHolder serviceHolder = (ServiceViewHolder) holder;
            ServiceModel service = services.get(position);
            serviceHolder.title.setText(service.name);
            serviceHolder.description.setText(service.description);
            // Both image views are set on every bind because holders are recycled and a previous
            // row may have shown the other one.
            if (service.icon != null && !service.icon.isEmpty()) {
                serviceHolder.icon.setVisibility(View.VISIBLE);
                serviceHolder.resourceIcon.setVisibility(View.GONE);
                FrescoUtils.setUpDrawee(serviceHolder.icon, Uri.parse(service.icon), 1.0F);
            } else if (service.resourceIcon != 0) {
                serviceHolder.icon.setVisibility(View.GONE);
                serviceHolder.resourceIcon.setVisibility(View.VISIBLE);
                serviceHolder.resourceIcon.setImageResource(service.resourceIcon);
            } else {
                serviceHolder.icon.setVisibility(View.GONE);
                serviceHolder.resourceIcon.setVisibility(View.GONE);
            }

            // The listener captures this row's model, so a recycled holder reports the current
            // service.
            serviceHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onServiceClick(service);
                }
            });
        } else if (holder instanceof AdvertViewHolder) {
            AdvertViewHolder advertHolder = (AdvertViewHolder) holder;
            // These settings are applied on each bind, so every holder's WebView has them before
            // any load.
            advertHolder.advert.getSettings().setJavaScriptEnabled(true);
            advertHolder.advert.getSettings().setLoadWithOverviewMode(true);
            advertHolder.advert.getSettings().setUseWideViewPort(true);
            advertHolder.itemView.setBackgroundColor(ContextCompat.getColor(advertHolder.itemView.getContext(),
                    R.color.list_background_light));
            // A ratio such as "H,300:250" makes ConstraintLayout compute the WebView's height from
            // its width.
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) advertHolder.advert.getLayoutParams();
            lp.dimensionRatio = getRatioForAdvert(services.get(position).advertising);
            advertHolder.advert.setLayoutParams(lp);
            // The bar is shown before each load; the client receives the same bar together with
            // the WebView.
            advertHolder.progressBar.setVisibility(View.VISIBLE);
            advertHolder.advert.setWebViewClient(new AdWebViewClient(holder.itemView.getContext(), advertHolder.advert, advertHolder.progressBar));
            // Loads the HTML string directly with an empty base URL, a UTF-8 encoding and no
            // history URL.
            advertHolder.advert.loadDataWithBaseURL("", services.get(position).advertising, "text/html", "UTF-8", null);
        }
    }

    /**
     * Builds a ConstraintLayout ratio from the last width='..' and last height='..' attribute
     * in the markup; e.g. "<img width='300' height='250'>" gives "H,300:250".
     */
    private String getRatioForAdvert(String advert) {

        // Counts width and height attributes so the last occurrence of each is taken.
        int widths = advert.split("width='").length - 1;
        // widths is the index of the part after the last match; e.g. "a width='1' b width='300'"
        // splits into 3 parts, widths is 2, and part 2 starts "300'", so cutting at the quote
        // gives "300".
        String width = advert.split("width='")[widths].split("'")[0];
        // Height takes the last split part directly, which gives the same last-occurrence rule as
        // for width.
        String[] heights = advert.split("height='");
        String height = heights[heights.length - 1].split("'")[0];

        return "H," + width + ":" + height;

    }

    /**
     * Holds a drawee for URL icons and a plain ImageView for resource icons; each bind shows at
     * most one of them.
     */
    public class ServiceViewHolder extends RecyclerView.ViewHolder {

        SimpleDraweeView icon;
        ImageView resourceIcon;
        TextView title;
        TextView description;

        public ServiceViewHolder(View itemView) {
            super(itemView);

            icon = (SimpleDraweeView) itemView.findViewById(R.id.icon);
            resourceIcon = (ImageView) itemView.findViewById(R.id.resourceIcon);

            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
        }
    }

    /**
     * Holder for advert rows: the WebView that renders the markup and the progress bar passed to
     * its client.
     */
    public class AdvertViewHolder extends RecyclerView.ViewHolder {

        WebView advert;
        ProgressBar progressBar;

        public AdvertViewHolder(View view) {
            super(view);

            advert = (WebView) view.findViewById(R.id.advert);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        }
    }
}
