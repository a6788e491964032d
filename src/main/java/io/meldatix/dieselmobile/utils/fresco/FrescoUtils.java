/*
 * Loads images into SimpleDraweeView instances through Fresco's image pipeline and evicts stale
 * entries from its caches. The String overloads turn image names into URIs with
 * ApiClient.getImageUri, and every loading path ends in the five-argument setUpDrawee.
 * clearCashAndUpdateDrawee evicts the old URI first and then loads the new one as a square image.
 * When the user setting limits image loading to Wi-Fi, upload URLs are swapped for an empty URI
 * unless Wi-Fi is connected. Decode size is bounded by the shorter side of the display.
 */
package io.meldatix.dieselmobile.utils.fresco;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.support.annotation.DrawableRes;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.BitmapUtils;
import io.meldatix.dieselmobile.utils.DataStorage;

public class FrescoUtils {

    /**
     * Turns a drawable resource id into a resource URI string using Fresco's UriUtil.
     */
    public static String imageFromResource(@DrawableRes int imageResource) {
        return UriUtil.getUriForResourceId(imageResource).toString();
    }

    public static void clearCashAndUpdateDrawee(SimpleDraweeView drawee, String oldImage, String newImage) {
        clearCashAndUpdateDrawee(drawee, ApiClient.getImageUri(oldImage), ApiClient.getImageUri(newImage));
    }

    public static void clearCashAndUpdateDrawee(SimpleDraweeView drawee, Uri oldUri, String newImage) {
        clearCashAndUpdateDrawee(drawee, oldUri, ApiClient.getImageUri(newImage));
    }

    public static void clearCashAndUpdateDrawee(SimpleDraweeView drawee, String oldImage, Uri newUri) {
        clearCashAndUpdateDrawee(drawee, ApiClient.getImageUri(oldImage), newUri);
    }

    /**
     * Eviction runs before the load so that, when both URIs are equal, the pipeline cannot serve
     * the previous bitmap. The new image uses aspect ratio 1 through the three-argument overload,
     * so it is fit-centered and has no border switching.
     */
    public static void clearCashAndUpdateDrawee(SimpleDraweeView drawee, Uri oldUri, Uri newUri) {
        clearCash(oldUri);
        setUpDrawee(drawee, newUri, 1);
    }

    public static void clearCash(String oldImage) {
        clearCash(ApiClient.getImageUri(oldImage));
    }

    /**
     * evictFromCache drops the URI from Fresco's memory and disk caches, so the next request for
     * it goes back to the source.
     */
    public static void clearCash(Uri oldUri) {
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        imagePipeline.evictFromCache(oldUri);
    }

    /**
     * Only this overload turns border switching on (shouldShowBorders true).
     */
    public static void setUpDrawee(final SimpleDraweeView drawee, String imageUri, float aspectRatio, boolean fitCenter) {
        setUpDrawee(drawee, ApiClient.getImageUri(imageUri), aspectRatio, fitCenter, true);
    }

    /**
     * Defaults to fit-center scaling with border switching off.
     */
    public static void setUpDrawee(final SimpleDraweeView drawee, String imageUri, float aspectRatio) {
        setUpDrawee(drawee, ApiClient.getImageUri(imageUri), aspectRatio, true, false);
    }

    public static void setUpDrawee(final SimpleDraweeView drawee, Uri imageUri, float aspectRatio) {
        setUpDrawee(drawee, imageUri, aspectRatio, true, false);
    }

    /**
     * A positive aspectRatio bounds the decode size, sets the view's ratio and attaches the border
     * listener. Zero or a negative ratio loads the URI at its natural size with no listener.
     */
    public static void setUpDrawee(final SimpleDraweeView drawee,
                                   Uri imageUri,
                                   float aspectRatio,
                                   boolean fitCenter,
                                   final boolean shouldShowBorders) {
        // The Wi-Fi-only setting affects only URIs under ApiClient.uploadsUrl. Without a connected
        // Wi-Fi network the URI becomes Uri.EMPTY, so nothing is fetched from the network.
        if (DataStorage.get().loadImagesWithWifi && imageUri.toString().startsWith(ApiClient.uploadsUrl)) {
            if (!checkWifiOnAndConnected(drawee.getContext())) {
                imageUri = Uri.EMPTY;
            }
        }
        Point displaySize = BitmapUtils.getDisplaySize(drawee.getContext());
        // Uses the shorter screen side as the target width. For example, a 1080x1920 display with
        // aspectRatio 0.75 gives ResizeOptions of 1080x810.
        int resize = Math.min(displaySize.x, displaySize.y);
        AbstractDraweeController controller;
        ControllerListener<ImageInfo> controllerListener = new ControllerListener<ImageInfo>() {
            @Override
            public void onSubmit(String s, Object o) {

            }

            @Override
            public void onFinalImageSet(String s, ImageInfo imageInfo, Animatable animatable) {
                // Clearing the background on success removes the corner background that onFailure
                // may have set on an earlier attempt.
                if (shouldShowBorders) {
                    drawee.setBackgroundResource(0);
                }
            }

            @Override
            public void onIntermediateImageSet(String s, ImageInfo imageInfo) {

            }

            @Override
            public void onIntermediateImageFailed(String s,
                                                  Throwable throwable) {

            }

            @Override
            public void onFailure(String s, Throwable throwable) {
                if (shouldShowBorders) {
                    drawee.setBackgroundResource(R.drawable.background_image_corner);
                }
            }

            @Override
            public void onRelease(String s) {

            }
        };
        // Only this branch gets resize options and the controller listener, so border switching
        // takes effect only for positive ratios.
        if (aspectRatio > 0) {
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(imageUri)
                    .setResizeOptions(
                            new ResizeOptions(resize, (int) (resize * aspectRatio))
                    )
                    .build();
            controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setAutoPlayAnimations(true)
                    .setControllerListener(controllerListener)
                    .build();
            drawee.setController(controller);
        } else {
            // Non-positive ratios build a plain URI controller, so the drawee's background is
            // never changed here.
            controller = Fresco.newDraweeControllerBuilder()
                    .setUri(imageUri)
                    .setAutoPlayAnimations(true)
                    .build();
        }

        drawee.setController(controller);
        // Skipped for non-positive ratios, so the view keeps its existing aspect ratio.
        if (aspectRatio > 0) {
            drawee.setAspectRatio(aspectRatio);
        }
        drawee.getHierarchy().setActualImageScaleType(fitCenter ? ScalingUtils.ScaleType.FIT_CENTER : ScalingUtils.ScaleType.CENTER_CROP);
    }

    /**
     * Returns true only when the Wi-Fi adapter is enabled and associated with a network. A network
     * id of -1 means no network is associated.
     */
    private static boolean checkWifiOnAndConnected(Context context) {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON
            return wifiMgr.getConnectionInfo().getNetworkId() != -1;
        } else {
            return false; // Wi-Fi adapter is OFF
        }
    }
}
