// Stand-in for the Paper server API (stubs/): the in-memory server that loads plug-ins, holds the
// worlds and players, dispatches commands and ticks the scheduler. Host-side calls are marked.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File folder;
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<UUID, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();

    /** Host: a server whose plug-ins live in folder/plugins. */
    public Server(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public Player getPlayer(UUID id) { return players.get(id); }
    public List<Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }
    public World getWorld(UUID id) { return worlds.get(id); }
    public Inventory createInventory(InventoryHolder holder, int size, String title) { return new Inventory(holder, size, title); }

    public Player getPlayerExact(String name) {
        for (Player player : players.values()) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = players.get(id);
        if (online != null) return online;
        return new OfflinePlayer() {
            @Override public String getName() { return null; }
            @Override public UUID getUniqueId() { return id; }
        };
    }

    /** Host: adds a world whose chunks are all loaded. */
    public World addWorld(String name) {
        World world = new World(name);
        worlds.put(world.getUID(), world);
        return world;
    }

    /** Host: a player who is online in the given world. */
    public Player addPlayer(String name, World world) {
        Player player = new Player(UUID.nameUUIDFromBytes(("Player:" + name).getBytes(StandardCharsets.UTF_8)), name, new Location(world, 0, 64, 0));
        players.put(player.getUniqueId(), player);
        return player;
    }

    /** Host: loads a plug-in from the plugin.yml on the classpath, without enabling it. */
    public JavaPlugin loadPlugin() throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            yaml.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        ConfigurationSection section = yaml.getConfigurationSection("commands");
        List<String> names = section == null ? List.of() : new ArrayList<>(section.getKeys(false));
        PluginDescriptionFile description = new PluginDescriptionFile(yaml.getString("name"), yaml.getString("version"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(yaml.getString("main")).getDeclaredConstructor().newInstance();
        addPlugin(plugin, description);
        for (String name : names) commands.put(name, new PluginCommand(name, plugin));
        return plugin;
    }

    /** Host: adds a plug-in under the given description, without enabling it. */
    public <T extends JavaPlugin> T addPlugin(T plugin, PluginDescriptionFile description) {
        plugin.init(this, description, new File(new File(folder, "plugins"), description.getName()));
        pluginManager.addPlugin(plugin);
        return plugin;
    }

    public PluginCommand getPluginCommand(String name) { return commands.get(name); }

    /** Host: runs one typed command line, without its slash; false for an unknown command. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split(" +");
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null || !command.getPlugin().isEnabled()) return false;
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Host: the completions for a partly typed line; a trailing space starts a new argument. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) return List.of();
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Host: one server tick. */
    public void tick() { scheduler.tick(); }
}
