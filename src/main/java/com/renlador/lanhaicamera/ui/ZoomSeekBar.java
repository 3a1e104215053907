/*
 * Maps the bar's progress linearly onto the camera's zoom range from 0 to getMaxZoom, and is
 * enabled only when the camera reports zoom support.
 */
package com.renlador.lanhaicamera.ui;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

/**
 * 缩放调节条
 */
public class ZoomSeekBar extends CameraSeekBar{
	public ZoomSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected boolean isCorrectByCamera() {
		Camera.Parameters cameraParameters = mCamera.getParameters();
		return cameraParameters.isZoomSupported();
	}
	
	@Override
	protected Camera.Parameters fillCameraParamValue(Camera.Parameters parameters) {
		// With a max zoom of 30, a bar max of 100 and a progress of 50: 0.3*50 = 15, with
		// fractions truncated.
		int zoom = (int)((((float)parameters.getMaxZoom()/getMax()) * getProgress()));
		parameters.setZoom(zoom);
		return parameters;
	}
}
