/*
 * Picks the renderer at launch, before the engine starts: getCommandLineParams runs decide once
 * per process and adds compatibility-renderer arguments when the policy picks them. decide checks,
 * in order, renderer flags on the command line, the saved user choice, a fallback pinned to this
 * build fingerprint, the count of Vulkan launches that never reported frames, and the GPU and chip
 * names. The result sits in static fields shown by getStatus. The game's reportFrames calls clear
 * or arm a pending flag, so the next launch knows whether the last Vulkan run drew anything. State
 * lives in a private SharedPreferences file, and the GPU name is probed through a throwaway EGL
 * context once per build fingerprint.
 */
package com.jalnetia.renderer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

public final class JalneTiaRenderer extends GodotPlugin {
	/**
	 * Values stored under KEY_CHOICE; auto lets decide's automatic policy run.
	 */
	public static final String CHOICE_AUTO = "auto";
	public static final String CHOICE_VULKAN = "vulkan";
	public static final String CHOICE_COMPATIBILITY = "compatibility";

	private static final String PREFS = "jalnetia_renderer";
	private static final String KEY_CHOICE = "choice";
	/**
	 * Failure count, valid only for the fingerprint in KEY_FAILED_BUILD; a new fingerprint starts
	 * again from 0.
	 */
	private static final String KEY_FAILED = "vulkanFailedLaunches";
	private static final String KEY_FAILED_BUILD = "vulkanFailedBuild";
	/**
	 * Fingerprint pinned to compatibility after repeated failures; cleared only when auto is
	 * chosen again.
	 */
	private static final String KEY_FALLBACK_BUILD = "fallbackBuild";
	private static final String KEY_GPU = "gpu";
	private static final String KEY_GPU_BUILD = "gpuBuild";
	/**
	 * True while a tracked Vulkan launch has not reported rendered frames.
	 */
	private static final String KEY_PENDING = "vulkanLaunchPending";
	private static final String TAG = "JalneTiaRenderer";
	private static final String REASON_DEFAULT = "default";
	private static final String REASON_GPU = "gpu";
	private static final String REASON_SETTING = "setting";
	private static final String REASON_FAILED = "failed";
	private static final String REASON_COMMAND_LINE = "command line";
	// Vulkan launches without reported frames before falling back to the compatibility renderer.
	private static final int FAILED_LAUNCHES_FOR_FALLBACK = 2;
	// Mali-G71, Mali-G72 and Mali-T series GPUs.
	private static final Pattern OLD_MALI = Pattern.compile("mali-(g7[12](?![0-9])|t[0-9])");

	/**
	 * Static, so the decision outlives plugin instances in the process and decide runs only once.
	 */
	private static boolean decided;
	/**
	 * Cleared when the arguments contain "--"; untracked launches neither count failures nor arm
	 * the pending flag.
	 */
	private static boolean tracked = true;
	/**
	 * These defaults stand when decide returns early or throws, and then no arguments are added.
	 */
	private static String decision = CHOICE_VULKAN;
	private static String reason = REASON_DEFAULT;
	private static String gpu = "";

	public JalneTiaRenderer(Godot godot) {
		super(godot);
	}

	@Override
	public String getPluginName() {
		return "JalneTiaRenderer";
	}

	@Override
	public List<String> getCommandLineParams(List<String> args) {
		try {
			decide(args);
		} catch (Throwable error) {
			// Any failure, including one from the EGL probe, leaves the project's own renderer
			// settings in place.
			Log.w(TAG, "Renderer policy failed; leaving the project renderer", error);
			return new ArrayList<>();
		}
		// A renderer given on the command line is left alone; only the plugin's own
		// compatibility choice adds arguments.
		if (!CHOICE_COMPATIBILITY.equals(decision) || REASON_COMMAND_LINE.equals(reason)) {
			return new ArrayList<>();
		}
		List<String> result = new ArrayList<>();
		result.add("--rendering-driver");
		result.add("opengl3");
		result.add("--rendering-method");
		result.add("gl_compatibility");
		return result;
	}

	@UsedByGodot
	public String getStatus() {
		// For example "compatibility;gpu;" followed by the renderer string the GPU probe returned.
		return decision + ";" + reason + ";" + gpu;
	}

	@UsedByGodot
	public String getChoice() {
		SharedPreferences preferences = prefs();
		return preferences != null ? preferences.getString(KEY_CHOICE, CHOICE_AUTO) : CHOICE_AUTO;
	}

