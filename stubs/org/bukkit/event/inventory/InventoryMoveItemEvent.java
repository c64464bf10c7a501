// Stand-in for the Paper server API (stubs/).
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryMoveItemEvent extends Event implements Cancellable {
    private final Inventory source;
    private final ItemStack item;
    private final Inventory destination;

    public InventoryMoveItemEvent(Inventory source, ItemStack item, Inventory destination) {
        this.source = source; this.item = item; this.destination = destination;
    }

    public Inventory getSource() { return source; }
    /**
     * Gives the stored stack itself, where Paper gives a copy.
     */
    public ItemStack getItem() { return item; }
    public Inventory getDestination() { return destination; }
}
