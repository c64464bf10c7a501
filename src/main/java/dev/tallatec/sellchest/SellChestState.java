/*
 * Holds one chest's persistent fields and its contents as a list of slots, where null means empty.
 * Indices are absolute across all menu pages. get tolerates out-of-range indices, and set grows
 * the list and stores a clone of the stack.
 */
package dev.tallatec.sellchest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

final class SellChestState {
    final UUID serial;
    final String typeId;
    UUID owner;
    BlockKey location;
    long nextSaleAt;
    long totalSold;
    double totalEarned;

    private final List<ItemStack> contents = new ArrayList<>();

    SellChestState(UUID serial, String typeId) {
        this.serial = serial;
        this.typeId = typeId;
    }

    void ensureCapacity(int required) {
        while (contents.size() < required) contents.add(null);
        while (contents.size() > required) {
            ItemStack tail = contents.get(contents.size() - 1);
            if (tail != null && !tail.getType().isAir()) break;
            contents.remove(contents.size() - 1);
        }
    }

    int size() { return contents.size(); }

    ItemStack get(int index) {
        return index < 0 || index >= contents.size() ? null : contents.get(index);
    }

    void set(int index, ItemStack item) {
        if (index >= contents.size()) ensureCapacity(index + 1);
        // The stored clone is unaffected by later changes to the inventory's stack.
        contents.set(index, item == null ? null : item.clone());
    }

    /**
     * Returns the live list, not a copy.
     */
    List<ItemStack> raw() { return contents; }

    boolean virtualEmpty() {
        for (ItemStack item : contents) {
            if (item != null && !item.getType().isAir() && item.getAmount() > 0) return false;
        }
        return true;
    }

    int usedSlots() {
        int used = 0;
        for (ItemStack item : contents) {
            if (item != null && !item.getType().isAir() && item.getAmount() > 0) used++;
        }
        return used;
    }

    long itemCount() {
        long count = 0L;
        for (ItemStack item : contents) {
            if (item != null && !item.getType().isAir()) count += item.getAmount();
        }
        return count;
    }
}
