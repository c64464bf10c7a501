// Stand-in for the Paper server API (stubs/). A piston and the blocks it moves.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public abstract class BlockPistonEvent extends Event implements Cancellable {
    private final Block block;
    private final List<Block> blocks;

    protected BlockPistonEvent(Block block, List<Block> blocks) { this.block = block; this.blocks = blocks; }

    public Block getBlock() { return block; }
    public List<Block> getBlocks() { return blocks; }
}
