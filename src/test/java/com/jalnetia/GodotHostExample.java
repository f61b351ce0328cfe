/*
 * Runs the three plugins as the engine and a game script would and prints each answer: the command
 * line built from the godot.args property, the renderer status, the display mode chosen for the
 * rate property, and a song pick answered with the pick property's file or with a cancel. The
 * picker must be opened before its request can be answered, and the result arrives on another
 * thread, so the example waits for it before releasing the copy.
 */
package com.jalnetia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import com.jalnetia.display.JalneTiaDisplayRate;
import com.jalnetia.files.JalneTiaSongImport;
import com.jalnetia.renderer.JalneTiaRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the three plugins as the engine and the game's script would, and prints what they return.
 * Not part of the default test run: mvn -q test -Dtest=GodotHostExample [-Dgodot.args="..."]
 * [-Drate=90] [-Dpick=/path/to/song.ogg].
 */
@RunWith(RobolectricTestRunner.class)
public class GodotHostExample {
	@Test
	public void run() throws Exception {
		PluginHost host = new PluginHost();
		String engineArgs = System.getProperty("godot.args", "").trim();
		// Splitting an empty string yields one empty element, so having no arguments is handled on
		// its own; "a  b" splits into [a, b].
		List<String> args = engineArgs.isEmpty() ? List.of() : Arrays.asList(engineArgs.split(" +"));
		System.out.println("command line: " + host.commandLine(args));

		JalneTiaRenderer renderer = host.plugin(JalneTiaRenderer.class);
		System.out.println("getStatus: " + renderer.getStatus());
		System.out.println("getChoice: " + renderer.getChoice());

		JalneTiaDisplayRate display = host.plugin(JalneTiaDisplayRate.class);
		display.requestRefreshRate(Float.parseFloat(System.getProperty("rate", "60")));
		System.out.println("preferred display mode id: "
				+ host.activity.getWindow().getAttributes().preferredDisplayModeId);
		System.out.println("isPowerSaveMode: " + display.isPowerSaveMode());

		JalneTiaSongImport songs = host.plugin(JalneTiaSongImport.class);
		System.out.println("openSong: " + songs.openSong());
		// Takes the picker request that openSong started; its request code goes back unchanged,
		// since the plugin drops a result carrying another code.
		ShadowActivity.IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
		String pick = System.getProperty("pick", "");
		if (pick.isEmpty()) {
			songs.onMainActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
		} else {
			songs.onMainActivityResult(request.requestCode, Activity.RESULT_OK,
					new Intent().setData(Uri.fromFile(new File(pick))));
		}
		// Blocks for up to 10 seconds; element 0 is the copy's path.
		Object[] completed = host.nextCompleted();
		System.out.println("completed: " + Arrays.toString(completed));
		songs.releaseCopy((String) completed[0]);
		System.out.println("releaseCopy: copy still there: " + new File((String) completed[0]).exists());

		renderer.reportFrames(true);
		System.out.println("reportFrames(true): " + renderer.getStatus());
		host.destroy();
	}
}
