// Stand-in for the Paper server API (stubs/): one block of a world. A chest, trapped chest, barrel
// or hopper has its live inventory and its persistent data, both cleared when the type changes.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;
import org.bukkit.persistence.PersistentDataContainer;

public class Block {
    private final World world;
    private final int x, y, z;
    private Material type = Material.AIR;
    private Inventory inventory;
    PersistentDataContainer data = new PersistentDataContainer();

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return type; }
    public Block getRelative(BlockFace face) { return world.getBlockAt(x + face.modX, y + face.modY, z + face.modZ); }

    public void setType(Material type) { setType(type, true); }

    public void setType(Material type, boolean applyPhysics) {
        this.type = type;
        data = new PersistentDataContainer();
        inventory = switch (type) {
            case CHEST, TRAPPED_CHEST, BARREL -> new Inventory((Container) newState(), 27, type.name());
            case HOPPER -> new Inventory((Container) newState(), 5, type.name());
            default -> null;
        };
    }

    /** A new snapshot: Chest for chests, Container for other containers, else a plain state. */
    public BlockState getState() { return newState(); }

    private BlockState newState() {
        return switch (type) {
            case CHEST, TRAPPED_CHEST -> new Chest(this);
            case BARREL, HOPPER -> new Container(this);
            default -> new BlockState(this);
        };
    }

    Inventory inventory() { return inventory; }
}
