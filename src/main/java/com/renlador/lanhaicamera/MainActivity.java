/*
 * Runs the camera screen: it shows the preview and its buttons, takes a JPEG, turns it into a
 * saved picture and opens PictureActivity on the result. Camera settings live in mConfig, which is
 * rebuilt by initCameraConfig each time CameraView reports a camera opened; the flash, sound,
 * mirror and settings actions read it from then on. A capture decodes the JPEG, scaling it through
 * a cache file when large, then rotates it by the direction last reported by ScreenTurn, mirrors
 * front-camera shots if configured, and saves it. Worker threads and camera callbacks reach views
 * only through mHandler messages (thumbnail, focus hide).
 */
package com.renlador.lanhaicamera;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.renlador.lanhaicamera.config.Config;
import com.renlador.lanhaicamera.config.ConfigActivtiy;
import com.renlador.lanhaicamera.mask.MaskActivity;
import com.renlador.lanhaicamera.mask.MaskView;
import com.renlador.lanhaicamera.picture.PictureActivity;
import com.renlador.lanhaicamera.ui.CameraView;
import com.renlador.lanhaicamera.ui.DialogModule;
import com.renlador.lanhaicamera.ui.ExposureSeekBar;
import com.renlador.lanhaicamera.ui.ZoomSeekBar;

import file.FileOperat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import media.SoundPlay;

import sensor.ScreenTurn;

/**
 * One onClick serves all six buttons by view id, and ScreenTurn calls onTurnListener while
 * registered between onResume and onPause.
 */
public class MainActivity extends Activity implements View.OnClickListener,ScreenTurn.TurnListener{
	
	
public static String TAG="DeBugMessage";
public final static String CONFIG="config";
/**
 * RESULT_CODE_PICTURE is a startActivityForResult request code, while the two HANDLE values are
 * message kinds for mHandler, so sharing the value 1 does not clash.
 */
final static int RESULT_CODE_PICTURE=1 ,HANDLER_UPDATE_PICTURE=1,HANDLE_FOCUS_HIDE=2;
final static String CAMERA_TYPE="cameraType";

private CameraView mCameraView=null;
private Button mMaskButton=null,mTakeButton=null;
private ImageButton mConfigButton=null,mGrallyButton=null,mTurnButton=null,mFlashButton=null;
private ImageView mFocusView=null;
private MaskView mMaskView=null;
private ScreenTurn mScreenTurn=null;
private SoundPlay mSoundPlay=null;
private Animation mFocusAnimation=null;
private ToneGenerator mTone=null;
private ZoomSeekBar mZoomSeek=null;
private ExposureSeekBar mExpoSeek=null;
private Config mConfig=null;
private boolean mIsPortraitLayout=true;

/**
 * Built on the UI thread with the activity, so the thumbnail thread and the focus callback can
 * change views through it. Returning false lets Handler's own handleMessage run after the switch.
 */
Handler mHandler=new Handler(new Handler.Callback() {
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what){
		case HANDLER_UPDATE_PICTURE:
			mGrallyButton.setImageBitmap((Bitmap)msg.obj);
			break;
		case HANDLE_FOCUS_HIDE:
			mFocusView.setVisibility(View.GONE);
			break;
		}
		return false;
	}
});


