package com.ironsource.mobilcore;

import android.graphics.Bitmap;

/**
 * A string-keyed cache of bitmaps whose size limit comes from the BoundedCache base class.
 */
public final class BitmapCache extends BoundedCache<String, Bitmap> {

    private static final long serialVersionUID = -2701480536780139938L;

    public BitmapCache() {
        // The default cache holds at most 12 bitmaps.
        this(12);
    }

    /**
     * Class constructor specifying the number of elements in the cache.
     * 
     * @param capacity
     *            The number of elements in the cache.
     */
    private BitmapCache(int capacity) {
        super(capacity);
    }
}
