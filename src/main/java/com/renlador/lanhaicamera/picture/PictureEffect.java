/*
 * Wraps one bitmap and replaces it with a processed version for each effect applied. Filters,
 * brightness/contrast, HSL and skin smoothing all follow one pattern. Each reads the pixels into
 * an int array, recycles the current bitmap, lets a Jni routine fill a same-sized result array,
 * and builds a new bitmap with the old config. Masking instead crops the picture to the mask size
 * and draws the mask over it. An effect is skipped when its arguments are null or all zero; once
 * an effect runs, the bitmap passed in may be recycled, so callers hand in a copy and read the
 * outcome through getBitmap.
 */
package com.renlador.lanhaicamera.picture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.renlador.lanhaicamera.Jni;
import com.renlador.lanhaicamera.MainActivity;
import com.renlador.lanhaicamera.Util;

/**
 * 为图片添加各种效果
 */
public class PictureEffect {

	/**
	 * Most effects replace this with a new bitmap and recycle the one held before.
	 */
	private Bitmap mBitmap;

	public PictureEffect(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	/**
	 * 获取蒙版图片
	 * 
	 * @param maskKey
	 *            蒙版key
	 * @return 蒙版图片
	 */
	public static Bitmap getMask(String maskKey, int pictureWidth, int pictureHeight, Context context) {
		Bitmap mask = null;
		// A null key yields null; otherwise the mask is decoded near a size that Util derives from
		// the picture size, preferring ARGB_4444.
		if (maskKey != null) {
			Util.Size maskSize = Util.getBitmapSize(maskKey, context);
			Util.Size optimalMaskSize = Util.zoomInViewSize(maskSize.width, maskSize.height, pictureWidth, pictureHeight, true);
	
			BitmapFactory.Options opts=new BitmapFactory.Options();
			opts.inPreferredConfig=Bitmap.Config.ARGB_4444;
			mask = Util.getOptimalBitmap(maskKey, optimalMaskSize.width, optimalMaskSize.height, context,opts, true);
			Log.v(MainActivity.TAG, "config:"+mask.getConfig());
		}
		return mask;

	}

	/**
	 * 添加蒙版
	 * 
	 * @param maskKey
	 *            蒙版的key值
	 */
	public void addMask(String maskKey, Context context) {
		if (maskKey != null) {
			int pictureWidth = mBitmap.getWidth();
			int pictureHeight = mBitmap.getHeight();
			Bitmap mask = getMask(maskKey, pictureWidth, pictureHeight, context);

			int startWidth = 0, startHeight = 0;
			// Centers the crop when the picture exceeds the mask on either side, e.g. a 1000x800
			// picture with an 800x800 mask starts the crop at (100, 0).
			if (pictureWidth > mask.getWidth() || pictureHeight > mask.getHeight()) {
				startWidth = (pictureWidth - mask.getWidth()) / 2;
				startHeight = (pictureHeight - mask.getHeight()) / 2;
			}

			// 从图片中截图出于蒙版宽高一样的位图
			Bitmap temp = mBitmap;
			mBitmap = Bitmap.createBitmap(mBitmap, startWidth, startHeight, mask.getWidth(), mask.getHeight());
			// createBitmap can hand back the source itself when nothing changes, so the old bitmap
			// is recycled only if a new one was made.
			if (mBitmap != temp)
				temp.recycle();

			// Canvas needs a mutable bitmap to draw on, so an immutable crop is copied first and
			// the immutable one recycled.
			if (!mBitmap.isMutable()) {
				temp = mBitmap;
				mBitmap = mBitmap.copy(mBitmap.getConfig(), true);
				temp.recycle();
			}

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			Canvas canvas = new Canvas(mBitmap);
			// The mask is drawn at the origin over the cropped picture, which matches it in size,
			// so it covers the whole frame.
			canvas.drawBitmap(mask, 0.0F, 0.0F, paint);
			mask.recycle();
			System.gc();
		}

	}

	/**
	 * 添加滤镜
	 * 
	 * @param type
	 *            滤镜类型
	 */
	public void addFilter(String type) {
		if (type != null) {
			int width = mBitmap.getWidth();
			int height = mBitmap.getHeight();
			Bitmap.Config config = mBitmap.getConfig();
			int[] pix = new int[width * height];
			mBitmap.getPixels(pix, 0, width, 0, 0, width, height);
			// Recycling before allocating the result lets the bitmap's memory go before the second
			// array is created.
			mBitmap.recycle();
			mBitmap = null;

			int[] result = new int[width * height];
			// Only null is skipped, so a type such as "none" still goes through the native call.
			Jni.addFilter(type, pix, result, width, height);
			mBitmap = Bitmap.createBitmap(result, width, height, config);
			System.gc();
		}
	}

	/**
	 * 增加亮度
	 * 
	 * @param brightness
	 *            亮度(-0.5~0.5)
	 * @param contrast
	 *            对比度
	 */
	public void addBrightness(float brightness, float contrast) {
		// PictureColorActivity passes values in -0.5..0.5 for both; 0 for both means no pass at
		// all.
		if (brightness != 0 || contrast != 0) {
			int width = mBitmap.getWidth();
			int height = mBitmap.getHeight();
			Bitmap.Config config = mBitmap.getConfig();
			int[] pix = new int[width * height];

			mBitmap.getPixels(pix, 0, width, 0, 0, width, height);
			mBitmap.recycle();
			mBitmap = null;
			int[] result = new int[width * height];
			Jni.addBrightness(pix, result, width, height, brightness, contrast);
			mBitmap = Bitmap.createBitmap(result, width, height, config);

			System.gc();
		}
	}

	
	/**
	 * 增加色相
	 * @param hue 色相变动
	 * @param saturation 饱和度变动
	 * @param lightness 亮度变动
	 */
	public void addHSL(float hue,float saturation,float lightness){
		if (hue != 0 || saturation!=0 || lightness!=0) {
			int width = mBitmap.getWidth();
			int height = mBitmap.getHeight();
			Bitmap.Config config = mBitmap.getConfig();
			int[] pix = new int[width * height];

			mBitmap.getPixels(pix, 0, width, 0, 0, width, height);
			mBitmap.recycle();
			mBitmap = null;
			int[] result = new int[width * height];
			Jni.addHSL(pix, result, width, height, hue, saturation, lightness);
			mBitmap = Bitmap.createBitmap(result, width, height, config);

			System.gc();
		}
	}
	/**
	 * 磨皮
	 * @param spatialDecayRate 空域衰减参数（0～1.0f）
	 * @param photometricStdDev 值域参数量
	 */
	public void addDermabrasion(float spatialDecayRate,float photometricStdDev){
		if (spatialDecayRate != 0 || photometricStdDev!=0 ) {
			int width = mBitmap.getWidth();
			int height = mBitmap.getHeight();
			Bitmap.Config config = mBitmap.getConfig();
			int[] pix = new int[width * height];

			mBitmap.getPixels(pix, 0, width, 0, 0, width, height);
			mBitmap.recycle();
			mBitmap = null;
			int[] result = new int[width * height];
			Jni.addDermabrasion(pix, result, width, height, spatialDecayRate, photometricStdDev);
			mBitmap = Bitmap.createBitmap(result, width, height, config);

			System.gc();
		}
	}
	
	
	/**
	 * 获取图片
	 */
	public Bitmap getBitmap() {
		return mBitmap;
	}

}
