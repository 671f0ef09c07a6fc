package com.alvolor.helpchatter;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory cache of video thumbnails, sized to an eighth of the heap.
 */
public class ImageCache {
    private static final ImageCache instance = new ImageCache();

    private LruCache<String, Bitmap> cache;

    public static ImageCache getInstance() {
        return instance;
    }

    public void initCache() {
        if (cache == null) {
            int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
            cache = new LruCache<String, Bitmap>(maxKb) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };
        }
    }

    public void clear() {
        if (cache != null) {
            cache.evictAll();
        }
    }

    public Bitmap get(String key) {
        return cache != null ? cache.get(key) : null;
    }

    public void put(String key, Bitmap bitmap) {
        if (cache != null && key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }
}
