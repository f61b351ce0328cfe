// Stand-in for the Godot engine, which is not rebuilt here: it holds only what the plugins use.
package org.godotengine.godot;

import android.app.Activity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The engine, running in one Activity. It hands each signal a plugin emits to every handler the
 * game connected to that plugin's signal.
 */
public class Godot {
	private final Activity activity;
	// Keyed by "plugin.signal"; plugins emit from any thread.
	private final Map<String, List<Consumer<Object[]>>> connections = new ConcurrentHashMap<>();

	public Godot(Activity activity) {
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}

	/** What the game's script does with plugin.connect(signal, callable). */
	public void connect(String pluginName, String signalName, Consumer<Object[]> handler) {
		connections.computeIfAbsent(pluginName + "." + signalName, key -> new CopyOnWriteArrayList<>())
				.add(handler);
	}

	public void deliver(String pluginName, String signalName, Object[] args) {
		// Handlers run at once on the emitting thread here, while Godot runs a plugin's signal on
		// its render thread.
		for (Consumer<Object[]> handler : connections.getOrDefault(pluginName + "." + signalName, List.of())) {
			handler.accept(args);
		}
	}
}
