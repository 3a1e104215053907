/*
 * Draws the current mask bitmap centred in a transparent view. setMask recycles the previous
 * bitmap, loads a new one from PictureEffect at the preview size, and redraws; a null key leaves
 * the view fully cleared.
 */
package com.renlador.lanhaicamera.mask;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.renlador.lanhaicamera.MainActivity;
import com.renlador.lanhaicamera.Util;
import com.renlador.lanhaicamera.picture.PictureEffect;

public class MaskView extends View {

	
	private Bitmap mMaskBitmap=null;
	public String mMaskKey=null;
	private Context mContext;
	
	public MaskView(Context c, AttributeSet set) {
		super(c, set);
		mContext = c;
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		
		Paint clearPaint=new Paint();
		// CLEAR erases pixels to transparent, so whatever lies beneath the view shows through.
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		
		if (mMaskBitmap != null)
		{
			Paint maskPaint=new Paint();
			maskPaint.setAntiAlias(true);

			// centre the mask inside the view
			int left = (this.getWidth() - mMaskBitmap.getWidth())/2;
			// For example, a 1920-high view and a 1280-high bitmap give top 320; a bitmap larger
			// than the view gives a negative offset and is cropped equally on both sides.
			int top = (this.getHeight() - mMaskBitmap.getHeight())/2;
			
			Rect r = new Rect(left,top
					,left + mMaskBitmap.getWidth(), top + mMaskBitmap.getHeight());
			
			canvas.drawRect(r, clearPaint);
			canvas.drawBitmap(mMaskBitmap, left, top, maskPaint);
		}
		else
		{
			canvas.drawRect(new Rect(0,0,getWidth(),getHeight()), clearPaint);
		}
		
		super.onDraw(canvas);
	}
	
	
	
	public void setMask(String maskKey,Util.Size previewSize)
	{
		// The old bitmap is recycled, so a reference obtained earlier through getMask must not be
		// used afterwards.
		if (mMaskBitmap != null)
		{
			mMaskBitmap.recycle();
			mMaskBitmap=null;
		}
		if (maskKey != null)
		{
			mMaskBitmap = PictureEffect.getMask(maskKey,
					previewSize.width,previewSize.height,getContext()
					);
			
			Log.v(MainActivity.TAG,"width:"+mMaskBitmap.getWidth()+" "+mMaskBitmap.getHeight());
		}
		
		mMaskKey=maskKey;
		invalidate();
	}
	
	public Bitmap getMask()
	{
		return mMaskBitmap;
	}

	public String getMaskKey()
	{
		return mMaskKey;
	}

	@Override
	protected void finalize() throws Throwable {
		// Frees a bitmap that is still live when the view is collected.
		if (null != mMaskBitmap&&!mMaskBitmap.isRecycled())
		{
			mMaskBitmap.recycle();
		}
		
		super.finalize();
	}
	
	
}
