// Stand-in for the Paper server API (stubs/): getInventory is the block's live inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Container extends TileState implements InventoryHolder {
    Container(Block block) { super(block); }

    @Override
    public Inventory getInventory() { return block.inventory(); }
}
