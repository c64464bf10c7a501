package dev.tallatec.sellchest;

import java.io.File;
import java.util.List;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The stand-in server with one world, the player Steve, the stand-in Vault economy and the plug-in
 * loaded from plugin.yml, as the start runs them.
 */
class PluginHarness {
    final File folder;
    final Server server;
    final World world;
    final Player player;
    final Economy economy = new Economy();
    final File dataFolder;
    JavaPlugin plugin;

    PluginHarness(File folder) {
        this.folder = folder;
        server = new Server(folder);
        world = server.addWorld("world");
        player = server.addPlayer("Steve", world);
        server.getServicesManager().register(Economy.class, economy);
        dataFolder = new File(folder, "plugins/TALLATECSellChest");
    }

    /** Loads and enables a new instance of the plug-in. */
    PluginHarness enable() throws Exception {
        plugin = server.loadPlugin();
        server.getPluginManager().enablePlugin(plugin);
        return this;
    }

    void disable() { server.getPluginManager().disablePlugin(plugin); }

    void tick(int ticks) { for (int i = 0; i < ticks; i++) server.tick(); }

    /** What the console was sent by one command line, colour codes stripped. */
    List<String> console(String line) {
        int before = server.getConsoleSender().getMessages().size();
        server.dispatchCommand(server.getConsoleSender(), line);
        List<String> sent = server.getConsoleSender().getMessages();
        return sent.subList(before, sent.size()).stream().map(org.bukkit.ChatColor::stripColor).toList();
    }

    /** What the player was sent by one command line. */
    List<String> command(Player sender, String line) {
        int before = sender.getMessages().size();
        server.dispatchCommand(sender, line);
        return sender.getMessages().subList(before, sender.getMessages().size());
    }

    /** A chest item of the type, given by /sellchest give. */
    ItemStack give(String type) {
        console("sellchest give " + player.getName() + " " + type);
        return player.getInventory().getItemInMainHand();
    }

    /** Places the item as the game would: the block takes its type, the event fires, a tick passes. */
    BlockPlaceEvent place(Player placer, ItemStack item, Block block) {
        block.setType(item.getType());
        BlockPlaceEvent event = new BlockPlaceEvent(block, item, placer);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) block.setType(org.bukkit.Material.AIR);
        tick(1);
        return event;
    }
}
