package io.meldatix.dieselmobile.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Size conversions and image helpers. Image type checks go by the file extension in the Uri.
 */
public class BitmapUtils {

    private static final List<String> imageExtensions = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif");

    public static int dp2px(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * The album folder inside the public Pictures directory, created when missing.
     */
    public static File getAlbumStorageDir(String albumName) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
        if (!file.exists() && !file.mkdirs()) {
            Log.e("BitmapUtils", "Directory not created: " + file.getPath());
        }
        return file;
    }

    /**
     * The display size in pixels in the current orientation.
     */
    public static Point getDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Decodes the image at its original size; the target gets the bitmap on the main thread. The
     * load is tied to the application, so it is not paused while the screen is in the background.
     * Glide starts loads only on the main thread, so the load is posted there from any thread.
     */
    public static void imageFromUri(final Context context, final Uri uri, final SimpleTarget<Bitmap> target) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Glide.with(context.getApplicationContext()).load(uri).asBitmap().into(target);
            }
        });
    }

    public static boolean isImage(Uri uri) {
        String extension = getExtension(uri);
        if (imageExtensions.contains(extension)) {
            return true;
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType != null && mimeType.startsWith("image/");
    }

    public static boolean isGifImage(Uri uri) {
        return "gif".equals(getExtension(uri));
    }

    /**
     * Scales so the longer side is at most maxSideSize, keeping the aspect ratio; e.g. 4000x3000
     * with 1280 gives 1280x960. A bitmap that already fits is returned as it is.
     */
    public static Bitmap scaleImage(Bitmap bitmap, int maxSideSize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int maxSide = Math.max(width, height);
        if (maxSide <= maxSideSize) {
            return bitmap;
        }
        float ratio = (float) maxSideSize / maxSide;
        int newWidth = Math.max(1, Math.round(width * ratio));
        int newHeight = Math.max(1, Math.round(height * ratio));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    private static String getExtension(Uri uri) {
        if (uri == null) {
            return "";
        }
        String path = uri.getPath() != null ? uri.getPath() : uri.toString();
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return "";
        }
        return path.substring(dot + 1).toLowerCase(Locale.US);
    }
}
