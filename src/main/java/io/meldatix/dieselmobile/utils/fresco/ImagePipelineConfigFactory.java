package io.meldatix.dieselmobile.utils.fresco;

import android.content.Context;
import android.graphics.Bitmap;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.internal.Supplier;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

/**
 * Pipeline settings for Fresco: the decoded-image memory cache and the disk cache are sized by
 * EmojiConfigConstants, and large images are downsampled while decoding to save memory. Encoded
 * images are kept in Java buffers and transcoded in Java, so the pipeline needs none of Fresco's
 * native libraries (the JVM the app runs on here has none: without this no image decodes).
 */
public class ImagePipelineConfigFactory {

    private static final String IMAGE_PIPELINE_CACHE_DIR = "imagepipeline_cache";

    public static ImagePipelineConfig getImagePipelineConfig(Context context) {
        final MemoryCacheParams bitmapCacheParams = new MemoryCacheParams(
                EmojiConfigConstants.MAX_MEMORY_CACHE_SIZE, // total size of decoded images
                Integer.MAX_VALUE,                          // number of images
                EmojiConfigConstants.MAX_MEMORY_CACHE_SIZE, // size of images ready for eviction
                Integer.MAX_VALUE,                          // number of images ready for eviction
                Integer.MAX_VALUE);                         // size of a single image

        DiskCacheConfig diskCacheConfig = DiskCacheConfig.newBuilder(context)
                .setBaseDirectoryPath(context.getApplicationContext().getCacheDir())
                .setBaseDirectoryName(IMAGE_PIPELINE_CACHE_DIR)
                .setMaxCacheSize(EmojiConfigConstants.MAX_DISK_CACHE_SIZE)
                .build();

        ImagePipelineConfig.Builder builder = ImagePipelineConfig.newBuilder(context)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .setBitmapMemoryCacheParamsSupplier(new Supplier<MemoryCacheParams>() {
                    @Override
                    public MemoryCacheParams get() {
                        return bitmapCacheParams;
                    }
                })
                .setMainDiskCacheConfig(diskCacheConfig)
                .setBitmapsConfig(Bitmap.Config.ARGB_8888)
                .setDownsampleEnabled(true);
        builder.experiment().setNativeCodeDisabled(true);
        return builder.build();
    }
}