	@UsedByGodot
	public void setChoice(String choice) {
		SharedPreferences preferences = prefs();
		if (preferences == null) {
			return;
		}
		// Unknown or null values are stored as auto.
		if (!CHOICE_VULKAN.equals(choice) && !CHOICE_COMPATIBILITY.equals(choice)) {
			choice = CHOICE_AUTO;
		}
		SharedPreferences.Editor editor = preferences.edit().putString(KEY_CHOICE, choice);
		if (CHOICE_AUTO.equals(choice)) {
			// Re-enable the automatic policy and clear the recorded fallback state.
			editor.remove(KEY_FALLBACK_BUILD)
					.putInt(KEY_FAILED, 0)
					.putBoolean(KEY_PENDING, false);
		}
		// Written synchronously so the choice is on disk before the next launch reads it.
		editor.commit();
	}

	@UsedByGodot
	public void reportFrames(boolean rendered) {
		// Frames are tracked only for Vulkan launches the plugin chose itself on a tracked launch.
		if (!tracked || !CHOICE_VULKAN.equals(decision) || REASON_COMMAND_LINE.equals(reason)) {
			return;
		}
		SharedPreferences preferences = prefs();
		if (preferences == null) {
			return;
		}
		if (rendered) {
			// A launch that drew frames clears the pending flag and resets the failure count.
			preferences.edit().putBoolean(KEY_PENDING, false).putInt(KEY_FAILED, 0).apply();
		} else {
			// Keep the failure count armed if the process is killed before another report.
			preferences.edit().putBoolean(KEY_PENDING, true).commit();
		}
	}

	private void decide(List<String> args) {
		if (decided) {
			return;
		}
		decided = true;

		// A renderer flag on the command line wins over every saved setting; opengl3 or
		// gl_compatibility anywhere in the list means compatibility.
		if (mentionsRenderer(args)) {
			use(args.contains("opengl3") || args.contains("gl_compatibility")
					? CHOICE_COMPATIBILITY
					: CHOICE_VULKAN, REASON_COMMAND_LINE);
			return;
		}

		SharedPreferences preferences = prefs();
		if (preferences == null) {
			// Without preferences the default Vulkan decision stays and nothing is recorded.
			return;
		}
		tracked = !args.contains("--");
		String build = Build.FINGERPRINT != null ? Build.FINGERPRINT : "";
		String choice = preferences.getString(KEY_CHOICE, CHOICE_AUTO);
		gpu = gpuName(preferences, build);
		// Example: the last launch chose Vulkan, armed pending and never reported frames, and the
		// stored count for this fingerprint is 1. It becomes 2 here, which reaches the threshold
		// and pins the fallback.
		int launches = build.equals(preferences.getString(KEY_FAILED_BUILD, ""))
				? preferences.getInt(KEY_FAILED, 0) : 0;
		if (tracked && preferences.getBoolean(KEY_PENDING, false)) {
			launches++;
		}
		SharedPreferences.Editor editor = preferences.edit()
				.putInt(KEY_FAILED, launches)
				.putString(KEY_FAILED_BUILD, build);

		if (CHOICE_COMPATIBILITY.equals(choice)) {
			use(CHOICE_COMPATIBILITY, REASON_SETTING);
		} else if (CHOICE_VULKAN.equals(choice)) {
			use(CHOICE_VULKAN, REASON_SETTING);
		} else if (build.equals(preferences.getString(KEY_FALLBACK_BUILD, ""))) {
			use(CHOICE_COMPATIBILITY, REASON_FAILED);
		} else if (launches >= FAILED_LAUNCHES_FOR_FALLBACK) {
			use(CHOICE_COMPATIBILITY, REASON_FAILED);
			editor.putString(KEY_FALLBACK_BUILD, build);
		} else if (needsCompatibility(gpu) || (gpu.isEmpty() && compatibilityChip())) {
			use(CHOICE_COMPATIBILITY, REASON_GPU);
		} else {
			use(CHOICE_VULKAN, REASON_DEFAULT);
		}
		if (tracked) {
			// A Vulkan launch stays pending until frames are reported.
			editor.putBoolean(KEY_PENDING, CHOICE_VULKAN.equals(decision));
		}
		// commit writes synchronously, so the armed pending flag is on disk before the engine
		// tries to start Vulkan.
		editor.commit();

		Log.i(TAG, "Renderer " + decision + " (" + reason + "), GPU " + gpu);
	}