@Override
protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setContentView(R.layout.main);
		mCameraView=(CameraView)findViewById(R.id.cameraView);
		// onOpen fires for every open, including the one turnCamera triggers, so mConfig and the
		// buttons always match the current camera. The open-error dialog's only action ends the
		// process.
		mCameraView.setOnCameraEventCallback(new CameraView.CameraEventCall() {		
			@Override
			public void onOpen() {
				initCameraConfig();
			}		
			@Override
			public void onClose() {}
			@Override
			public void onCameraOpenError() {
	               DialogModule.createConfirmDialog(MainActivity.this, null,
	                        getString(R.string.main_CameraOpenError),
	                        getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
	                            @Override
	                            public void onClick(DialogInterface arg0, int arg1) {
	                            	exit();
	                            }
	                        },
	                        null,
	                        null, true).show();
			}
		});
		
		
		mMaskView=(MaskView)findViewById(R.id.maskView);
		
		mConfigButton=(ImageButton)findViewById(R.id.configButton);
		mConfigButton.setOnClickListener(this);
		
		mMaskButton=(Button)findViewById(R.id.maskButton);
		mMaskButton.setOnClickListener(this);
		
		mTakeButton=(Button)findViewById(R.id.takeButton);
		mTakeButton.setOnClickListener(this);
		
		mGrallyButton=(ImageButton)findViewById(R.id.grallyButton);
		mGrallyButton.setOnClickListener(this);
		
		mTurnButton=(ImageButton)findViewById(R.id.turnButton);
		mTurnButton.setOnClickListener(this);
		
		mFlashButton=(ImageButton)findViewById(R.id.flashButton);
		mFlashButton.setOnClickListener(this);
		
		mZoomSeek=(ZoomSeekBar)findViewById(R.id.zoomSeek);
		mExpoSeek=(ExposureSeekBar)findViewById(R.id.exposureSeek);
		
		mFocusView=(ImageView)findViewById(R.id.focusView);
	
		// Created once here but listened to only between onResume and onPause.
		mScreenTurn=new ScreenTurn(this);
		
		// Only a warning. Each action that needs storage checks Path.hasSDcard again.
		if(!Path.hasSDcard())
			Util.ShowToast(this, this.getString(R.string.main_NoSdCard), Toast.LENGTH_LONG);
}

/**
 * Both layout loaders pass the same six views, and mIsPortraitLayout records which one ran so
 * onClick can reapply it to the tapped view.
 */
private void loadLandscapeLayout(){
	View[] views={mConfigButton,mGrallyButton,mMaskButton,mTakeButton,mTurnButton,mFlashButton};
	TurnView.turnViewToLandscape(getApplicationContext(), views);
	mIsPortraitLayout=false;
}

private void loadPortraitLayout(){
	View[] views={mConfigButton,mGrallyButton,mMaskButton,mTakeButton,mTurnButton,mFlashButton};
	TurnView.turnViewToPortrait(getApplicationContext(), views);
	mIsPortraitLayout=true;
}


@Override
protected void onResume() {
	// A successful capture leaves the flag set while PictureActivity is shown. Clearing it here
	// allows the next shot on return.
	isTakePictureing=false;
	mScreenTurn.register(this);
	String maskKey=(String) ShareData.getShareData().getData("maskKey");
	// The mask is reapplied on each resume with the current preview size, so a key stored in
	// ShareData by another screen takes effect.
	mMaskView.setMask(maskKey, mCameraView.getImmediatelySize());
	mZoomSeek.hide();
	mExpoSeek.hide();
	initAppConfig();
	super.onResume();
}

@Override
protected void onPause() {
	mScreenTurn.unregister();
	// autoFocus refuses to start while the ring is visible, so a ring left showing across a pause
	// would block tap-to-focus after resume.
	if(mFocusView.getVisibility()==View.VISIBLE){
		mFocusView.clearAnimation();
		mFocusView.setVisibility(View.GONE);
	}
	mZoomSeek.hide();
	mExpoSeek.hide();
	super.onPause();
}


private void initAppConfig(){
	// This Config is built from the context alone and serves only the screen-brightness setting.
	// The camera settings live in mConfig.
	Config c=new Config(getApplicationContext());
	if(c.getScreenBright())
		Util.toScreenBright(this, true);
	else
		Util.toScreenBright(this, false);

	// The MediaStore query and thumbnail load run off the UI thread. Only a non-null bitmap is
	// posted.
	new Thread(new Runnable() {
		@Override
		public void run() {
			Bitmap bitmap=getOneNewSystemImage();
			if(bitmap!=null){
				Message msg=new Message();
				msg.what=HANDLER_UPDATE_PICTURE;
				msg.obj=bitmap;
				mHandler.sendMessage(msg);
			}
		}	
	}).start();

}

