/*
 * Runs one enable and disable cycle of the plug-in in a temporary folder and checks its files,
 * command and chest types. Before enabling, prices.yml is written by hand so the test can tell a
 * kept file from a replaced one. After enabling, the console's list output is compared, and one
 * chest is given so that disabling has a chest to write to data.yml.
 */
package dev.tallatec.sellchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnableDisableTest {
    @TempDir File folder;

    @Test
    void enableWritesFilesLoadsTypesAndDisableSavesData() throws Exception {
        PluginHarness harness = new PluginHarness(folder);
        File dataFolder = harness.dataFolder;
        Files.createDirectories(dataFolder.toPath());
        Files.writeString(new File(dataFolder, "prices.yml").toPath(), "prices:\n  STONE: 3\n");
        harness.enable();

        for (String name : List.of("config.yml", "chests.yml", "messages.yml")) assertTrue(new File(dataFolder, name).isFile(), name);
        assertEquals("prices:\n  STONE: 3\n", Files.readString(new File(dataFolder, "prices.yml").toPath()), "an existing file is kept");
        assertNotNull(harness.plugin.getCommand("sellchest"));
        // subList(1, 4) skips the first console line and keeps exactly the three type lines, with
        // vip expected to load disabled.
        assertEquals(List.of("- basic | 45 slots | 1x | 60s ENABLED", "- gold | 180 slots | 1.5x | 30s ENABLED", "- vip | 360 slots | 2x | 15s DISABLED"),
                harness.console("sellchest list").subList(1, 4));

        harness.give("basic");
        harness.disable();
        assertFalse(harness.plugin.isEnabled());
        assertNotNull(YamlConfiguration.loadConfiguration(new File(dataFolder, "data.yml")).get("data-version"));
    }
}
