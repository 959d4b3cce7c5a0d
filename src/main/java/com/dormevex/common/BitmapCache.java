/*
 * Keeps up to 256 decoded images keyed by file path, loading misses from disk through
 * BitmapUtil.getCroppedBitmap and recycling every bitmap the cache drops, so a caller must not use
 * a returned bitmap after it is evicted.
 */
package com.dormevex.common;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;

@SuppressLint("NewApi")
public class BitmapCache extends LruCache<String, Bitmap> {
	
	/**
	 * Decodes without density scaling and in 16-bit RGB_565; the crop then copies the result into
	 * an ARGB_8888 bitmap.
	 */
	BitmapFactory.Options mOptions = new BitmapFactory.Options();

	public BitmapCache() {
		// Capacity counts entries, not bytes, since sizeOf is not overridden.
		super(256);
		mOptions.inScaled = false;
		mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
	}

	@Override
	protected void entryRemoved(boolean evicted, String key, Bitmap oldValue,
			Bitmap newValue) {
		if (!oldValue.isRecycled())
			oldValue.recycle();
	}
	
	public boolean isCached(String key) {
		return get(key) != null;
	}
	
	public Bitmap getCachedBitmap(String key) {
		return get(key);
	}
	
	public Bitmap getBitmap(String key) {
		Bitmap cachedBitmap = get(key);
		if (cachedBitmap != null) {
			return cachedBitmap;
		}
		
		File file = new File(key);
		if (!file.exists()) {
			return null;
		}
		
		Bitmap bitmap = null;
		try {
			Bitmap tmpBitmap = BitmapFactory.decodeFile(key, mOptions);
			bitmap = BitmapUtil.getCroppedBitmap(tmpBitmap);
			tmpBitmap.recycle();
		}
		catch(Exception  e) {
			bitmap = null;
		}
		if (bitmap != null)
			put(key, bitmap);
		return bitmap;
		
	}
	
	public void clear() {
		evictAll();
	}
}