public void initCameraConfig(){
	// Rebuilt for each opened camera with that camera's parameters and its facing. A separate
	// parameters object collects every change and is applied once at the end.
	mConfig=new Config(mCameraView.getCamera().getParameters(),this,CameraView.isBackCamera(mCameraView.getCameraId()));
	Camera.Parameters params=mCameraView.getCamera().getParameters();
	if(mConfig.getISO()!=null)
	    params.set("iso", mConfig.getISO());
	if(mConfig.getWhiteBalance()!=null)
	   params.setWhiteBalance(mConfig.getWhiteBalance());
	
	mFlashButton.clearAnimation();
	if(mConfig.getFlashMode()==null)
		mFlashButton.setVisibility(View.GONE);
	else{
	   String flash=mConfig.getFlashMode();
	   setFlash(flash);
	   mFlashButton.setVisibility(View.VISIBLE);
	}
	
	mTurnButton.clearAnimation();
	// The turn button shows only when a camera facing the other way exists, found as an id other
	// than -1.
	if((CameraView.isBackCamera(mCameraView.getCameraId())&&CameraView.findFrontCamera()==-1)
		||(!CameraView.isBackCamera(mCameraView.getCameraId())&&CameraView.findBackCamera()==-1)){
		mTurnButton.setVisibility(View.GONE);
	}
	else
		mTurnButton.setVisibility(View.VISIBLE);
	
	mZoomSeek.setCamera(mCameraView.getCamera(), params);
	mExpoSeek.setCamera(mCameraView.getCamera(), params);
	// Applied after both seek bars have received the same params object.
	mCameraView.getCamera().setParameters(params);
	
}

private Bitmap getOneNewSystemImage(){
	Bitmap bitmap_Thumbnails=null;
	String[] columns={MediaStore.Images.Media._ID,MediaStore.Images.Media.DATA,MediaStore.Images.Media.DISPLAY_NAME};
	// Only the Camera bucket is searched. The sort clause also carries "limit 1", so at most the
	// newest image comes back.
	Cursor cursor=MediaStore.Images.Media.query(getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,columns,
					MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + "='Camera'","datetaken desc limit 1");
    if(cursor!=null){
		if(cursor.getCount()>0){
			if(cursor.moveToFirst()){
				Long picture_id=cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
				bitmap_Thumbnails=
					MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), picture_id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
			}
		}	
		cursor.close();
	}
    return bitmap_Thumbnails;	
}

