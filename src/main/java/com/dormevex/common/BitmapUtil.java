/*
 * Builds thumbnail bitmaps with rounded corners: getCroppedBitmap masks any image, and the other
 * two methods first create a blank or icon-on-background image at the engine's default bitmap
 * size, then mask it and recycle the intermediate.
 */
package com.dormevex.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dormevex.engine.EmuEngine;

public class BitmapUtil {
	public static Bitmap getCroppedBitmap(Bitmap image) {
		int width = image.getWidth();
		int height = image.getHeight();
		Rect rect = new Rect(0, 0, width, height);
		RectF rectf = new RectF(0, 0, width, height);
		Bitmap retBitmap = Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(retBitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// Paints an opaque rounded rectangle with a corner radius of height / 20 in whole pixels,
		// e.g. 12 for a height of 240; SRC_IN then keeps the image only where this shape was
		// drawn, which leaves the corners transparent.
		canvas.drawRoundRect(rectf, height / 20, height / 20, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(image, rect, rect, paint);
		return retBitmap;
	}
	
	public static Bitmap createBlankBitmap() {
		Bitmap bmp = Bitmap.createBitmap(
				EmuEngine.getBitmapWidth(EmuEngine.EMU_BITMAP_TYPE_DEF),
				EmuEngine.getBitmapHeight(EmuEngine.EMU_BITMAP_TYPE_DEF),
				Bitmap.Config.RGB_565);
		Bitmap ret = getCroppedBitmap(bmp);
		bmp.recycle();
		return ret;
	}

	public static Bitmap createDefaultBitmap(Resources res, int resourceId) {
		try {
			int width = EmuEngine.getBitmapWidth(EmuEngine.EMU_BITMAP_TYPE_DEF);
			int height = EmuEngine.getBitmapHeight(EmuEngine.EMU_BITMAP_TYPE_DEF);
			Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bmp);
			// Fills the image with a dark blue, then centres the icon scaled into a square a third
			// of the width, e.g. width 256 and height 224 give an 85-pixel square at left 85, top
			// 69.
			canvas.drawARGB(255, 0, 0, 34);
			Paint paint = new Paint();
			Bitmap src = BitmapFactory.decodeResource(res, resourceId);
			Rect region = new Rect(0, 0, src.getWidth(), src.getHeight());
			Rect dest = new Rect(0, 0, width, height);
			int iconSize = width / 3;
			dest.left = (width - iconSize) / 2;
			dest.top = (height - iconSize) / 2;
			dest.right = dest.left + iconSize;
			dest.bottom = dest.top + iconSize;
			paint.setAntiAlias(true);
			canvas.drawBitmap(src, region, dest, paint);
			src.recycle();
			Bitmap ret = getCroppedBitmap(bmp);
			bmp.recycle();
			return ret;
		}
		catch(Exception e) {
			return null;
		}
	}

}
