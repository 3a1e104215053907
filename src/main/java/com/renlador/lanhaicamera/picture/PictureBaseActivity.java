/*
 * Base for the picture screens. It sets the subclass layout, keeps the screen on, and loads the
 * original through the overridable getOrgPicture. It displays a copy of that original, and
 * pressing the image shows the original until release unless a mask key is set. Worker threads
 * pass finished bitmaps to setPicture, which posts them to a main-thread Handler. The Handler
 * swaps the bitmap into the view, recycles the previous one and hides the loading dialog.
 */
package com.renlador.lanhaicamera.picture;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.renlador.lanhaicamera.Path;
import com.renlador.lanhaicamera.R;
import com.renlador.lanhaicamera.Util;
import com.renlador.lanhaicamera.config.Config;
import com.renlador.lanhaicamera.ui.DialogModule;

public abstract class PictureBaseActivity extends Activity {

	/**
	 * Supplies the screen-brightness setting here and the save quality used by subclasses.
	 */
	Config mConfig;
	public static final String ORG_PICTURE = "orgPicture";
	
	/** 缓存,在多个函数中使用 */
	protected ImageView mImage;
	protected Bitmap mPicture;
	protected Bitmap mOrgPicture;
	protected Dialog mLoading;
	protected String mMaskKey;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutID());
		
		/** 保持屏幕常亮 */
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		mImage = (ImageView) findViewById(R.id.picture_Image);
		mImage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(mMaskKey == null){
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if(mOrgPicture != null)
							mImage.setImageBitmap(mOrgPicture);
						break;

					case MotionEvent.ACTION_UP:
						if(mPicture != null)
							mImage.setImageBitmap(mPicture);
						break;

					default:
						break;
					}
				}
				// Returning true consumes the press, so the ACTION_UP that restores the edited
				// picture is delivered.
				return true;
			}
		});
		
		mConfig = new Config(getApplicationContext());
		if(mConfig.getScreenBright()) Util.toScreenBright(this, true);
		else Util.toScreenBright(this, false);
		
		mLoading = DialogModule.createLoadingDialog(this, null, 
				getString(R.string.loading), true);
		
		mOrgPicture = getOrgPicture();
		// A copy is posted so mPicture and mOrgPicture are different bitmaps. The handler recycles
		// the old mPicture on each swap, which would otherwise recycle the original.
		setPicture(mOrgPicture.copy(mOrgPicture.getConfig(), true));
		
		// Read after the first picture is posted. Subclass onCreate code that runs after
		// super.onCreate sees the value.
		mMaskKey = getIntent().getStringExtra("maskKey");
	}

	@Override
	protected void onDestroy() {
		// The loading dialog is only hidden between steps, so a screen left without exit() still holds it.
		if(mLoading != null)
			mLoading.dismiss();
		// 回收资源
		recycle();
		System.gc();
		super.onDestroy();
	}

	/** handler */
	final static int HANDLER_SET_PICTURE = 1;
	/**
	 * Created while the activity is constructed, so messages are handled on the main thread, and
	 * only here are the view and mPicture replaced.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			/** 设置新的图片 */
			case HANDLER_SET_PICTURE:
				if (mLoading != null && mLoading.isShowing())
					mLoading.hide();

				Bitmap newBitmap = (Bitmap) msg.obj;
				// Skips a bitmap that is already shown, so it is never recycled while displayed.
				if (mPicture != newBitmap) {
					mImage.setImageBitmap(newBitmap);
					if (mPicture != null) {
						mPicture.recycle();
						mPicture = null;
					}
					mPicture = newBitmap;
				}
				break;

			default:
				break;
			}

			return false;
		}
	});

	/** 回收资源 */
	private void recycle() {
		if (mOrgPicture != null) {
			mOrgPicture.recycle();
			mOrgPicture = null;
		}
		if (mPicture != null) {
			mPicture.recycle();
			mPicture = null;
		}
		System.gc();
	}

	protected void exit() {
		// 释放一些必须在activity非运行状态回收的资源
		if(mLoading != null)	
			mLoading.dismiss();
		finish();
	}

	/**
	 * 因为画面处理经常使用主线程以外的线程来执行，所以当需要通知主线程的时候可以使用该方法<br>
	 * 它会自动回收之前设置的图片
	 */
	void setPicture(Bitmap bmp) {
		// Worker threads call this after building a bitmap. Ownership of bmp passes to the
		// handler, which recycles it at the next swap or in onDestroy.
		Message msg = new Message();
		msg.obj = bmp;
		msg.what = HANDLER_SET_PICTURE;
		mHandler.sendMessage(msg);
	}

	/**
	 * 显示进度信息
	 */
	protected void showLoading() {
		mLoading.show();
	}

	/**
	 * 得到原始图片，子类可以重写
	 * @return
	 */
	protected Bitmap getOrgPicture() {
		// Default source is the transfer file that PictureActivity writes before launching a tool
		// screen.
		return BitmapFactory.decodeFile(
				Path.getPictureActivityTransferPath(this));
	}

	/** 得到当前activity的主要画面处理函数使用的布局 */
	protected abstract int getLayoutID();
}
