// Stand-in for the Paper server API (stubs/).
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class BlockPistonExtendEvent extends Event implements Cancellable {
    private final Block block;
    private final List<Block> blocks;

    public BlockPistonExtendEvent(Block block, List<Block> blocks) { this.block = block; this.blocks = blocks; }

    public Block getBlock() { return block; }
    public List<Block> getBlocks() { return blocks; }
}
