/*
 * A seek bar that writes its progress into one camera setting and shows or hides its parent view
 * with animations. Subclasses choose the setting: isCorrectByCamera says whether the camera
 * supports it, and fillCameraParamValue writes the current progress into a Parameters object.
 * setCamera must run first, because show and onProgressChanged do nothing while mCamera is null.
 * The show animation's end posts a hide message after 3 seconds, releasing the thumb posts one at
 * once, and the handler plays the hide animation, whose end sets the parent GONE.
 */
package com.renlador.lanhaicamera.ui;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;

import com.renlador.lanhaicamera.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 相机缩放/曝光设置
 */
public abstract class CameraSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener{
	protected Camera mCamera;
	
	protected Context mContext;
	/**
	 * True from onStartTrackingTouch until onStopTrackingTouch; the handler reads it so the bar is
	 * not hidden while it is being dragged.
	 */
	private boolean mIsBarTouch = false;
	/**
	 * The message code shared by the show animation's end, the touch release and the handler's
	 * switch.
	 */
	private final int HANDLE_ZOOM_HIDE = 2;
	protected List<View> mViewList;
	
	/**
	 * Both animations are loaded on first use and then reused, so each gets its listener only
	 * once.
	 */
	private Animation mBarHideAnimation;
	private Animation mBarShowAnimation;
	
	public CameraSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// The bar is its own listener, so every progress change, from the user or from
		// setProgress, reaches onProgressChanged.
		setOnSeekBarChangeListener(this);
		mViewList = new ArrayList<View>();
		mViewList.add(this);
	}

	/**
	 * 设置改变要显示的相机
	 * @param camera
	 * @param cameraParameters
	 */
	public void setCamera(Camera camera, Camera.Parameters cameraParameters){
		if(camera != null){
			mCamera = camera;
			// Stops any show or hide animation still running on the parent before the new camera
			// is configured.
			getParentView().clearAnimation();
			// Callers may pass parameters they already fetched; otherwise they are read from the
			// camera here.
			if(cameraParameters == null){
				cameraParameters = mCamera.getParameters();
			}
			if(isCorrectByCamera()){
				//当前的相机能支持查询参数，区间值大于1，这个场景是二者有其一参数不为0即可
				mCamera.setParameters(fillCameraParamValue(cameraParameters));
			}else{
				//不支持相机参数的查询
				getParentView().setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The container that show, hide and both animations act on; the bar is never hidden by itself.
	 */
	public View getParentView(){
		//暂时不考虑没有父节点的情况
		return (View)getParent();
	}
	
	public void show(){
		if(mCamera != null && isCorrectByCamera()){//还是保持隐藏，都不支持
			// Only a hidden parent is shown, so repeated show calls while visible neither restart
			// the animation nor queue further hide messages.
			if(getParentView().getVisibility() != View.VISIBLE){
				getParentView().setVisibility(View.VISIBLE);
				if(mBarShowAnimation == null){
					mBarShowAnimation = AnimationUtils.loadAnimation(mContext, R.anim.bar_show);
					mBarShowAnimation.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							// The bar hides itself 3000 ms after it has fully appeared.
							mHandler.sendEmptyMessageDelayed(HANDLE_ZOOM_HIDE, 3000);
						}
					});
				}
				getParentView().startAnimation(mBarShowAnimation);
			}
		}
	}
	
	public void hide(){
		// Hides at once, with no animation, after stopping any animation in progress.
		if(getParentView().getVisibility() == View.VISIBLE){
			getParentView().clearAnimation();
			getParentView().setVisibility(View.GONE);
		}
	}
	
	/**
	 * 当前相机支持的区间值是否正确
	 * 	正确：参数区间
	 * @return
	 */
	protected abstract boolean isCorrectByCamera(); 
	
	/**
	 * Writes the value for the current progress into the given parameters and returns them for
	 * setParameters.
	 */
	protected abstract Camera.Parameters fillCameraParamValue(Camera.Parameters parameters);
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		// Each change re-reads the full parameter set, updates the one setting and writes the
		// whole set back.
		if(mCamera != null && isCorrectByCamera()){
			mCamera.setParameters(fillCameraParamValue(mCamera.getParameters()));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		mIsBarTouch = true;
		if(getParentView().getAnimation() != null){
			//正在隐藏动画中
			getParentView().clearAnimation();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The message is only queued, so by the time the handler runs the flag below is already
		// false and the hide can go ahead.
		mHandler.sendEmptyMessage(HANDLE_ZOOM_HIDE);
		mIsBarTouch = false;
	}

	/**
	 * Created without a looper argument, so it uses the looper of the thread that builds the view.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_ZOOM_HIDE:
				if(mBarHideAnimation == null){
					mBarHideAnimation = AnimationUtils.loadAnimation(mContext, R.anim.bar_hide);
					mBarHideAnimation.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							// The parent becomes GONE only once the fade-out has finished.
							getParentView().setVisibility(View.GONE);
						}
					});
				}
				//当前正在被拖动，则放弃隐藏
				if(getParentView().getVisibility() == View.VISIBLE && !mIsBarTouch){
					getParentView().startAnimation(mBarHideAnimation);
				}
				break;
			}
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});
}
