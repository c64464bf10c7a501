// Stand-in for the Paper server API (stubs/): a snapshot of a block's persistent data, written
// back to the block by update().
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataContainer;

public class TileState extends BlockState {
    private final PersistentDataContainer data;

    TileState(Block block) {
        super(block);
        data = block.data.copy();
    }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public boolean update(boolean force, boolean applyPhysics) {
        block.data = data.copy();
        return true;
    }
}
