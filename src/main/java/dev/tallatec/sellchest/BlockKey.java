package dev.tallatec.sellchest;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * A block position by world UUID and coordinates, used as the registry's index key.
 */
record BlockKey(UUID worldId, int x, int y, int z) {
    static BlockKey of(Block block) {
        return new BlockKey(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
    }

    int chunkX() { return x >> 4; }
    int chunkZ() { return z >> 4; }

    /**
     * Null while the world is not loaded.
     */
    Block block() {
        World world = Bukkit.getWorld(worldId);
        return world == null ? null : world.getBlockAt(x, y, z);
    }

    @Override
    public String toString() { return worldId + " " + x + "," + y + "," + z; }
}
