/*
 * Lists pictures given by Uri as small thumbnails, each with a checkbox, for choosing attachments.
 * Ticking or unticking edits selectedItems in place and reports the change through
 * AttachmentAdapterInterface; tapping a thumbnail reports that Uri for preview. In single-choice
 * mode, a new tick first unticks and reports every earlier selection. A camera-preview row type
 * drives CameraUtils: it starts the preview when the surface gets a size and stops it when the
 * surface is destroyed.
 */
package io.meldatix.dieselmobile.adapters;

import android.graphics.Point;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.utils.CameraUtils;

import java.util.ArrayList;
import java.util.List;

public class AttachmentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int CameraPreview = 1;
    private static final int PicturePreview = 2;

    /**
     * When true, selectedItems holds only the newly ticked Uri after each tick made through this
     * adapter.
     */
    public boolean isSingleChooser = false;
    public List<Uri> imagePaths = new ArrayList<>();
    public List<Uri> selectedItems = new ArrayList<>();
    private AttachmentAdapterInterface attachmentAdapterInterface;


    public interface AttachmentAdapterInterface {
        void onImageSelected(Uri path);

        void onImageDeselected(Uri path);

        void onImagePreviewClick(Uri path);
    }

    public class CameraPreviewViewHolder extends RecyclerView.ViewHolder {
        SurfaceView preview;

        public CameraPreviewViewHolder(View itemView) {
            super(itemView);
            preview = itemView.findViewById(R.id.cameraPreview);
        }
    }

    public class ImagePreviewViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView preview;
        CheckBox checkBox;

        public ImagePreviewViewHolder(View itemView) {
            super(itemView);
            preview = itemView.findViewById(R.id.picturePreview);
            checkBox = itemView.findViewById(R.id.checkBox);
        }
    }

    /**
     * The lists themselves are stored, not copies, so the caller sees every change this adapter
     * makes to imagePaths and selectedItems.
     */
    public AttachmentsAdapter(boolean isSingleChooser, List<Uri> imagePaths, List<Uri> selectedItems, AttachmentAdapterInterface attachmentAdapterInterface) {
        this.isSingleChooser = isSingleChooser;
        this.imagePaths = imagePaths;
        this.selectedItems = selectedItems;
        this.attachmentAdapterInterface = attachmentAdapterInterface;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == CameraPreview) {
            return new CameraPreviewViewHolder(inflater.inflate(R.layout.item_camera_preview, parent, false));
        } else {
            return new ImagePreviewViewHolder(inflater.inflate(R.layout.item_picture_preview, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CameraPreviewViewHolder) {
            ((CameraPreviewViewHolder) holder).preview.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {

                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    // The preview size is taken from the surface each time its size changes,
                    // before the preview is started on it.
                    CameraUtils.instance.previewSize = new Point(width, height);
                    CameraUtils.instance.startPreview(holder);
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    CameraUtils.instance.stopPreview();
                }
            });
        } else {
            final ImagePreviewViewHolder viewHolder = (ImagePreviewViewHolder) holder;

            // 80 dp converted to pixels for this screen. At density 2.0 that is 160, so each
            // picture is decoded at about 160 by 160 px instead of full size.
            int size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
                    holder.itemView.getContext().getResources().getDisplayMetrics());

            // The Uri is looked up by the holder's current adapter position, as the click and
            // check listeners below also do at the moment they fire.
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(imagePaths.get(viewHolder.getAdapterPosition()))
                    .setResizeOptions(new ResizeOptions(size, size))
                    .disableDiskCache()
                    .build();
            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
            builder.setImageRequest(imageRequest).setAutoPlayAnimations(true);
            // Passing the previous controller lets Fresco reuse it when this holder is recycled
            // for another picture.
            builder.setOldController(viewHolder.preview.getController());
            viewHolder.preview.setController(builder.build());

            viewHolder.preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attachmentAdapterInterface.onImagePreviewClick(imagePaths.get(viewHolder.getAdapterPosition()));
                }
            });

            // The listener is removed before setChecked, so restoring a recycled row's state does
            // not run the old listener and change selectedItems.
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            viewHolder.checkBox.setChecked(selectedItems.contains(imagePaths.get(viewHolder.getAdapterPosition())));
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (isSingleChooser) {
                            // Only one image may be selected: drop the previous selection
                            for (Uri uri : new ArrayList<>(selectedItems)) {
                                // The loop walks a copy because selectedItems changes inside it.
                                // Each dropped Uri is reported and its row rebound, which clears
                                // its checkbox because binding reads selectedItems.
                                attachmentAdapterInterface.onImageDeselected(uri);
                                selectedItems.remove(uri);
                                notifyItemChanged(imagePaths.indexOf(uri));
                            }
                        }

                        // Adding only when absent keeps each Uri at most once in selectedItems,
                        // while onImageSelected is still reported on every tick.
                        if (!selectedItems.contains(imagePaths.get(viewHolder.getAdapterPosition()))) {
                            selectedItems.add(imagePaths.get(viewHolder.getAdapterPosition()));
                        }
                        attachmentAdapterInterface.onImageSelected(imagePaths.get(viewHolder.getAdapterPosition()));
                    } else {
                        // Unticking removes the Uri and reports it, whether or not it was in the
                        // list.
                        selectedItems.remove(imagePaths.get(viewHolder.getAdapterPosition()));
                        attachmentAdapterInterface.onImageDeselected(imagePaths.get(viewHolder.getAdapterPosition()));
                    }
                }
            });
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public int getItemCount() {
        return imagePaths.size();
    }

    @Override
    public int getItemViewType(int position) {
        return PicturePreview;
    }
}
