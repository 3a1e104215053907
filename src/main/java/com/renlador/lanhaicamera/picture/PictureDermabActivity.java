/*
 * Lets the user tune a skin-smoothing pass with two seek bars and returns the chosen parameters as
 * result extras. When a bar is released, a worker thread copies mOrgPicture and runs
 * PictureEffect.addDermabrasion on the copy. It then logs how long the pass took and shows the
 * result. Each preview starts from the original, so repeated adjustments do not accumulate.
 */
package com.renlador.lanhaicamera.picture;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.renlador.lanhaicamera.MainActivity;
import com.renlador.lanhaicamera.R;

public class PictureDermabActivity extends PictureBaseActivity implements View.OnClickListener,SeekBar.OnSeekBarChangeListener{

	private Button mBackBtn,mCheckBtn;
	private SeekBar mSpatialSeek,mPhotometricSeek; 
	/**
	 * These default to 0 until a bar is released; with both at 0 the smoothing pass is skipped and
	 * the copy is shown unchanged.
	 */
	private float  mSpatial,mPhotometric;
	
	/**
	 * These keys have the same string values as PictureColorActivity.BRIGHTNESS and CONTRAST.
	 */
	public static final String SPATIAL="brightness",PHOTOMETRIC="contrast";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mBackBtn=(Button)findViewById(R.id.picture_BackButton);
		mBackBtn.setOnClickListener(this);
		mCheckBtn=(Button)findViewById(R.id.picture_CheckButton);
		mCheckBtn.setOnClickListener(this);
		mSpatialSeek=(SeekBar)findViewById(R.id.dermab_SpatialSeek);
		mSpatialSeek.setOnSeekBarChangeListener(this);
		mPhotometricSeek=(SeekBar)findViewById(R.id.dermab_PhotometricSeek);
		mPhotometricSeek.setOnSeekBarChangeListener(this);
		
		// Needs mOrgPicture to be set by super.onCreate; it logs the pixel count in units of ten
		// thousand, e.g. a 4000x3000 picture logs 1200.0.
		Log.v(MainActivity.TAG, "图片像素:"+mOrgPicture.getWidth()*mOrgPicture.getHeight()/10000.0+"W");
	}
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.picture_BackButton:
			exit();
			break;
		case R.id.picture_CheckButton:
			Intent i=new Intent();
			i.putExtra(SPATIAL, mSpatial);
			i.putExtra(PHOTOMETRIC, mPhotometric);
			setResult(RESULT_OK, i);
			exit();
			break;
		}
	}
	
	Bitmap getPicture(){
		return mPicture;
	}

	@Override
	protected int getLayoutID() {
		return R.layout.picture_dermab;
	}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mLoading.show();
		
		new Thread(new Runnable(){

			@Override
			public void run() {
				if(mPicture!=null){
					PictureEffect pictureEffect=new PictureEffect(mOrgPicture.copy(mPicture.getConfig(), true));
					// The spatial rate is the bar fraction 0..1 (progress 30 of max 100 gives
					// 0.3), while the photometric value is the raw progress, not a fraction.
					mSpatial=(float)mSpatialSeek.getProgress()/mSpatialSeek.getMax();
					mPhotometric=mPhotometricSeek.getProgress();
					
					Log.v(MainActivity.TAG, "");
					long staTime=System.currentTimeMillis();
					Log.v(MainActivity.TAG, "磨皮开始时间："+staTime);
					
					pictureEffect.addDermabrasion(mSpatial, mPhotometric);
					
					long endTime=System.currentTimeMillis();
					Log.v(MainActivity.TAG, "磨皮结束时间："+endTime);
					// Elapsed milliseconds are divided by 1000, e.g. 1500 ms logs 1.5 seconds.
					Log.v(MainActivity.TAG, "耗时:"+(double)(endTime-staTime)/1000);
						
					setPicture(pictureEffect.getBitmap());//使用滤镜等效果
				}			
			}
			
		}).start();
		
	}  
}
