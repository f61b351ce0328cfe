/*
 * Checks which display mode JalneTiaDisplayRate picks for a requested rate, by reading the
 * window's preferred mode id, and that isPowerSaveMode follows the power manager.
 */
package com.jalnetia.display;

import android.os.PowerManager;

import com.jalnetia.PluginHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Modes: 1 = 60 Hz, 2 = 90 Hz, 3 = 120 Hz at 1080x2400, 4 = 50 Hz at 720x1600. */
@RunWith(RobolectricTestRunner.class)
public class JalneTiaDisplayRateTest {
	private PluginHost host;
	private JalneTiaDisplayRate display;

	@Before
	public void setUp() throws Exception {
		host = new PluginHost();
		display = host.plugin(JalneTiaDisplayRate.class);
	}

	private int modeFor(float hz) {
		display.requestRefreshRate(hz);
		return host.activity.getWindow().getAttributes().preferredDisplayModeId;
	}

	@Test
	public void requestRefreshRateSetsTheMatchingMode() {
		assertEquals(2, modeFor(90));
	}

	@Test
	public void wholeMultipleWinsOverTheLowestRateAtOrAbove() {
		// For 24 Hz, 120 is five times 24, so mode 3 wins over 60, the lowest rate above it.
		assertEquals(1, modeFor(30));
		assertEquals(3, modeFor(24));
	}

	/**
	 * No 1080x2400 rate is a whole multiple of 50, so the lowest rate above it, 60, is chosen.
	 */
	@Test
	public void lowestAtOrAboveWhenNoMultipleFitsAndNeverAnotherResolution() {
		// Mode 4 is an exact match for 50 Hz but has another resolution.
		assertEquals(1, modeFor(50));
	}

	@Test
	public void fastestWhenNoneReaches() {
		assertEquals(3, modeFor(144));
	}

	@Test
	public void zeroClearsThePreference() {
		modeFor(90);
		// Zero asks for no preference, which the window records as mode id 0.
		assertEquals(0, modeFor(0));
	}

	@Test
	public void isPowerSaveModeFollowsBatterySaver() {
		assertFalse(display.isPowerSaveMode());
		// The shadow PowerManager sets the battery saver state that isPowerSaveMode is expected to
		// report.
		shadowOf(host.activity.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
		assertTrue(display.isPowerSaveMode());
	}
}
