/*
 * Reports and clears Glide's image cache. getCacheSize adds up the file lengths under Glide's
 * default internal disk cache folder, walking into subfolders, and formats the total with
 * 1024-based units. clearImageAllCache empties the disk cache on a new thread and the memory cache
 * on the calling thread.
 */
package com.evsara.education.utility;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;

import java.io.File;

/**
 * 图片缓存: the size of Glide's disk cache, and clearing it.
 */
public class GlideCacheUtils {

    private static GlideCacheUtils instance;

    public static GlideCacheUtils getInstance() {
        if (instance == null) {
            instance = new GlideCacheUtils();
        }
        return instance;
    }

    public String getCacheSize(Context context) {
        long size = getFolderSize(new File(context.getCacheDir(), InternalCacheDiskCacheFactory.DEFAULT_DISK_CACHE_DIR));
        // Below 1024 bytes the count is shown whole; for example, 1536 bytes gives "1.50KB" and
        // 3145728 bytes gives "3.00MB".
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format("%.2fKB", size / 1024.0);
        }
        return String.format("%.2fMB", size / 1024.0 / 1024.0);
    }

    /**
     * Clears the disk cache on a worker thread and the memory cache on the main thread.
     */
    public void clearImageAllCache(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(context).clearDiskCache();
            }
        }).start();
        // Glide expects clearMemory on the main thread and clearDiskCache off it, so call this
        // method from the main thread.
        Glide.get(context).clearMemory();
    }

    private long getFolderSize(File file) {
        File[] children = file.listFiles();
        // listFiles returns null for a plain file, and also for a folder that does not exist,
        // whose length then counts as 0.
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getFolderSize(child);
        }
        return size;
    }
}
