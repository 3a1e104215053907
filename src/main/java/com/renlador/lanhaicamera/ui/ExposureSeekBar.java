/*
 * Maps the bar's progress linearly onto the camera's exposure compensation range, which counts as
 * supported when either bound is nonzero. For example, with a range of -12 to 12, a max of 100 and
 * a progress of 50, the span is 24, 0.5*24 = 12, and shifting down by 12 gives 0.
 */
package com.renlador.lanhaicamera.ui;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

/**
 * 曝光调节条
 */
public class ExposureSeekBar extends CameraSeekBar {
	public ExposureSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	@Override
	protected boolean isCorrectByCamera() {
		// Needs mCamera to be set, and reads fresh parameters on every call.
		Camera.Parameters cameraParameters = mCamera.getParameters();
		return cameraParameters.getMaxExposureCompensation() != 0
				||
				cameraParameters.getMinExposureCompensation() != 0;
	}
	
	@Override
	protected Camera.Parameters fillCameraParamValue(Camera.Parameters parameters) {
		//曝光补偿区间的总长度
		int exporeMax = parameters.getMaxExposureCompensation() + Math.abs(parameters.getMinExposureCompensation());
		// The cast truncates toward zero, so the top value is reached only at full progress.
		int expore = (int)((((float)getProgress()/getMax()) * exporeMax));
		expore = expore  - Math.abs(parameters.getMinExposureCompensation());//修正的区间0
		parameters.setExposureCompensation(expore);
		return parameters;
	}
}
