// Stand-in for the Paper server API (stubs/).
package org.bukkit.block;

public class BlockState {
    final Block block;

    BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }
}
