/*
 * Checks that the manifest registers each plugin, in the given order, under the name that the
 * plugin reports from getPluginName.
 */
package com.jalnetia;

import java.util.List;
import java.util.Map;

import org.godotengine.godot.plugin.GodotPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PluginRegistrationTest {
	@Test
	public void manifestRegistersEachPluginUnderTheNameItReports() throws Exception {
		Map<String, GodotPlugin> plugins = new PluginHost().plugins;
		// Order is compared too, because PluginHost keeps manifest order.
		assertEquals(List.of("JalneTiaDisplayRate", "JalneTiaSongImport", "JalneTiaRenderer"),
				List.copyOf(plugins.keySet()));
		plugins.forEach((name, plugin) -> assertEquals(name, plugin.getPluginName()));
	}
}
