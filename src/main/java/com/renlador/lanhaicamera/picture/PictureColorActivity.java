/*
 * Lets the user adjust the brightness, contrast and hue of the inherited picture with three seek
 * bars, and hands the chosen values back as result extras. Nothing is computed while a bar is
 * dragged. When a bar is released, a worker thread rebuilds the preview from a fresh mutable copy
 * of mOrgPicture, so edits never stack on earlier previews. The same thread stores the derived
 * values in the fields that the check button later returns.
 */
package com.renlador.lanhaicamera.picture;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.renlador.lanhaicamera.R;

public class PictureColorActivity extends PictureBaseActivity implements View.OnClickListener,SeekBar.OnSeekBarChangeListener {
	private Button mBackBtn,mCheckBtn;
	private SeekBar mBrightnessSeek,mContrastSeek,mHueSeek; 
	/**
	 * These stay 0 until a bar is released, so confirming without touching any bar returns zeros
	 * for all three.
	 */
	private float mBrightness,mContrast,mHue;
	
	public static final String BRIGHTNESS="brightness",CONTRAST="contrast",HUE="hue";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mBackBtn=(Button)findViewById(R.id.picture_BackButton);
		mBackBtn.setOnClickListener(this);
		mCheckBtn=(Button)findViewById(R.id.picture_CheckButton);
		mCheckBtn.setOnClickListener(this);
		mBrightnessSeek=(SeekBar)findViewById(R.id.picture_ColorBrightnessSeek);
		mBrightnessSeek.setOnSeekBarChangeListener(this);
		mContrastSeek=(SeekBar)findViewById(R.id.picture_ColorContrastSeek);
		mContrastSeek.setOnSeekBarChangeListener(this);
		mHueSeek=(SeekBar)findViewById(R.id.picture_ColorHueSeek);
		mHueSeek.setOnSeekBarChangeListener(this);
		
	}
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.picture_BackButton:
			exit();
			break;
		case R.id.picture_CheckButton:
			Intent i=new Intent();
			i.putExtra(BRIGHTNESS, mBrightness);
			i.putExtra(CONTRAST, mContrast);
			i.putExtra(HUE, mHue);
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
		return R.layout.picture_color;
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
					
					//亮度
					mBrightness=(float)((float)mBrightnessSeek.getProgress()/mBrightnessSeek.getMax()-0.5);
					mContrast=(float)((float)mContrastSeek.getProgress()/mContrastSeek.getMax()-0.5);
					// Both values map the bar fraction to -0.5..0.5, e.g. progress 75 of max 100
					// gives 0.25; at the midpoint both are 0 and addBrightness skips its pass
					// entirely.
					pictureEffect.addBrightness(mBrightness,mContrast);
					
					//色相
					mHue=(float)((float)mHueSeek.getProgress()/mHueSeek.getMax()-0.5)*240;
					// Hue spans -120..120, e.g. progress 25 of max 100 gives (0.25-0.5)*240 = -60;
					// saturation and lightness stay 0, so only hue moves.
					pictureEffect.addHSL(mHue, 0, 0);
					
					setPicture(pictureEffect.getBitmap());//使用滤镜等效果
				}			
			}
			
		}).start();
		
	}

}
