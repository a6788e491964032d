/*
 * Cache size limits and a grid column count: memory cache gets a quarter of the maximum heap, disk
 * cache 40 MiB.
 */
package io.meldatix.dieselmobile.utils.fresco;

public class EmojiConfigConstants {

    private static final int MAX_HEAP_SIZE = (int) Runtime.getRuntime().maxMemory();

    public static final int MAX_MEMORY_CACHE_SIZE = MAX_HEAP_SIZE / 4;

    public static final int MAX_DISK_CACHE_SIZE = 40 * 1024 * 1024;

    public static final int COLUMN_COUNT = 7;
}
