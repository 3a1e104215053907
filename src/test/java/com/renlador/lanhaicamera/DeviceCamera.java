package com.renlador.lanhaicamera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
		Camera.Size size = mCamera.getParameters().getPictureSize();
		Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		new Canvas(picture).drawRect(0, 0, size.width / 2, size.height / 2, red);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, data);
		if (shutter != null)
			shutter.onShutter();
		if (raw != null)
			raw.onPictureTaken(null, mCamera);
		if (jpeg != null)
			jpeg.onPictureTaken(data.toByteArray(), mCamera);
	}
}
