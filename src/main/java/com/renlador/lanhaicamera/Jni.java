package com.renlador.lanhaicamera;

/**
 * <p>图像处理功能接口<br>
 */
public class Jni {
	/**
	 * 亮度调整
	 * 
	 * @param source
	 *            Bitmap像素
	 * @param dst
	 *            Bitmap像素
	 * @param param1
	 *            宽度
	 * @param param2
	 *            高度
	 * @param param3
	 *            锐化
	 * @param param4
	 *            亮度
	 */
	public static native void addBrightness(int[] source, int[] dst,
			int param1, int param2, float param3, float param4);

	/**
	 * 滤镜处理
	 * 
	 * @param filterName
	 *            滤镜名字
	 * @param source
	 *            Bitmap像素
	 * @param dst
	 *            Bitmap像素
	 * @param param1
	 *            宽度
	 * @param param2
	 *            高度
	 */
	public static native void addFilter(String filterName, int[] source,
			int[] dst, int param1, int param2);

	/**
	 * HSL调整
	 * 
	 * @param source
	 *            Bitmap像素
	 * @param dst
	 *            Bitmap像素
	 * @param param1
	 *            宽度
	 * @param param2
	 *            高度
	 * @param param3
	 *            H
	 * @param param4
	 *            S
	 * @param param5
	 *            L
	 */
	public static native void addHSL(int[] source, int[] dst, int param1,
			int param2, float param3, float param4, float param5);

	/**
	 * 磨皮算法
	 * 
	 * @param source
	 *            Bitmap像素
	 * @param dst
	 *            Bitmap像素
	 * @param param1
	 *            宽度
	 * @param param2
	 *            高度
	 */
	public static native void addDermabrasion(int[] source, int[] dst,
			int param1, int param2, float param3, float param4);

	/**
	 * 取Preview数据添加滤镜
	 * 
	 * @param source
	 *            Bitmap像素
	 * @param data
	 *            Preview源数据
	 * @param param1
	 *            宽度
	 * @param param2
	 *            高度
	 * @param param3
	 *            旋转角度
	 * @param param4
	 *            镜像
	 * @param filtername
	 *            滤镜名字
	 */
	public static native void decoderYUVAndAddFilter(int[] source,
			byte[] data, int param1, int param2, int param3, int param4,
			String filtername);

	static {
		// Loads the native library the first time Jni is used. Every method here is native, so a
		// library that fails to load throws UnsatisfiedLinkError during class initialisation.
		// Callers pass pixel arrays and the width and height as separate ints.
		System.loadLibrary("LanhaiCamera");
	}
}
