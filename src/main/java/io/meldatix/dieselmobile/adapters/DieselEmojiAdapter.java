/*
 * Lists every entry of the static DieselEmoji.emojis array as an animated image loaded through
 * Fresco. Adapter positions map directly onto that array. Tapping an item passes the emoji's name,
 * padded with a space on each side, to the callback.
 */
package io.meldatix.dieselmobile.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.interfaces.SimpleTempCallback;
import io.meldatix.dieselmobile.utils.DieselEmoji;

public class DieselEmojiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private SimpleTempCallback<String> callback;
    Context context;

    public DieselEmojiAdapter(SimpleTempCallback<String> callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FrescoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_diesel_emoji, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        ((FrescoHolder)holder).onBind(DieselEmoji.emojis[position]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at bind time, and
                // NO_POSITION, given while the item has no adapter position, is ignored.
                if( holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                    callback.onCall( " " + DieselEmoji.emojis[holder.getAdapterPosition()].name + " ");
            }
        });
    }

    @Override
    public int getItemCount() {
        return DieselEmoji.emojis.length;
    }

    private class FrescoHolder extends RecyclerView.ViewHolder {

        final SimpleDraweeView mImageView;

        private FrescoHolder(View itemView) {
            super(itemView);
            mImageView = (SimpleDraweeView) itemView.findViewById(R.id.emoji);
        }


        protected void onBind(DieselEmoji emoji) {
            // The image comes from an android.resource URI built from a fixed package name plus
            // emoji.path, with the disk cache disabled for these requests.
            ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse("android.resource://diesel.mobile/" + emoji.path))
                    .disableDiskCache();
            ImageRequest imageRequest = imageRequestBuilder.build();
            // Passing the old controller lets Fresco reuse it for the rebound view, and animated
            // images start playing automatically.
            AbstractDraweeController ctrl = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(mImageView.getController())
                    .setAutoPlayAnimations(true)
                    .build();
            // A new hierarchy is built on every bind so each item gets its own emoji's
            // placeholder, with both the image and the placeholder fit-centered.
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .setPlaceholderImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .setPlaceholderImage(emoji.placeholder)
                    .build();
            mImageView.setHierarchy(hierarchy);
            mImageView.setController(ctrl);
        }

    }
}
