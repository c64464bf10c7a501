// Stand-in for the Paper server API (stubs/): an online player with permissions (op, or nodes the
// host grants), the messages received, sneaking, the block looked at and the open inventory.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class Player implements HumanEntity, OfflinePlayer, CommandSender {
    private final UUID id;
    private final String name;
    private final Location location;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Set<String> permissions = new HashSet<>();
    private final List<String> messages = new ArrayList<>();
    private boolean op;
    private boolean sneaking;
    private Block target;
    private InventoryView openView;

    public Player(UUID id, String name, Location location) {
        this.id = id;
        this.name = name;
        this.location = location;
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public void sendMessage(String message) { messages.add(message); }
    @Override public boolean hasPermission(String node) { return op || permissions.contains(node); }
    public boolean isOnline() { return Bukkit.getPlayer(id) == this; }
    public boolean isSneaking() { return sneaking; }
    public Location getLocation() { return location; }
    public World getWorld() { return location.getWorld(); }
    public PlayerInventory getInventory() { return inventory; }
    public Block getTargetBlockExact(int maxDistance) { return target; }

    /** The open view; with nothing open, an empty crafting view. */
    public InventoryView getOpenInventory() {
        return openView != null ? openView : new InventoryView(this, new Inventory(null, 5, "Crafting"));
    }

    /** Closes the view it replaces first, as the game does. */
    public InventoryView openInventory(Inventory inventory) {
        if (openView != null) closeInventory();
        openView = new InventoryView(this, inventory);
        return openView;
    }

    public void closeInventory() {
        if (openView == null) return;
        InventoryView closing = openView;
        openView = null;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(closing));
    }

    /** Host: sets op. */
    public void setOp(boolean value) { op = value; }
    /** Host: grants a permission node. */
    public void grant(String node) { permissions.add(node); }
    /** Host: sets sneaking. */
    public void setSneaking(boolean value) { sneaking = value; }
    /** Host: the block the player looks at, or null. */
    public void setTargetBlock(Block block) { target = block; }
    /** Host: every message received, colour codes stripped. */
    public List<String> getMessages() {
        List<String> plain = new ArrayList<>();
        for (String message : messages) plain.add(ChatColor.stripColor(message));
        return plain;
    }
}
