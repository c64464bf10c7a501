// Stand-in for the Paper server API (stubs/): slots of item stacks; setItem stores a copy.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] items;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }
    public String getTitle() { return title; }
    public int getSize() { return items.length; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item == null || item.getType().isAir() ? null : item.clone(); }
    public void clear() { java.util.Arrays.fill(items, null); }

    public ItemStack[] getStorageContents() {
        ItemStack[] copy = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) copy[i] = items[i] == null ? null : items[i].clone();
        return copy;
    }

    /**
     * A longer array has its extra entries ignored here, where Paper throws
     * IllegalArgumentException; a shorter one empties the remaining slots, as in Paper.
     */
    public void setStorageContents(ItemStack[] contents) {
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    /** Tops up similar stacks first, then fills empty slots; returns what did not fit by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int index = 0; index < stacks.length; index++) {
            ItemStack stack = stacks[index];
            // A null stack throws NullPointerException here, where Paper throws
            // IllegalArgumentException.
            int remaining = stack.getAmount();
            int max = stack.getMaxStackSize();
            for (int pass = 0; pass < 2 && remaining > 0; pass++) {
                for (int i = 0; i < items.length && remaining > 0; i++) {
                    ItemStack current = items[i];
                    if (pass == 0 ? current == null || !current.isSimilar(stack) : current != null) continue;
                    int moved = Math.min(remaining, max - (current == null ? 0 : current.getAmount()));
                    if (moved <= 0) continue;
                    if (current == null) { current = stack.clone(); current.setAmount(0); items[i] = current; }
                    current.setAmount(current.getAmount() + moved);
                    remaining -= moved;
                }
            }
            if (remaining > 0) {
                ItemStack rest = stack.clone();
                rest.setAmount(remaining);
                left.put(index, rest);
            }
        }
        return left;
    }
}
