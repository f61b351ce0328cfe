/*
 * Checks how JalneTiaRenderer chooses between Vulkan and compatibility at start. launch imitates a
 * fresh process by resetting the plugin's static decision fields through reflection, keeps the
 * saved preferences, and returns only the arguments that the plugins add. The cases cover the
 * saved choice, a renderer given on the command line, a fallback after launches without frames
 * that is tied to the build fingerprint, and the GPU and chip rules.
 */
package com.jalnetia.renderer;

import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.jalnetia.PluginHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JalneTiaRendererTest {
	private static final List<String> COMPATIBILITY_ARGS =
			List.of("--rendering-driver", "opengl3", "--rendering-method", "gl_compatibility");

	private PluginHost host;
	private JalneTiaRenderer renderer;

	@Before
	public void setUp() throws Exception {
		host = new PluginHost();
		renderer = host.plugin(JalneTiaRenderer.class);
	}

	/** A new process: the decision statics start over, the saved preferences stay. */
	private List<String> launch(String... engineArgs) {
		// These field names must match the plugin's statics, or ReflectionHelpers fails.
		ReflectionHelpers.setStaticField(JalneTiaRenderer.class, "decided", false);
		ReflectionHelpers.setStaticField(JalneTiaRenderer.class, "tracked", true);
		ReflectionHelpers.setStaticField(JalneTiaRenderer.class, "decision", JalneTiaRenderer.CHOICE_VULKAN);
		ReflectionHelpers.setStaticField(JalneTiaRenderer.class, "reason", "default");
		ReflectionHelpers.setStaticField(JalneTiaRenderer.class, "gpu", "");
		List<String> args = Arrays.asList(engineArgs);
		List<String> added = new ArrayList<>(host.commandLine(args));
		// commandLine returns the engine arguments first, so dropping that many leaves only what
		// the plugins added.
		added.subList(0, args.size()).clear();
		return added;
	}

	@Test
	public void defaultIsVulkanWithNoArguments() {
		assertEquals(List.of(), launch());
		assertEquals("vulkan;default;", renderer.getStatus());
	}

	@Test
	public void savedChoiceIsReadBackAndCompatibilityAddsItsArguments() {
		assertEquals("auto", renderer.getChoice());
		renderer.setChoice("compatibility");
		assertEquals("compatibility", renderer.getChoice());
		assertEquals(COMPATIBILITY_ARGS, launch());
		assertEquals("compatibility;setting;", renderer.getStatus());
		renderer.setChoice("metal");
		// An unknown choice reads back as auto.
		assertEquals("auto", renderer.getChoice());
	}

	@Test
	public void rendererOnTheCommandLineWinsAndAddsNothing() {
		renderer.setChoice("compatibility");
		// A rendering option already given is kept, so compatibility comes from the command line
		// and nothing is appended.
		assertEquals(List.of(), launch("--rendering-method", "gl_compatibility"));
		assertEquals("compatibility;command line;", renderer.getStatus());
	}

	@Test
	public void argumentsAfterDoubleDashAreNoOptionsAndNotTracked() {
		// After --, the same words are not options, and reportFrames(false) then counts no missed
		// launch, so three rounds still leave Vulkan.
		for (int i = 0; i < 3; i++) {
			assertEquals(List.of(), launch("--", "--rendering-driver", "opengl3"));
			renderer.reportFrames(false);
		}
		assertEquals("vulkan;default;", renderer.getStatus());
	}

	@Test
	public void twoLaunchesWithoutFramesFallBackForThatBuildUntilAuto() {
		launch();
		launch();
		// Two launches without reportFrames(true) make the third one fall back.
		assertEquals(COMPATIBILITY_ARGS, launch());
		assertEquals("compatibility;failed;", renderer.getStatus());
		String build = Build.FINGERPRINT;
		// Under another fingerprint the fallback does not apply; the original fingerprint finds it
		// again until auto is chosen.
		ShadowBuild.setFingerprint(build + "-update");
		launch();
		assertEquals("vulkan;default;", renderer.getStatus());
		ShadowBuild.setFingerprint(build);
		launch();
		assertEquals("compatibility;failed;", renderer.getStatus());
		renderer.setChoice("auto");
		launch();
		assertEquals("vulkan;default;", renderer.getStatus());
	}

	@Test
	public void reportFramesClearsOrArmsTheCount() {
		launch();
		// After a clear, two more launches still give Vulkan.
		renderer.reportFrames(true);
		launch();
		launch();
		assertEquals("vulkan;default;", renderer.getStatus());
		renderer.reportFrames(true);
		// A clear followed by false makes two launches enough to fall back.
		renderer.reportFrames(false);
		launch();
		launch();
		assertEquals("compatibility;failed;", renderer.getStatus());
	}

	@Test
	public void gpusAndChipsThatNeedCompatibility() {
		assertTrue(JalneTiaRenderer.needsCompatibility("PowerVR Rogue GE8320"));
		assertTrue(JalneTiaRenderer.needsCompatibility("Mali-G72"));
		assertFalse(JalneTiaRenderer.needsCompatibility("Mali-G710"));
		// Robolectric's GL probe finds no GPU, so the chip decides.
		ShadowBuild.setHardware("mt6765");
		assertEquals(COMPATIBILITY_ARGS, launch());
		assertEquals("compatibility;gpu;", renderer.getStatus());
	}
}
