/*
 * Tests ConfigurationLoader against the mail server from ServerRule, with server configurations
 * and a local settings.json as its two sources. Each case runs the loader through the arbiter and
 * waits for the holder. The cases cover both sources present, an unreachable server, and a missing
 * or broken settings file.
 */
package ru.pelraro.config;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.Arrays;

import mailserver.ConfigRoutes;
import ru.pelraro.ServerRule;
import ru.pelraro.arbiter.ArbiterProvider;
import ru.pelraro.config.dto.ConfigurationType;
import ru.pelraro.util.FileProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationLoaderTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Starts the loader with the beta list and the default name, then waits up to ten seconds and
     * runs what it posted to the main thread.
     */
    private ConfigHolder load() throws Exception {
        return (ConfigHolder) ServerRule.await(new ConfigurationLoader(context, Arrays.asList("beta"), "default")
                .execute(ArbiterProvider.getArbiter(context)));
    }

    private void writeSettings(String text) throws Exception {
        // Writes the file the loader reads as local settings, replacing any earlier contents.
        try (FileOutputStream out = new FileOutputStream(FileProvider.from(context).getFilePath("settings.json"))) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void loadsTheServerConfigurationsAndTheLocalSettings() throws Exception {
        ConfigRoutes.setConfiguration(rule.server, "omicron",
                new JSONObject("{\"clicker\": {\"enabled\": true, \"url_pattern\": \"https://.*\"}}"));
        ConfigRoutes.setConfiguration(rule.server, "rb", new JSONObject("{\"banners\": 3}"));
        writeSettings("{\"clicker\": {\"enabled\": false}, \"theme\": \"dark\"}");

        ConfigHolder holder = load();

        assertEquals(3, holder.get(ConfigurationType.RB).getJson().getInt("banners"));
        assertEquals("dark", holder.get(ConfigurationType.SETTINGS).getJson().getString("theme"));
        // The local file sets clicker enabled to false, yet the flags come out enabled with the
        // omicron URL pattern, so the server block wins for these fields.
        Configuration.ConfigFlags clicker = new Configuration(holder).getClickerFlags();
        assertTrue(clicker.isEnabled());
        assertEquals("https://.*", clicker.getUrlPattern());
    }

    @Test
    public void withTheServerUnreachableOnlyTheLocalSettingsAreLoaded() throws Exception {
        // Binding port 0 gets a free port, which is closed again at once, so a connection to it
        // should be refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("server_url", "http://127.0.0.1:" + closedPort + "/").commit();
        writeSettings("{\"clicker\": {\"enabled\": true}}");

        ConfigHolder holder = load();

        // With the server unreachable both server entries are null, yet the clicker flag is still
        // read from the local file.
        assertNull(holder.get(ConfigurationType.OMICRON));
        assertNull(holder.get(ConfigurationType.RB));
        assertTrue(new Configuration(holder).getClickerFlags().isEnabled());
    }

    @Test
    public void aMissingOrUnreadableSettingsFileGivesNoSettingsEntry() throws Exception {
        // No settings file has been written in this test, while the server entries still load.
        ConfigHolder holder = load();
        assertNotNull(holder.get(ConfigurationType.OMICRON));
        assertNotNull(holder.get(ConfigurationType.RB));
        assertNull(holder.get(ConfigurationType.SETTINGS));

        // Truncated JSON is treated like a missing file.
        writeSettings("{\"clicker\": ");
        assertNull(load().get(ConfigurationType.SETTINGS));
    }
}
