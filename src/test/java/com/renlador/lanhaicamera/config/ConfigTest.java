/*
 * Checks that Config saves its settings so that every Config built on the same application context
 * sees them. It also checks that camera settings are stored apart for the back and front cameras
 * and are tested against the value lists in Camera.Parameters. The first test writes through one
 * instance, reads through a second, then resets through the second and reads through the first.
 * The second test builds a fresh Config whenever a stored value should be read back.
 */
package com.renlador.lanhaicamera.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	@Test
	public void settingsPersistUntilReset() {
		Context app = RuntimeEnvironment.getApplication();
		Config config = new Config(app);
		// Before anything is set, quality reads 85, the same value a reset restores.
		assertEquals(85, config.getQuality());
		config.setSound(false);
		config.setQuality(60);
		config.setScreenBright(false);
		config.setFrontMirror(false);
		Config again = new Config(app);
		assertFalse(again.getSound());
		assertEquals(60, again.getQuality());
		assertFalse(again.getScreenBright());
		assertFalse(again.getFrontMirror());
		again.resetConfig();
		// The reset went through again, yet config, which set sound off itself, now reads true, so
		// config's getters do not keep the values that config last set.
		assertTrue(config.getSound());
		assertEquals(85, config.getQuality());
		assertTrue(config.getScreenBright());
		assertTrue(config.getFrontMirror());
	}

	@Test
	public void cameraSettingsAreKeptPerCameraAndFallBackToSupportedValues() {
		Context app = RuntimeEnvironment.getApplication();
		Camera.Parameters params = Camera.open(0).getParameters();
		params.set("iso-values", "100,200,400");
		params.set("whitebalance-values", "auto,daylight");
		params.set("flash-mode-values", "torch,off,red-eye,on");
		Config back = new Config(params, app, true);
		assertEquals("100", back.getISO());
		// The list given is torch,off,red-eye,on but only off and on come back, in that order, so
		// getFlashModes keeps just those two modes.
		assertEquals(Arrays.asList("off", "on"), back.getFlashModes());
		back.setISO("400");
		back.setWhiteBalance("daylight");
		back.setFlashMode("on");
		// Setting null after 400 leaves 400 stored, as the read from a new back Config below
		// shows.
		back.setISO(null);
		Config front = new Config(params, app, false);
		// The front camera reads defaults: the first listed ISO and white balance, and off for
		// flash, even though back stored other values.
		assertEquals("100", front.getISO());
		assertEquals("auto", front.getWhiteBalance());
		assertEquals("off", front.getFlashMode());
		assertEquals("400", new Config(params, app, true).getISO());
		assertEquals("daylight", new Config(params, app, true).getWhiteBalance());
		assertEquals("on", new Config(params, app, true).getFlashMode());
		// A stored value the camera no longer offers gives way to its first value.
		params.set("iso-values", "100,200");
		assertEquals("100", new Config(params, app, true).getISO());
		params.set("iso-values", "100,200,400");
		// Putting 400 back in the list still gives 100, so the fallback above overwrote the stored
		// 400 and did not just hide it.
		assertEquals("100", new Config(params, app, true).getISO());
		params.remove("iso-values");
		// With no iso-values list at all, getISO gives null rather than a default.
		assertNull(new Config(params, app, true).getISO());
	}
}
