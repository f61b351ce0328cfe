/*
 * Builds a Robolectric activity on a display with fixed modes, creates every plugin that
 * src/main/AndroidManifest.xml lists, all sharing one Godot, and queues each completed signal from
 * the song import. Callers then fetch plugins by class, gather the command line, wait on the queue
 * and end with destroy.
 */
package com.jalnetia;

import android.app.Activity;
import android.view.Display;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.xml.parsers.DocumentBuilderFactory;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDisplayManager;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Plays the engine's part under Robolectric, for the example and the tests: the game's activity on
 * a 1080x2400 display, the Godot stand-in on it, and each plugin that the app manifest registers.
 */
public final class PluginHost {
	/**
	 * Meta-data names that start with this register a plugin; the rest of the name becomes its
	 * key.
	 */
	private static final String PLUGIN_PREFIX = "org.godotengine.plugin.v2.";
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	public final Activity activity;
	/** Keyed by the name the manifest registers each plugin under, in manifest order. */
	public final Map<String, GodotPlugin> plugins = new LinkedHashMap<>();
	/** Each emission of JalneTiaSongImport's "completed" signal. */
	public final BlockingQueue<Object[]> completed = new LinkedBlockingQueue<>();

	public PluginHost() throws Exception {
		// 1080x2400 with 60, 90 and 120 Hz, and one 50 Hz mode of another size that must never win.
		ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w360dp-h800dp-xxhdpi");
		ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
				new Display.Mode(1, 1080, 2400, 60f), new Display.Mode(2, 1080, 2400, 90f),
				new Display.Mode(3, 1080, 2400, 120f), new Display.Mode(4, 720, 1600, 50f));
		// setup() runs create, start and resume, so the activity is resumed before any plugin is
		// made.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Godot godot = new Godot(activity);
		// Robolectric does not load the app manifest, so the registrations are read from it here.
		NodeList entries = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
				.parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("meta-data");
		// The manifest path is relative, so the tests must run from the project root; a failing
		// parse throws out of the constructor.
		for (int i = 0; i < entries.getLength(); i++) {
			Element entry = (Element) entries.item(i);
			String name = entry.getAttributeNS(ANDROID_NS, "name");
			if (name.startsWith(PLUGIN_PREFIX)) {
				// For org.godotengine.plugin.v2.JalneTiaRenderer the key is JalneTiaRenderer; the
				// value must name a GodotPlugin class with a public constructor taking Godot, or
				// the reflective call throws.
				plugins.put(name.substring(PLUGIN_PREFIX.length()), (GodotPlugin) Class
						.forName(entry.getAttributeNS(ANDROID_NS, "value"))
						.getConstructor(Godot.class).newInstance(godot));
			}
		}
		// Connected only after the plugins exist; a completed emitted before this would reach no
		// handler.
		godot.connect("JalneTiaSongImport", "completed", completed::add);
	}

	/**
	 * Returns the first plugin in manifest order that is an instance of type, and throws
	 * IllegalStateException if there is none.
	 */
	public <T extends GodotPlugin> T plugin(Class<T> type) {
		for (GodotPlugin plugin : plugins.values()) {
			if (type.isInstance(plugin)) {
				return type.cast(plugin);
			}
		}
		throw new IllegalStateException(type.getName() + " is not registered");
	}

	/** The engine's start: every plugin is asked with the engine's arguments; its answer is appended. */
	public List<String> commandLine(List<String> args) {
		// Each plugin sees only the engine's arguments, not what earlier plugins added; the
		// caller's list is copied, never changed.
		List<String> line = new ArrayList<>(args);
		for (GodotPlugin plugin : plugins.values()) {
			line.addAll(plugin.getCommandLineParams(args));
		}
		return line;
	}

	/** The next "completed" emission; the copy runs on the plugin's own thread. */
	public Object[] nextCompleted() throws InterruptedException {
		Object[] values = completed.poll(10, TimeUnit.SECONDS);
		if (values == null) {
			throw new AssertionError("no completed signal");
		}
		return values;
	}

	public void destroy() {
		for (GodotPlugin plugin : plugins.values()) {
			plugin.onMainDestroy();
		}
	}
}
