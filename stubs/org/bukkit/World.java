// Stand-in for the Paper server API (stubs/): a world of blocks kept by position, AIR until set,
// with chunks the host unloads and loads again, text displays and dropped items.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Display;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;

public class World {
    private final UUID id = UUID.randomUUID();
    private final String name;
    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    private final Set<List<Integer>> unloadedChunks = new HashSet<>();
    private final List<Display> entities = new ArrayList<>();
    private final List<ItemStack> droppedItems = new ArrayList<>();

    public World(String name) { this.name = name; }

    public UUID getUID() { return id; }
    public String getName() { return name; }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), key -> new Block(this, x, y, z));
    }

    public boolean isChunkLoaded(int x, int z) { return !unloadedChunks.contains(List.of(x, z)); }

    public <T> T spawn(Location location, Class<T> type) {
        TextDisplay display = new TextDisplay(location);
        entities.add(display);
        return type.cast(display);
    }

    public void dropItemNaturally(Location location, ItemStack item) { droppedItems.add(item.clone()); }
    public void dropItem(Location location, ItemStack item) { droppedItems.add(item.clone()); }

    /** Host: the entities still in the world. */
    public List<Display> getEntities() {
        entities.removeIf(entity -> !entity.isValid());
        return new ArrayList<>(entities);
    }

    /** Host: every item dropped into the world. */
    public List<ItemStack> getDroppedItems() { return droppedItems; }

    /** Host: unloads a chunk, firing ChunkUnloadEvent first. */
    public void unloadChunk(int x, int z) {
        Bukkit.getPluginManager().callEvent(new ChunkUnloadEvent(new Chunk(this, x, z)));
        unloadedChunks.add(List.of(x, z));
    }

    /** Host: loads a chunk again, firing ChunkLoadEvent. */
    public void loadChunk(int x, int z) {
        unloadedChunks.remove(List.of(x, z));
        Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(new Chunk(this, x, z)));
    }
}