@Override
public void onClick(View v) {

	switch(v.getId()){
	case R.id.configButton:
		ShareData.getShareData().setData(CONFIG,mConfig);
		Util.startActivity(this, ConfigActivtiy.class);
		break;	
	case R.id.maskButton:
		if(Path.hasSDcard())
		   Util.startActivity(this, MaskActivity.class);
		break;	
	case R.id.takeButton:
		// Drops taps during a capture and does nothing when no save directory is available.
		if(isTakePictureing)return;
		if(Path.getOriginalPictureSavePath()==null)return;
		Camera.ShutterCallback shutterCall=null;
		if(mConfig.getSound())
			shutterCall=new Camera.ShutterCallback() {
			@Override
			public void onShutter() {
				// One tone generator serves every picture; onDestroy releases it.
				if(mTone==null)
					mTone=new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
				mTone.startTone(ToneGenerator.TONE_PROP_BEEP);
				}
			};
		// Set before takePicture, so taps while the shutter runs are dropped. onResume clears it,
		// and so does a failed save, which restarts the preview that the capture stopped.
		isTakePictureing=true;
		mCameraView.getCamera().takePicture
		(
			shutterCall,
			//raw
			new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {}
			},
			//jpeg
			new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				if(data!=null){
					Bitmap bitmap=null;
					BitmapFactory.Options opts=new BitmapFactory.Options();
					// Bounds-only decode: fills outWidth and outHeight without allocating pixels.
					opts.inJustDecodeBounds=true;
					BitmapFactory.decodeByteArray(data, 0, data.length,opts); 
					// Pixel count minus the square of the maximum side. For example, 3264x2448 =
					// 7,990,272 with a max side of 1024 (1,048,576) gives 6,941,696, which exceeds
					// 200000 and takes the cache-and-scale path.
					int memSize=opts.outHeight*opts.outWidth-CameraView.getPictureMaxSide()*CameraView.getPictureMaxSide();
					if(memSize>200000)
						{
						// The large JPEG is written to the cache file so getOptimalBitmap can
						// decode a scaled copy from the path rather than decoding full size in
						// memory.
						String cacheFile=cachePictureData(data);
						bitmap=Util.getOptimalBitmap(cacheFile, CameraView.getPictureMaxSide(), CameraView.getPictureMaxSide(),
													 getApplicationContext(), false);			 
						Log.v(TAG,"setPictureSize。开始进行缓存裁剪");
					   }
					else {
						opts.inJustDecodeBounds=false; 
						bitmap=BitmapFactory.decodeByteArray(data, 0, data.length,opts);
					   }

					// The save path is the directory and name joined by plain string concatenation
					// when handed to startPictureActivity.
					String fileName=Path.createName();
					String filePath=Path.getOriginalPictureSavePath();
					
					// The sensed direction is used only once a turn event has arrived and no mask
					// is set. Otherwise TOP is forced.
					if(mPictureDirection!=-1&&mMaskView.getMask()==null)
						bitmap=rotatoCameraPicture(bitmap, mPictureDirection);
					else
						bitmap=rotatoCameraPicture(bitmap,ScreenTurn.TOP);

					// A horizontal flip via scale(-1, 1). createBitmap may return the same object,
					// so the source is recycled only when a new bitmap came back.
					if(!CameraView.isBackCamera(mCameraView.getCameraId())&&mConfig.getFrontMirror()){
						Matrix m=new Matrix();
						m.postScale(-1, 1);
					    Bitmap temp=Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
						if(bitmap!=temp){
							bitmap.recycle();
							bitmap=temp;
						}
					}
					
					// Saved as JPEG at quality 95. Either way the working bitmap is recycled, and
					// only success opens PictureActivity on the saved file.
					if(!FileOperat.saveBitmap(bitmap, filePath, fileName, Bitmap.CompressFormat.JPEG, 95)){
						Util.ShowToast(getApplicationContext(), getString(R.string.main_SaveOriginalBitmapError), Toast.LENGTH_LONG);
						bitmap.recycle();
						camera.startPreview();
						isTakePictureing=false;
					}
					else{
						bitmap.recycle();
						startPictureActivity(filePath+fileName);			
					}
				}
			}		
		});	
		break;				
	case R.id.grallyButton:		
		if(Path.hasSDcard()){
			// The picked image comes back through onActivityResult under RESULT_CODE_PICTURE.
			Intent i=new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(i, RESULT_CODE_PICTURE);
		}
		else
			return;
	break;		
	case R.id.turnButton:
		turnCamera();
		break;		
	case R.id.flashButton:
		// Cycles to the next supported mode after the current one, wrapping around. With [auto,
		// on, off] and the camera on off, the next is auto. A null list or an unknown current mode
		// leaves flash null, which setFlash ignores.
		List<String> flashModes=mConfig.getFlashModes();
		String flash=null;
		if(flashModes!=null){
			for(int i=0;i<flashModes.size();i++){
				if(flashModes.get(i).equals(mCameraView.getFlahState())){
					if(i+1==flashModes.size())
						flash=flashModes.get(0);
					else
						flash=flashModes.get(i+1);
					break;
				}
			}
		}
		setFlash(flash);
		break;
	}

	
	// Every click, even an ignored one, hands the tapped view to TurnView for the current layout
	// mode.
	if(mIsPortraitLayout)
		TurnView.toPortrait(this, v);
	else
		TurnView.toLandscape(this, v);	

}

private boolean isTakePictureing=false;
/**
 * Replaces any previous cache file with the raw bytes. Returns the path, or null if writing or
 * closing failed.
 */
private String cachePictureData(byte[] data){
	String filePath=Path.getCacheFilePath(getApplicationContext());
	if(FileOperat.isExistsPath(filePath))
		FileOperat.delete(filePath);
	OutputStream os=null;
	try {
		os=new FileOutputStream(new File(filePath));
		os.write(data);
	} catch (IOException e) {
		filePath=null;
	}finally{
		if(os!=null)
			try {
				os.close();
			} catch (IOException e) {
				filePath=null;
			}
	}	
	return filePath;
}