	private static void use(String renderer, String decisionReason) {
		decision = renderer;
		reason = decisionReason;
	}

	/**
	 * Example: a name containing "mali-g52" gives true on Android 10 or older and false on later
	 * releases, since only the pattern and vendor checks apply there.
	 */
	static boolean needsCompatibility(String renderer) {
		String name = renderer.toLowerCase(Locale.ROOT);
		for (String family : new String[] {"powervr", "imagination"}) {
			if (name.contains(family)) {
				return true;
			}
		}
		if (OLD_MALI.matcher(name).find()) {
			return true;
		}
		// Any Mali GPU on Android 10 or older.
		return name.contains("mali") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q;
	}

	private static boolean compatibilityChip() {
		// Matches the SoC model, hardware and board names against chips that use the
		// compatibility renderer.
		String soc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MODEL : "";
		String chip = (soc != null ? soc : "")
				+ " " + Build.HARDWARE + " " + Build.BOARD;
		chip = chip.toLowerCase(Locale.ROOT);
		// Any listed token anywhere in the combined lowercase string selects the compatibility
		// renderer.
		for (String token : new String[] {"mt6765", "mt6762", "mt8768", "mt6779", "mt6855",
				"sc9863a", "t603"}) {
			if (chip.contains(token)) {
				return true;
			}
		}
		return false;
	}

	private static boolean mentionsRenderer(List<String> args) {
		for (String argument : args) {
			// Arguments after "--" are not read as renderer flags.
			if ("--".equals(argument)) {
				return false;
			}
			if ("--rendering-driver".equals(argument) || "--rendering-method".equals(argument)) {
				return true;
			}
		}
		return false;
	}

	private static String gpuName(SharedPreferences preferences, String build) {
		// The cached name, even an empty one, is reused until the fingerprint changes, so a failed
		// probe is not retried on each launch.
		if (build.equals(preferences.getString(KEY_GPU_BUILD, ""))) {
			return preferences.getString(KEY_GPU, "");
		}

		long started = System.nanoTime();
		String value = probeGlRenderer();
		Log.i(TAG, "GPU probe took " + (System.nanoTime() - started) / 1_000_000L + " ms: " + value);
		preferences.edit()
				.putString(KEY_GPU, value)
				.putString(KEY_GPU_BUILD, build)
				.apply();
		return value;
	}

	private static String probeGlRenderer() {
		// Probes with a 1x1 offscreen pbuffer and an OpenGL ES 2 context so that GL_RENDERER can
		// be read before the engine creates its own.
		EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		if (display == EGL14.EGL_NO_DISPLAY) {
			return "";
		}
		int[] version = new int[2];
		// The major and minor version are written into slots 0 and 1 of the same array.
		if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
			return "";
		}

		EGLContext context = EGL14.EGL_NO_CONTEXT;
		EGLSurface surface = EGL14.EGL_NO_SURFACE;
		try {
			int[] configAttributes = {
					EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
					EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
					EGL14.EGL_NONE
			};
			EGLConfig[] configs = new EGLConfig[1];
			int[] configCount = new int[1];
			if (!EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, configCount, 0)
					|| configCount[0] == 0) {
				return "";
			}

			int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
			context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
					contextAttributes, 0);
			int[] surfaceAttributes = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
			surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttributes, 0);
			// Any failed creation step returns an empty name, and the finally block still releases
			// whatever was created.
			if (context == EGL14.EGL_NO_CONTEXT || surface == EGL14.EGL_NO_SURFACE
					|| !EGL14.eglMakeCurrent(display, surface, surface, context)) {
				return "";
			}

			String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
			return renderer != null ? renderer : "";
		} finally {
			// Unbinds before destroying, so the surface and context are not left current on this
			// thread.
			EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
					EGL14.EGL_NO_CONTEXT);
			if (surface != EGL14.EGL_NO_SURFACE) {
				EGL14.eglDestroySurface(display, surface);
			}
			if (context != EGL14.EGL_NO_CONTEXT) {
				EGL14.eglDestroyContext(display, context);
			}
		}
	}

	/**
	 * Uses the application context and returns null when no activity is attached yet.
	 */
	private SharedPreferences prefs() {
		Activity activity = getActivity();
		Context application = activity != null ? activity.getApplicationContext() : null;
		return application != null ? application.getSharedPreferences(PREFS, Context.MODE_PRIVATE) : null;
	}
}
