// Stand-in for the Paper server API (stubs/). A plug-in with its data folder, its bundled files and its config.yml, read with the bundled
// one as defaults.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private YamlConfiguration config;
    private boolean enabled;

    /** Host: called once by the server that loads the plug-in. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        logger = Logger.getLogger(description.getName());
        logger.setUseParentHandlers(false);
        ConsoleHandler handler = new ConsoleHandler();
        handler.setFormatter(new Formatter() {
            @Override public String format(LogRecord record) {
                return "[" + record.getLevel() + "] [" + description.getName() + "] " + formatMessage(record) + System.lineSeparator()
                        + (record.getThrown() == null ? "" : record.getThrown() + System.lineSeparator());
            }
        });
        for (var old : logger.getHandlers()) logger.removeHandler(old);
        logger.addHandler(handler);
    }

    public void onEnable() {}
    public void onDisable() {}

    @Override public String getName() { return description.getName(); }
    @Override public boolean isEnabled() { return enabled; }
    public Server getServer() { return server; }
    public PluginDescriptionFile getDescription() { return description; }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }

    /** Only commands named in plugin.yml. */
    public PluginCommand getCommand(String name) {
        // The name is looked up as given, where Paper lower-cases it and also tries the
        // plug-in-prefixed form.
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    public YamlConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (in == null) return;
            YamlConfiguration defaults = new YamlConfiguration();
            defaults.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            config.setDefaults(defaults);
        } catch (IOException ignored) {
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    /** Copies a bundled file into the data folder; an existing file is kept unless replace is set. */
    public void saveResource(String name, boolean replace) {
        File out = new File(dataFolder, name);
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(name)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found");
            if (out.exists() && !replace) return;
            // Only the data folder is created, so a name with subfolders fails and is logged,
            // where Paper creates the subfolders too.
            Files.createDirectories(dataFolder.toPath());
            Files.write(out.toPath(), in.readAllBytes());
        } catch (IOException failure) {
            logger.severe("Could not save " + name + ": " + failure.getMessage());
        }
    }

    /** Host: enabling calls onEnable; disabling cancels the plug-in's tasks, then calls onDisable. */
    public final void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (value) {
            onEnable();
        } else {
            // Tasks are cancelled before onDisable here, so a task scheduled during onDisable is
            // not cancelled; Paper cancels after onDisable.
            server.getScheduler().cancelTasks(this);
            onDisable();
        }
    }
}
