/*
 * Replaces ShadowCamera's takePicture so a capture returns decodable JPEG bytes, calling the
 * shutter, raw and jpeg callbacks in that order, each only when given.
 */
package com.renlador.lanhaicamera;

import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * The device's sensor for Robolectric's camera: a taken picture is a real JPEG of the set picture
 * size, blue with a red top-left quarter. Registered in robolectric.properties.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
	@RealObject
	private Camera mCamera;

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		// The size is read at each capture, so whatever picture size the app set last is what gets
		// drawn.
		Camera.Size size = mCamera.getParameters().getPictureSize();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		Device.picture(size.width, size.height).compress(Bitmap.CompressFormat.JPEG, 90, data);
		if (shutter != null)
			shutter.onShutter();
		if (raw != null)
			raw.onPictureTaken(null, mCamera);
		if (jpeg != null)
			jpeg.onPictureTaken(data.toByteArray(), mCamera);
	}
}