@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	 switch(requestCode){
	 case RESULT_CODE_PICTURE:
		 if(resultCode==RESULT_OK&&data!=null){
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA ,MediaStore.Images.Media._ID };
				Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
				String picturePath = null;
				// No cursor, no row or no data column leaves the path null.
				if(cursor!=null){
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					if(cursor.moveToFirst()&&columnIndex!=-1){
						picturePath = cursor.getString(columnIndex);
						int id=cursor.getInt(cursor.getColumnIndex(filePathColumn[1]));
					}
					cursor.close();
				}

				if(FileOperat.isExistsPath(picturePath))
					startPictureActivity(picturePath);
			}
		 break;
	 }
	super.onActivityResult(requestCode, resultCode, data);
}

/**
 * Passes the picture path and the current mask key, which may be null, as extras.
 */
private void startPictureActivity(String picturePath){
	Intent i=new Intent();
	i.putExtra("picturePath", picturePath);
	String key=mMaskView.getMaskKey();
	i.putExtra("maskKey", key);
	i.setClass(this.getApplicationContext(), PictureActivity.class);
	startActivity(i);
}

/**
 * Finishes the activity, then ends the whole process with status 1.
 */
private void exit(){
	this.finish();
	System.exit(1);
}

@Override
public boolean onTouchEvent(MotionEvent event) {
	// Needs window focus and an open camera. Each touch shows both seek bars and focuses at the
	// touch point with no extra callback.
	if(hasWindowFocus()&&mCameraView.getCamera()!=null){
		mZoomSeek.show();
		mExpoSeek.show();
		autoFocus((int)event.getX(),(int)event.getY(),null);
		}	
	return super.onTouchEvent(event);
}

@Override
protected void onDestroy() {
	if(mSoundPlay!=null)
		mSoundPlay.releaseSound();
	if(mTone!=null)
		mTone.release();
	super.onDestroy();
}

/**
 * Starts only on a back camera and only when no ring is showing, so a new tap cannot stack on a
 * focus already in progress.
 */
private void autoFocus(int x,int y,Camera.AutoFocusCallback call){
	if(mCameraView.getCamera()!=null
			&&mFocusView.getVisibility()!=View.VISIBLE&&CameraView.isBackCamera(mCameraView.getCameraId())){		
		if(mFocusAnimation==null)
			mFocusAnimation=AnimationUtils.loadAnimation(this, R.anim.focus);
		if(mSoundPlay==null)
			mSoundPlay=new SoundPlay(MainActivity.this);
		
		// Centres the ring on the touch. With x=300, y=400 and a 100x100 ring, left=250 and
		// top=350.
		Rect rect=new Rect();
		rect.left=x-mFocusView.getWidth()/2;
		rect.right=rect.left+mFocusView.getWidth();
		rect.top=y-mFocusView.getHeight()/2;
		rect.bottom=rect.top+mFocusView.getHeight();		
		Util.setRelativeLayout(mFocusView, mFocusView.getWidth(), mFocusView.getHeight(), rect.left, rect.top);
		mFocusView.setImageResource(R.drawable.focus);
		mFocusView.setVisibility(View.VISIBLE);
		
		try {
			// The callback swaps in the result image, plays the matching sound if enabled, stops
			// the animation and hides the ring 100 ms later via mHandler.
			mCameraView.getCamera().autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {	
					
					if(mConfig.getSound()){
						if(success)
							mSoundPlay.playSound(R.raw.focus_success,false);
						else
							mSoundPlay.playSound(R.raw.focus_failed,false);
					}
					
					if(success)
						mFocusView.setImageResource(R.drawable.focus_succeed);
					else
						mFocusView.setImageResource(R.drawable.focus_failed);

					mFocusAnimation.cancel();
					mHandler.sendEmptyMessageDelayed(HANDLE_FOCUS_HIDE, 100);
					if(call!=null)call.onAutoFocus(success, camera);
				}
			});
		} catch (Exception e) {
			// If autoFocus throws, the ring is still hidden so later taps are not blocked.
			mHandler.sendEmptyMessageDelayed(HANDLE_FOCUS_HIDE, 100);
		}
		
		mFocusView.startAnimation(mFocusAnimation);
		if(mConfig.getSound())
			mSoundPlay.playSound(R.raw.focusing,false);
	}
}

