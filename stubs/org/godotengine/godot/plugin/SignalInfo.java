// Stand-in for the Godot engine's plugin API, which is not rebuilt here.
package org.godotengine.godot.plugin;

/**
 * A signal a plugin declares: its name and the types of its parameters.
 */
public final class SignalInfo {
	private final String name;
	private final Class<?>[] paramTypes;

	/**
	 * An empty name is accepted here; Godot's SignalInfo throws IllegalArgumentException for it.
	 */
	public SignalInfo(String signalName, Class<?>... signalParamTypes) {
		name = signalName;
		paramTypes = signalParamTypes;
	}

	public String getName() {
		return name;
	}

	public Class<?>[] getParamTypes() {
		return paramTypes;
	}
}
