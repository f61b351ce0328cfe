// Stand-in for the Godot engine's plugin API, which is not rebuilt here: only what the plugins use.
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.godotengine.godot.Godot;

/**
 * Base of every plugin. The engine creates it with itself, asks it for command-line arguments
 * before starting, and hands it the activity's results and destroy.
 */
public abstract class GodotPlugin {
	private final Godot godot;

	public GodotPlugin(Godot godot) {
		this.godot = godot;
	}

	protected Activity getActivity() {
		return godot.getActivity();
	}

	protected Context getContext() {
		return godot.getActivity();
	}

	public abstract String getPluginName();

	public Set<SignalInfo> getPluginSignals() {
		return Collections.emptySet();
	}

	/** Extra arguments the engine appends to its command line; args are the engine's own. */
	public List<String> getCommandLineParams(List<String> args) {
		return Collections.emptyList();
	}

	public void onMainActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onMainDestroy() {
	}

	/** Emits a declared signal; like the engine, refuses one undeclared or with other arguments. */
	protected void emitSignal(String signalName, Object... args) {
		for (SignalInfo signal : getPluginSignals()) {
			if (!signal.getName().equals(signalName)) {
				continue;
			}
			Class<?>[] types = signal.getParamTypes();
			if (types.length != args.length) {
				throw new IllegalArgumentException("Signal " + signalName + " takes " + types.length + " arguments");
			}
			for (int i = 0; i < types.length; i++) {
				// A null argument passes here; Godot's own check rejects it, and Godot logs such
				// errors, throwing only in debug builds.
				if (args[i] != null && !types[i].isInstance(args[i])) {
					throw new IllegalArgumentException("Signal " + signalName + " argument " + i + " is not " + types[i].getName());
				}
			}
			godot.deliver(getPluginName(), signalName, args);
			return;
		}
		throw new IllegalArgumentException("Signal " + signalName + " is not registered by " + getPluginName());
	}
}