private long mLastTime=-1;

@Override
public void onBackPressed() {	
	// Two presses within 3000 ms exit. A first press at t and a second at t+2500 exits; a second
	// at t+4000 only resets mLastTime, so the next press shows the toast again.
	if(mLastTime==-1){
		mLastTime=System.currentTimeMillis();
		Toast.makeText(this, getString(R.string.exit), Toast.LENGTH_SHORT).show();
	}else{
		if(System.currentTimeMillis()-mLastTime<3000)exit();
		mLastTime=-1;
	}
}

@Override
public boolean onTurnListener(int nowDirection) {
    // The direction is stored only while focused. The method returns false when handled and true
    // when ignored.
    if(hasWindowFocus()){
    	mPictureDirection=nowDirection;
	    // TOP and BOTTOM use the portrait layout
	    if(ScreenTurn.TOP==nowDirection || ScreenTurn.BOTTOM==nowDirection) loadPortraitLayout();
	    else loadLandscapeLayout();
	    return false;
    }
	return true;
}
/**
 * Stays -1 until the first focused turn event.
 */
private int mPictureDirection=-1;
private Bitmap rotatoCameraPicture(Bitmap bitmap,int direction){
	
	// Landscape always keeps 0 degrees. In portrait, TOP maps to 90, RIGHT to 0, BOTTOM to 270 and
	// LEFT to 180, and any other value stays 0. The front camera uses 360 minus that, so TOP
	// gives 270.
	int degrees=0;
	Configuration config=getResources().getConfiguration();
	if(config.orientation==Configuration.ORIENTATION_LANDSCAPE)
		degrees=0;
	else if(config.orientation==Configuration.ORIENTATION_PORTRAIT){
		switch(direction){
		case ScreenTurn.TOP:
			degrees=90;break;
		case ScreenTurn.RIGHT:
			degrees=0;break;
		case ScreenTurn.BOTTOM:
			degrees=270;break;
        case ScreenTurn.LEFT:
        	degrees=180;break;
		}
		if(!CameraView.isBackCamera(mCameraView.getCameraId()))
			degrees=360-degrees;
	}
    // Folds 360 back to 0. On the front camera, RIGHT gives 360-0 = 360, which becomes 0.
    degrees=degrees%360;
    // The input is recycled only when rotateBitmap returned a different bitmap, so the caller must
    // use the returned one.
    Bitmap temp=Util.rotateBitmap(bitmap, degrees);
	if(temp!=bitmap)
		bitmap.recycle();
	return temp;
}


/**
 * Null is ignored. Only auto, on and off change the icon, but any mode string still reaches the
 * camera and mConfig.
 */
private void setFlash(String flash){
	if(flash!=null){
		if(flash.equals(Camera.Parameters.FLASH_MODE_AUTO))
			mFlashButton.setImageResource(R.drawable.flash_auto);
		else if(flash.equals(Camera.Parameters.FLASH_MODE_ON))
			mFlashButton.setImageResource(R.drawable.flash_on);
		else if(flash.equals(Camera.Parameters.FLASH_MODE_OFF))
			mFlashButton.setImageResource(R.drawable.flash_off);
		mCameraView.setFlashState(flash);
		mConfig.setFlashMode(flash);
	}
}

/**
 * Needs an open camera, then looks for one facing the other way. If none is found, the current
 * camera stays open and only the focus ring is cleared. Otherwise it reopens on the new id, stores
 * it for the next open, and rescales the mask to the new preview size.
 */
private void turnCamera(){
	if(mCameraView.getCameraId()!=-1){
		int id;
		if(!CameraView.isBackCamera(mCameraView.getCameraId()))
			id=CameraView.findBackCamera();
		else
			id=CameraView.findFrontCamera();	
		mFocusView.clearAnimation();
		mFocusView.setVisibility(View.GONE);
		if(id!=-1){
			mCameraView.close();
			mCameraView.open(id);
			mCameraView.setNextOpenCameraId(id);
			mMaskView.setMask(mMaskView.getMaskKey(),mCameraView.getImmediatelySize());
		}
	}
}


}
