/*
 * A SurfaceView that owns one Camera for as long as its surface exists: surfaceCreated opens the
 * id given to setNextOpenCameraId, or else the default camera, and surfaceDestroyed releases it.
 * open picks a preview size that fits a landscape version of the view's size, and a picture size
 * at the same scale. In portrait it also rotates the preview by 90 degrees and re-lays out the
 * view centred, and then starts the preview. Progress is reported through CameraEventCall. The
 * landscape base size is recorded on the first open that gets a camera, so later opens in the
 * other orientation work from the same numbers.
 */
package com.renlador.lanhaicamera.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renlador.lanhaicamera.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
	public static final String CAMERA_PARAMS_ISO = "iso";
	public static final String CAMERA_PARAMS_ISO_VALUES = "iso-values";

	private Camera mCamera;

	private SurfaceHolder mHolder;

	/**
	 * 建议不是特别需要，不使用回调函数
	 */
	private Camera.PreviewCallback mPreviewCall;
	private Context mContext;

	/**
	 * The id last passed to open; it is kept even when opening that camera fails.
	 */
	private int mCameraId = -1;
	/**
	 * -1 means surfaceCreated falls back to findDefaultCamera.
	 */
	private int mNextCameraId = -1;

	/**
	 * 竖排时的布局参数，因为在竖排时切换到横排，特别是从竖排到垂直，会继承上一次的竖排，这样就要求记录竖排时布局的参数， 这是的布局参数是相对整个屏幕的参数，
	 * 根据这个来做对应的变换
	 */
	public Util.Size mOrglandscapeLayoutSize = null;

	/**
	 * 因为surfaceview 在创建后不能立马得到布局的参数，所以得用此来记录
	 */
	private Util.Size mImmediatelyLayoutSize = null;

	private CameraEventCall mEventCall; // 打开失败、相机被关闭、相机打开事件响应

	// ***************************************************
	// constructor
	// ***************************************************
	public CameraView(Context context, AttributeSet attr) {
		super(context, attr);
		mContext = context;
		mHolder = getHolder();
		mHolder.addCallback(this);
		// Push buffers are required for camera preview on old API levels and are ignored on newer
		// ones.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	// ***************************************************
	// public function (interface init)
	// ***************************************************
	public void setPreviewCallback(Camera.PreviewCallback call) {
		mPreviewCall = call;
	}

	public void setOnCameraEventCallback(CameraEventCall call) {
		mEventCall = call;
	}

	/**
	 * 第一个开启的相机ID，如果相机用户没有设置，无效
	 * 
	 * @param index
	 */
	public void setNextOpenCameraId(int index) {
		mNextCameraId = index;
	}

	// ***************************************************
	// surfaceview create callback
	// ***************************************************
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mNextCameraId != -1) {
			open(mNextCameraId);
		} else {
			open(findDefaultCamera());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera is released whenever the surface goes away and is opened again only when a
		// new surface is created.
		close();
	}

	// ***************************************************
	// open/close interface
	// ***************************************************
	/**
	 * 前向摄像头ID
	 * 
	 * @return
	 */
	public static int findFrontCamera() {
		// Scans ids in order and returns the first front-facing one, or -1 if there is none.
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
			Camera.getCameraInfo(camIdx, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return camIdx;
			}
		}
		return -1;
	}

	/**
	 * 后置摄像头ID
	 * 
	 * @return
	 */
	public static int findBackCamera() {
		// Same scan as findFrontCamera, for the first back-facing id.
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
			Camera.getCameraInfo(camIdx, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return camIdx;
			}
		}
		return -1;
	}

	/**
	 * 找到系统默认的相机，如果失败，返回前向摄像头ID (如果有后端，则返回后端，如果没有则返回前端)
	 * 
	 * @return
	 */
	public static int findDefaultCamera() {
		// A device with only a front camera gets the front id; one with no cameras gets -1, which
		// open ignores.
		int id = findBackCamera();
		if (-1 == id) {
			id = findFrontCamera();
		}
		return id;
	}

	/**
	 * 这里的open 不是actity 的生命周期，而是CameraView 中surfaceview创建完成后或者用户调用
	 * 
	 * @param cameraId
	 *            要打开的相机ID
	 */
	public void open(int cameraId) {
		// -1 arrives from findDefaultCamera on a device with no camera.
		if (cameraId == -1) {// 没有相机或为获取到ID
			return;
		}
		mCameraId = cameraId;

		try {
			// Any camera already open is released first, which fires onClose; if Camera.open
			// throws, for example because the camera is busy, onCameraOpenError is sent and
			// nothing else happens.
			close();
			mCamera = Camera.open(mCameraId);
		} catch (Exception e) {
			if (mEventCall != null) {
				mEventCall.onCameraOpenError();
			}
			return;
		}

		if (mCamera == null) {
			return;
		}

		Configuration configuration = getResources().getConfiguration();
		int orientation = configuration.orientation;
		Camera.Parameters params = mCamera.getParameters();

		// 保存横屏时的布局的尺寸
		if (mOrglandscapeLayoutSize == null) {
			mOrglandscapeLayoutSize = new Util.Size();
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				// 竖屏模式时surfaceview对应的是整个屏幕区域，这样要转化成横屏下的Size
				mOrglandscapeLayoutSize.width = getHeight();
				mOrglandscapeLayoutSize.height = getWidth();
			} else {
				// 横屏模式时拿自己的参数
				mOrglandscapeLayoutSize.width = getWidth();
				mOrglandscapeLayoutSize.height = getHeight();
			}
		}

		// 这里使用横向时的大小，这里不用动态从onMeasur中获取，因为竖屏时转向是横屏模式，横屏时转成竖屏，他的宽高和原始的不同
		int width = mOrglandscapeLayoutSize.width;
		int height = mOrglandscapeLayoutSize.height;
		// 100 is the highest JPEG quality.
		params.setJpegQuality(100); // 设置照片质量

		List<Camera.Size> sizesPreview = params.getSupportedPreviewSizes();
		List<Camera.Size> sizesPicture = params.getSupportedPictureSizes();
		Camera.Size previewSize = getOptimalPreviewSize(sizesPreview, sizesPicture,
				width, height);

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(mCameraId, cameraInfo);
			mCamera.setDisplayOrientation(90); // 顺时针旋转90度即为竖屏的界面

			// The fitted size is computed in landscape terms; the swaps below turn both it and the
			// base size into portrait terms before centring.
			Util.Size size = Util.zoomInViewSize(previewSize.width,
					previewSize.height, width, height, true);

			// 切换横竖屏时，把宽度和高度调转
			int temp = size.width;
			size.width = size.height;
			size.height = temp;

			temp = width;
			width = height;
			height = temp;

			// 计算出中间的位置
			int x = (width - size.width) / 2;
			int y = (height - size.height) / 2;

			setLayout(size.width, size.height, x, y);
		}

		// This and the picture size only take effect in setParameters below.
		params.setPreviewSize(previewSize.width, previewSize.height);

		// 设置图片的大小
		Camera.Size pictureSize = getOptimalPictureSize(
				params.getSupportedPictureSizes(), previewSize.width,
				previewSize.height);
		// Without a picture size of the preview's scale, the camera keeps its own.
		if (pictureSize != null)
			params.setPictureSize(pictureSize.width, pictureSize.height);

		if (mPreviewCall != null) {
			mCamera.setPreviewCallback(mPreviewCall);
		}

		try {
			// The display must be attached and the parameters applied before startPreview; if
			// setPreviewDisplay throws IOException, the camera is released and onOpen is not sent.
			mCamera.setPreviewDisplay(mHolder);
			mCamera.setParameters(params);
			mCamera.startPreview();
		} catch (IOException e) {
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
			return;
		}

		if (mEventCall != null) {
			mEventCall.onOpen();
		}
	}

	/**
	 * 设置布局，因为surfaceview不能被手动设置大小，所以想控制他的大小和位置只能通过layout来控制
	 * 
	 * @param width
	 * @param height
	 * @param x
	 * @param y
	 */
	private void setLayout(int width, int height, int x, int y) {
		// Size and position are set through margins in RelativeLayout params. They only apply on
		// the next layout pass, so the size is also stored for getImmediatelySize.
		RelativeLayout.LayoutParams lp;
		ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(width,
				height);
		marginLayoutParams.setMargins(x, y, 0, 0);
		lp = new RelativeLayout.LayoutParams(marginLayoutParams);
		setLayoutParams(lp);
		mImmediatelyLayoutSize = new Util.Size(width, height);
	}

	/**
	 * 获取立即生效的宽度、高度
	 * 
	 * @return
	 */
	public Util.Size getImmediatelySize() {
		// Until setLayout has run, which happens only on portrait opens, this falls back to the
		// current measured size.
		return mImmediatelyLayoutSize == null ? new Util.Size(getWidth(), getHeight())
				: mImmediatelyLayoutSize;
	}

	/**
	 * 获取当前相机的ID
	 * 
	 * @return
	 */
	public int getCameraId() {
		return mCameraId;
	}

	/**
	 * Throws for -1 rather than querying camera info; any other id is looked up and checked for
	 * facing back.
	 */
	public static boolean isBackCamera(int cameraId) {
		if (cameraId == -1) {
			throw new IllegalAccessError("cameraId error:" + cameraId);
		}
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, cameraInfo);
		return cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
	}

	/**
	 * 关闭
	 */
	public void close() {
		// With no camera open this does nothing, so onClose fires only when a camera is actually
		// released.
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			if (mEventCall != null) {
				mEventCall.onClose();
			}
		}
	}

	public Camera getCamera() {
		return mCamera;
	}

	/**
	 * Returns null for an empty list. The first pass keeps sizes within 0.1 of the target ratio
	 * and picks the height closest to the target, then drops that choice if no picture size
	 * matches its scale. The fallback sorts by area, keeps sizes that have a matching picture
	 * size, takes the larger half and picks the closest ratio. If no size has a match, it returns
	 * the largest preview size.
	 */
	private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes,
			List<Camera.Size> pictureSizes, int width, int height) {
		if (sizes == null || sizes.size() <= 0) {
			return null;
		}
		final double ASPECT_TOLERANCE = 0.1;
		// For a base of 1920x1080 the target is about 1.778: 1280x720 passes the check, while
		// 640x480 (1.333) is skipped.
		double targetRatio = (double) width / height;
		if (sizes == null)
			return null;

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		int targetHeight = height;

		// Try to find an size match aspect ratio and size
		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			// The comparison is strict, so on equal height differences the earlier size in the
			// list wins.
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		// 匹配到的预览尺寸没有对应的图片尺寸时，放弃该结果
		if (optimalSize != null) {
			if (getOptimalPictureSize(pictureSizes, optimalSize.width,
					optimalSize.height) == null) {
				optimalSize = null;
			}
		}

		// 按预览的大小排序
		if (optimalSize == null) {
			// Sorts the camera's own list in place, smallest area first.
			Collections.sort(sizes, new ComparatorSize());
			List<Camera.Size> sortedSizes = new ArrayList<Camera.Size>();
			for (Camera.Size size : sizes) {
				// 找出对应的图片大小，对应于正常的方式来说，预览这个角色必须去兼容拍照啊
				Camera.Size pictureSize = getOptimalPictureSize(pictureSizes,
						size.width, size.height);
				if (pictureSize != null) {
					sortedSizes.add(size);
				}
			}

			// 然后取一半的数据
			List<Camera.Size> largerHalf = new ArrayList<Camera.Size>();
			// Keeps the larger half by area. With 5 sizes, half is 2 and indices 2 to 4 remain.
			int half = sortedSizes.size() / 2;
			for (int i = half; i < sortedSizes.size(); i++) {
				largerHalf.add(sortedSizes.get(i));
			}

			if (largerHalf.size() > 0) {
				optimalSize = largerHalf.get(0);
				for (Camera.Size s : largerHalf) {
					// The comparison is strict, so on equal ratio gaps the smaller size kept first
					// wins.
					if (Math.abs((float) width / height - (float) s.width / s.height) < Math
							.abs((float) width / height - (float) optimalSize.width
									/ optimalSize.height)) {
						optimalSize = s;
					}
				}
			} else {
				// The list is sorted ascending here, so this is the preview size with the largest
				// area.
				optimalSize = sizes.get(sizes.size() - 1);
			}
		}
		return optimalSize;
	}

	/**
	 * Orders sizes by pixel area, ascending.
	 */
	public class ComparatorSize implements Comparator<Camera.Size> {

		@Override
		public int compare(Camera.Size object1, Camera.Size object2) {
			return Integer.valueOf(object1.width * object1.height).compareTo(
					object2.width * object2.height);
		}

	}

	/**
	 * The picture chooser prefers the area closest to 870*870 = 756900 pixels.
	 */
	public static int getPictureMaxSide() {
		return 870;
	}

	private Camera.Size getOptimalPictureSize(List<Camera.Size> pictureSizes,
			int previewWidth, int previewHeight) {
		// 图片我们的缩放比例应该和预览有相同的缩放比例
		Camera.Size resultSize = null;
		if (pictureSizes.size() > 0) {
			// Sorts the caller's list in place, smallest area first.
			Collections.sort(pictureSizes, new ComparatorSize());
			List<Camera.Size> sortedSize = new ArrayList<Camera.Size>();

			for (Camera.Size size : pictureSizes) {
				// Scales are truncated to tenths. For a 1280x720 preview, 2560x1440 gives 20 and
				// 20 and matches, while 2560x1920 gives 20 and 26 and is rejected.
				int widthScale = (int) ((float) (size.width) / previewWidth * 10);// 扩大10倍，避免很多无意义的小精度变化
				int heightScale = (int) ((float) (size.height) / previewHeight * 10);
				if (widthScale == heightScale) {
					sortedSize.add(size);
				}
			}

			if (sortedSize.size() > 0) {
				if (sortedSize.size() > 0) {
					// Starts from the smallest size that matches.
					resultSize = sortedSize.get(0);
				}

				// Try to find the most suitable in the same ratio
				for (Camera.Size size : sortedSize) {
					// Picks the matching size whose area is closest to 756900; ties keep the
					// smaller size.
					if (Math.abs(size.width * size.height
							- getPictureMaxSide() * getPictureMaxSide()) < Math
							.abs(resultSize.width * resultSize.height
									- getPictureMaxSide() * getPictureMaxSide())) {
						resultSize = size;
						continue;
					}
				}
			}
		}
		// Null when the list is empty or no size matches the preview's scale.
		return resultSize;
	}

	public static int getCurrentapiVersion() {
		return Build.VERSION.SDK_INT;

	}

	public void setFlashState(String state) {
		// A null state or a closed camera leaves the settings untouched.
		if (mCamera != null && state != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setFlashMode(state);
			mCamera.setParameters(parameters);
		}
	}

	/**
	 * Null when no camera is open.
	 */
	public String getFlahState() {
		if (mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			return parameters.getFlashMode();
		}
		return null;
	}

	/**
	 * onOpen is sent after the preview starts, onClose after a release, and onCameraOpenError when
	 * Camera.open throws.
	 */
	public interface CameraEventCall {
		void onOpen();

		void onClose();

		void onCameraOpenError();
	}
}
