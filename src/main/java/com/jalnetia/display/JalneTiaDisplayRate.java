/*
 * Lets the game ask for a display refresh rate and check whether battery saver is on.
 * requestRefreshRate posts apply to the UI thread, and apply finds the activity's display.
 * pickMode then picks a mode id among modes with the current resolution, and apply writes it to
 * the window's preferredDisplayModeId. A rate of zero or less writes 0, which clears any preferred
 * mode.
 */
package com.jalnetia.display;

import android.app.Activity;
import android.os.Build;
import android.os.PowerManager;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

public final class JalneTiaDisplayRate extends GodotPlugin {
	// Allowed drift between a display mode's refresh rate and the requested rate.
	private static final float RATE_TOLERANCE_HZ = 0.5f;

	public JalneTiaDisplayRate(Godot godot) {
		super(godot);
	}

	@Override
	public String getPluginName() {
		return "JalneTiaDisplayRate";
	}

	@UsedByGodot
	public void requestRefreshRate(float hz) {
		// Window attributes are changed on the UI thread.
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		// The activity and rate are captured and applied later on the UI thread, so this call
		// returns before the window changes.
		activity.runOnUiThread(() -> apply(activity, hz));
	}

	@UsedByGodot
	public boolean isPowerSaveMode() {
		Activity activity = getActivity();
		if (activity == null) {
			return false;
		}
		PowerManager power = activity.getSystemService(PowerManager.class);
		return power != null && power.isPowerSaveMode();
	}

	private static void apply(Activity activity, float hz) {
		Window window = activity.getWindow();
		if (window == null) {
			return;
		}

		// Activity.getDisplay exists from API 30 (R); older releases use the window manager's
		// default display.
		Display display = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
				? activity.getDisplay()
				: activity.getWindowManager().getDefaultDisplay();
		if (display == null) {
			return;
		}

		// Mode id 0 means no preference, so hz of 0 or less hands the mode choice back to the
		// system.
		int target = hz > 0.0f ? pickMode(display, hz) : 0;
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		// An unchanged id returns early, so the same attributes are not pushed to the window
		// again.
		if (layoutParams.preferredDisplayModeId == target) {
			return;
		}
		layoutParams.preferredDisplayModeId = target;
		window.setAttributes(layoutParams);
	}

	private static int pickMode(Display display, float hz) {
		Display.Mode active = display.getMode();
		Display.Mode bestAtLeast = null;
		Display.Mode bestMatch = null;
		Display.Mode highest = null;

		// Prefer the lowest mode that is a whole multiple of the requested rate, then the lowest
		// mode at or above it, then the fastest mode. Only modes with the current physical
		// resolution are considered.
		for (Display.Mode mode : display.getSupportedModes()) {
			if (mode.getPhysicalWidth() != active.getPhysicalWidth()
					|| mode.getPhysicalHeight() != active.getPhysicalHeight()) {
				continue;
			}
			float modeHz = mode.getRefreshRate();
			if (highest == null || modeHz > highest.getRefreshRate()) {
				highest = mode;
			}
			// Modes slower than the request minus the tolerance are skipped: for 60 Hz, a 59.94 Hz
			// mode is kept (59.94 >= 59.5) and a 50 Hz mode is dropped.
			if (modeHz < hz - RATE_TOLERANCE_HZ) {
				continue;
			}
			if (bestAtLeast == null || modeHz < bestAtLeast.getRefreshRate()) {
				bestAtLeast = mode;
			}
			float ratio = modeHz / hz;
			// The distance from the nearest whole multiple is scaled back to Hz. For 60 Hz, 120
			// gives ratio 2.0 and matches; 90 gives 1.5, or 30 Hz off, and does not; 59.94 is 0.06
			// Hz off and matches.
			if (Math.abs(ratio - Math.round(ratio)) * hz <= RATE_TOLERANCE_HZ) {
				if (bestMatch == null || modeHz < bestMatch.getRefreshRate()) {
					bestMatch = mode;
				}
			}
		}

		// highest is used only when every same-resolution mode is below the request; 0 comes back
		// only if no supported mode shares the active resolution.
		Display.Mode selected = bestMatch != null ? bestMatch : (bestAtLeast != null ? bestAtLeast : highest);
		return selected != null ? selected.getModeId() : 0;
	}
}
