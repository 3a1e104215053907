/*
 * Checks PictureEffect and the native preview decoder on small generated bitmaps under
 * Robolectric. Each test builds its input with colours() or by hand and applies effects. It reads
 * the pixels back through pixels() and judges them by exact array comparison or by the red-channel
 * mean and spread from meanAndSpread().
 */
package com.renlador.lanhaicamera.picture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.renlador.lanhaicamera.Jni;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class PictureEffectTest {
	private static final int SIZE = 16;

	/**
	 * Colour gradients with a hard edge in the middle.
	 */
	private static Bitmap colours() {
		Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		// Red rises 16 per column (0 to 240) and green rises 16 per row. Blue jumps from 40 to 220
		// at column 8, which makes the hard edge.
		for (int y = 0; y < SIZE; y++)
			for (int x = 0; x < SIZE; x++)
				bitmap.setPixel(x, y, Color.rgb(x * 16, y * 16, x < SIZE / 2 ? 40 : 220));
		return bitmap;
	}

	private static int[] pixels(Bitmap bitmap) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}

	/**
	 * Returns the mean and population standard deviation of the red channel over indices from
	 * (inclusive) to to (exclusive). An empty range divides by zero and yields NaN.
	 */
	private static double[] meanAndSpread(int[] pixels, int from, int to) {
		double sum = 0, squares = 0;
		for (int i = from; i < to; i++) {
			int level = Color.red(pixels[i]);
			sum += level;
			squares += level * level;
		}
		double mean = sum / (to - from);
		// Variance is taken as the mean of the squares minus the square of the mean.
		return new double[] { mean, Math.sqrt(squares / (to - from) - mean * mean) };
	}

	@Test
	public void everyFilterChangesThePictureInItsOwnWay() {
		int[] source = pixels(colours());
		// Both "none" and an unrecognised name must leave every pixel unchanged.
		for (String copy : new String[] { "none", "unknown" }) {
			PictureEffect effect = new PictureEffect(colours());
			effect.addFilter(copy);
			assertArrayEquals(source, pixels(effect.getBitmap()));
		}
		List<int[]> results = new ArrayList<int[]>();
		for (String name : new String[] { "reminiscence", "sunset", "night", "sketch", "cartoon_color", "cartoon_lowcolor",
				"japcool", "test" }) {
			PictureEffect effect = new PictureEffect(colours());
			effect.addFilter(name);
			assertEquals(SIZE, effect.getBitmap().getWidth());
			assertEquals(SIZE, effect.getBitmap().getHeight());
			int[] result = pixels(effect.getBitmap());
			assertFalse(name, Arrays.equals(source, result));
			// Each filter is compared with every earlier one, so no two named filters may produce
			// the same picture.
			for (int[] other : results)
				assertFalse(name, Arrays.equals(other, result));
			results.add(result);
		}
	}

	@Test
	public void brightnessRaisesTheLevelsAndContrastSpreadsThem() {
		double[] before = meanAndSpread(pixels(colours()), 0, SIZE * SIZE);
		PictureEffect brighter = new PictureEffect(colours());
		brighter.addBrightness(0.2f, 0);
		double[] bright = meanAndSpread(pixels(brighter.getBitmap()), 0, SIZE * SIZE);
		// 0.2 of the 255-level range is 51 levels, so the mean red must rise by 51, within 10.
		assertEquals(before[0] + 51, bright[0], 10);
		PictureEffect harder = new PictureEffect(colours());
		harder.addBrightness(0, 0.4f);
		// A contrast of 0.4 must widen the spread by more than a fifth.
		assertTrue(meanAndSpread(pixels(harder.getBitmap()), 0, SIZE * SIZE)[1] > before[1] * 1.2);
	}

	@Test
	public void hueTurnMakesRedGreen() {
		Bitmap red = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		PictureEffect effect = new PictureEffect(red);
		// Turning the hue by 120 degrees maps pure red to pure green. The limits leave room for
		// rounding.
		effect.addHSL(120, 0, 0);
		int pixel = effect.getBitmap().getPixel(1, 1);
		assertTrue(Integer.toHexString(pixel), Color.green(pixel) > 240 && Color.red(pixel) < 15 && Color.blue(pixel) < 15);
	}

	@Test
	public void smoothingCalmsNoiseAndKeepsTheEdge() {
		Bitmap noisy = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		// The fixed seed keeps the noise, which runs from -10 to 10, the same on every run.
		Random random = new Random(1);
		for (int y = 0; y < SIZE; y++)
			for (int x = 0; x < SIZE; x++) {
				int level = (x < SIZE / 2 ? 100 : 230) + random.nextInt(21) - 10;
				noisy.setPixel(x, y, Color.rgb(level, level, level));
			}
		// Indices 0 to 7 are the dark half of the first row.
		double[] before = meanAndSpread(pixels(noisy), 0, SIZE / 2);
		PictureEffect effect = new PictureEffect(noisy);
		effect.addDermabrasion(0.9f, 30);
		int[] smooth = pixels(effect.getBitmap());
		double[] row = meanAndSpread(smooth, 0, SIZE / 2);
		assertTrue(row[1] < before[1] / 2);
		// Index SIZE*4+7 is the last dark column of row 4, and the next index is the first bright
		// one. Both must stay within 12 levels of their base, so the edge survives smoothing.
		assertEquals(100, Color.red(smooth[SIZE * 4 + SIZE / 2 - 1]), 12);
		assertEquals(230, Color.red(smooth[SIZE * 4 + SIZE / 2]), 12);
	}

	@Test
	public void previewFrameIsDecodedTurnedAndMirrored() {
		// A 4x2 NV21 frame, dark but for a white top-left pixel.
		byte[] frame = new byte[4 * 2 * 3 / 2];
		// The first 8 bytes are Y, and bytes 8 to 11 are interleaved chroma set to neutral 128. In
		// video range, luma 16 is black and 235 is white.
		Arrays.fill(frame, (byte) 16);
		Arrays.fill(frame, 8, 12, (byte) 128);
		frame[0] = (byte) 235;
		// Each row gives the angle, the second argument passed (1 in the mirrored cases) and the
		// single output index that must come out bright. For example, at 180 the top-left pixel
		// must end up at the last index, 7.
		int[][] turns = { { 0, 0, 0 }, { 0, 1, 3 }, { 90, 0, 1 }, { 90, 1, 0 }, { 180, 0, 7 }, { 270, 0, 6 } };
		for (int[] turn : turns) {
			int[] argb = new int[8];
			Jni.decoderYUVAndAddFilter(argb, frame, 4, 2, turn[0], turn[1], "none");
			// Every index other than the expected one must stay dark.
			for (int i = 0; i < 8; i++)
				assertEquals(Arrays.toString(turn) + " at " + i, i == turn[2], Color.red(argb[i]) > 200);
		}
	}
}
