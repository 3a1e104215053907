/*
 * Robolectric tests for the settings screen, each reaching it through MainActivity's settings
 * button after Device.prepare, with a back camera offering three ISO and three white balance
 * values. Clicks on rows and dialog items are checked against both the screen's text and what a
 * fresh Config reads back, so every choice must be stored at once. A Config built from camera
 * parameters and a facing flag reads the choices for that camera.
 */
package com.renlador.lanhaicamera.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renlador.lanhaicamera.Device;
import com.renlador.lanhaicamera.MainActivity;
import com.renlador.lanhaicamera.Path;
import com.renlador.lanhaicamera.R;
import com.renlador.lanhaicamera.ShareData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivtiyTest {
	private Camera.Parameters mParams;

	@Before
	public void setUp() {
		Device.prepare();
		// Kept so tests can change the lists before opening the screen, and can build Config
		// objects for this camera.
		mParams = Camera.open(0).getParameters();
		mParams.set("iso-values", "100,200,400");
		mParams.set("whitebalance-values", "auto,daylight,cloudy");
	}

	/**
	 * Opens the settings as MainActivity's settings button does.
	 */
	private ConfigActivtiy open() {
		MainActivity main = Device.startMain(null).get();
		main.findViewById(R.id.configButton).performClick();
		// The settings screen is built from the intent MainActivity started, as the device would.
		return Robolectric.buildActivity(ConfigActivtiy.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void checkRowsToggleAndPersist() {
		ConfigActivtiy screen = open();
		int[] rows = { R.id.config_SoundLayout, R.id.config_ScreenHeightLayout, R.id.config_FrontMirrorLayout };
		int[] checks = { R.id.config_SoundCheck, R.id.config_ScreenHeightCheck, R.id.config_FrontMirrorCheck };
		for (int i = 0; i < rows.length; i++) {
			// Every option starts checked, and one click on its row, not on the box, turns it off.
			assertTrue(((CheckBox) screen.findViewById(checks[i])).isChecked());
			screen.findViewById(rows[i]).performClick();
			assertFalse(((CheckBox) screen.findViewById(checks[i])).isChecked());
		}
		// A new Config reads from storage, proving the three toggles were saved, not just shown.
		Config stored = new Config(RuntimeEnvironment.getApplication());
		assertFalse(stored.getSound() || stored.getScreenBright() || stored.getFrontMirror());
	}

	@Test
	public void isoAndWhiteBalanceDialogsOfferTheCamerasValuesAndStoreTheChoice() {
		ConfigActivtiy screen = open();
		int[] rows = { R.id.config_ISOLayout, R.id.config_WhiteBalanceLayout };
		int[] texts = { R.id.config_ISOText, R.id.config_WhiteBalanceText };
		String[] chosen = { "400", "cloudy" };
		for (int i = 0; i < rows.length; i++) {
			screen.findViewById(rows[i]).performClick();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			// Three items match the three supported values; the first, 100 or auto, is preselected
			// as the default.
			assertEquals(3, dialog.getListView().getCount());
			assertEquals(0, dialog.getListView().getCheckedItemPosition());
			// Item 2 is 400 for ISO and cloudy for white balance.
			shadowOf(dialog).clickOnItem(2);
			assertEquals(chosen[i], ((TextView) screen.findViewById(texts[i])).getText().toString());
		}
		Config back = new Config(mParams, screen, true);
		assertEquals("400", back.getISO());
		assertEquals("cloudy", back.getWhiteBalance());
		// The front camera's ISO stays 100: choices made here are stored for the back camera only.
		assertEquals("100", new Config(mParams, screen, false).getISO());
	}

	@Test
	public void qualityDialogStoresTheValueAtTheChosenLabel() {
		ConfigActivtiy screen = open();
		screen.findViewById(R.id.config_QualityLayout).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Item 1 is the preselected default quality.
		assertEquals(1, dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(2);
		// Labels and values are parallel arrays: the screen shows the label at the chosen index
		// and stores the value at the same index.
		assertEquals(screen.getResources().getStringArray(R.array.config_QualityKeys)[2],
				((TextView) screen.findViewById(R.id.config_QualityText)).getText().toString());
		assertEquals(screen.getResources().getIntArray(R.array.config_QualityValues)[2],
				new Config(screen).getQuality());
	}

	@Test
	public void isoRowIsDisabledWithoutIsoValues() {
		mParams.remove("iso-values");
		ConfigActivtiy screen = open();
		assertFalse(screen.findViewById(R.id.config_ISOLayout).isEnabled());
		assertTrue(screen.findViewById(R.id.config_WhiteBalanceLayout).isEnabled());
	}

	@Test
	public void resetAfterOkRestoresTheDefaultsOnScreen() {
		ConfigActivtiy screen = open();
		screen.findViewById(R.id.config_SoundLayout).performClick();
		screen.findViewById(R.id.config_ISOLayout).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
		screen.findViewById(R.id.config_WhiteBalanceLayout).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
		// Sound off and non-default ISO and white balance are set first, so the reset has
		// something to undo.
		screen.findViewById(R.id.config_ResetLayout).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idle lets the work posted by the OK button run before the screen is checked.
		Device.idle();
		assertTrue(((CheckBox) screen.findViewById(R.id.config_SoundCheck)).isChecked());
		assertTrue(new Config(screen).getSound());
		assertEquals("100", ((TextView) screen.findViewById(R.id.config_ISOText)).getText().toString());
		assertEquals("auto", ((TextView) screen.findViewById(R.id.config_WhiteBalanceText)).getText().toString());
	}

	@Test
	public void aboutOpensTheAboutAddress() {
		ConfigActivtiy screen = open();
		screen.findViewById(R.id.config_AboutLayout).performClick();
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(screen.getString(R.string.config_AboutUrl)), view.getData());
	}

	@Test
	public void screenClosesWithoutConfig() {
		// With no config entry in ShareData the screen has nothing to edit and finishes at once.
		ShareData.getShareData().setData("config", null);
		assertTrue(Robolectric.buildActivity(ConfigActivtiy.class).setup().get().isFinishing());
	}

	@Test
	public void clearGrallyDeletesOnlyOriginalsWithoutAKeptCopy() throws Exception {
		ConfigActivtiy screen = open();
		// Originals and kept copies share a file name across the two folders; a name found in the
		// complete folder marks its original as kept.
		File kept = new File(Path.getOriginalPictureSavePath(), "Lanhai_1.jpg");
		File unkept = new File(Path.getOriginalPictureSavePath(), "Lanhai_2.jpg");
		kept.createNewFile();
		unkept.createNewFile();
		new File(Path.getCompletePictureSavePath(), "Lanhai_1.jpg").createNewFile();
		// Only Lanhai_2 lacks a copy, so one file can be cleared.
		assertEquals(1, screen.getCanClearGrallyNum());
		screen.clearGrally();
		assertTrue(kept.exists());
		assertFalse(unkept.exists());
		// After clearing, no original without a copy is left.
		assertEquals(0, screen.getCanClearGrallyNum());
	}
}
