/*
 * Shows one sell chest's stored items as a paged 54-slot inventory. Slots 0–44 mirror a window of
 * the chest's SellChestState contents, and slots 45–53 hold navigation arrows and an information
 * panel. open builds a view and records a Session for the player. click and drag decide what may
 * enter storage through service.acceptsInput. close, page changes and the flush methods copy the
 * visible window back into the state through savePage, while refresh pushes state changes out to
 * every open view of a serial. Sessions are keyed by player UUID, so each player has at most one
 * tracked view.
 */
package dev.tallatec.sellchest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

final class SellChestMenu {
    /**
     * Page offsets use config.slotsPerPage(), so page p shows state indices p*slotsPerPage through
     * p*slotsPerPage+44 in storage slots 0–44.
     */
    static final int STORAGE_START = 0;
    static final int STORAGE_END = 44;
    static final int CONTROL_START = 45;
    static final int CONTROL_END = 53;

    private final TALLATECSellChestPlugin plugin;
    private final SellChestConfig config;
    private final SellChestRegistry registry;
    private final SellChestService service;
    /**
     * Maps a player UUID to the serial, page and exact Inventory object they are viewing. close
     * removes the entry and closeAll clears the map.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();

    SellChestMenu(
            TALLATECSellChestPlugin plugin,
            SellChestConfig config,
            SellChestRegistry registry,
            SellChestService service
    ) {
        this.plugin = plugin;
        this.config = config;
        this.registry = registry;
        this.service = service;
    }

    /**
     * Opens the requested page, clamped to the valid range. It does nothing if the chest type has
     * no definition, and refuses if another online player is already viewing the same serial.
     */
    void open(Player player, SellChestState state, int requestedPage) {
        SellChestDefinition definition = config.definition(state.typeId);
        if (definition == null) return;

        // Only one online viewer per chest at a time.
        for (Map.Entry<UUID, Session> entry : sessions.entrySet()) {
            // The player's own session is skipped so that reopening during a page change is not
            // blocked by the view they are leaving.
            if (!entry.getValue().serial.equals(state.serial) || entry.getKey().equals(player.getUniqueId())) continue;
            Player occupiedBy = Bukkit.getPlayer(entry.getKey());
            // A leftover session of an offline player does not lock the chest; only an online
            // viewer does.
            if (occupiedBy != null && occupiedBy.isOnline()) {
                service.send(player, "chest-in-use", Map.of());
                return;
            }
        }

        int pages = effectivePages(state, definition);
        // For example, with 3 pages a request for -1 becomes 0 and a request for 5 becomes 2.
        int page = Math.max(0, Math.min(pages - 1, requestedPage));
        // The Holder marks this inventory so the click, drag and close handlers can recognise it.
        // Its inventory field is set afterwards because createInventory needs the holder first.
        Holder holder = new Holder(state.serial, page);
        Inventory inventory = Bukkit.createInventory(
                holder,
                54,
                TextUtil.color("&8" + strip(definition.name()) + " &7[" + (page + 1) + "/" + pages + "]")
        );
        holder.inventory = inventory;

        // Storage is filled first; decorate then writes only the control row.
        loadPage(inventory, state, page);
        decorate(inventory, state, definition, page, pages);
        player.openInventory(inventory);
        // The session is recorded after openInventory. If the previous view's close event fires
        // during openInventory, close() still matches the old session.
        sessions.put(player.getUniqueId(), new Session(state.serial, page, inventory));
    }

    private int effectivePages(SellChestState state, SellChestDefinition definition) {
        // The result is at least definition.pages(), and enough pages to show every stored slot.
        // For example, with 45 slots per page and a state size of 100, (100+44)/45 = 3 pages,
        // which beats a definition of 2.
        return Math.max(definition.pages(), Math.max(1, (state.size() + config.slotsPerPage() - 1) / config.slotsPerPage()));
    }

    private String strip(String legacy) {
        return ChatColor.stripColor(TextUtil.color(legacy));
    }

    private void loadPage(Inventory inventory, SellChestState state, int page) {
        int offset = page * config.slotsPerPage();
        for (int i = STORAGE_START; i <= STORAGE_END; i++) {
            // state.get returns null past the end of contents, so unused slots on the last page
            // show as empty.
            inventory.setItem(i, state.get(offset + i));
        }
    }

    private void decorate(
            Inventory inventory,
            SellChestState state,
            SellChestDefinition definition,
            int page,
            int pages
    ) {
        // Every control slot is first filled with a blank pane. The arrows at 45 and 53 then
        // replace panes only when a previous or next page exists, and slot 49 gets the information
        // item.
        for (int i = CONTROL_START; i <= CONTROL_END; i++) {
            inventory.setItem(i, button(Material.GRAY_STAINED_GLASS_PANE, " ", List.of()));
        }
        if (page > 0) {
            inventory.setItem(CONTROL_START, button(Material.ARROW, "&ePrevious page", List.of("&7Click to go back.")));
        }
        if (page + 1 < pages) {
            inventory.setItem(CONTROL_END, button(Material.ARROW, "&eNext page", List.of("&7Click to continue.")));
        }

        double booster = service.moneyBooster(state.owner);
        // The shown capacity is the definition's capacity, unless the state already holds more
        // slots than that.
        int displaySlots = Math.max(definition.capacity(config.slotsPerPage()), state.size());
        inventory.setItem(49, button(
                Material.GOLD_INGOT,
                "&6&lSellChest Information",
                List.of(
                        "&7Storage: &e" + state.usedSlots() + "&7/&e" + displaySlots + " slots",
                        "&7Items: &f" + TextUtil.grouped(state.itemCount()),
                        "&7Chest multiplier: &a" + TextUtil.multiplier(definition.multiplier()) + "x",
                        "&7Money booster: &a" + TextUtil.multiplier(booster) + "x",
                        "&7Effective multiplier: &a" + TextUtil.multiplier(booster * definition.multiplier()) + "x",
                        "&7Next sale: &e" + TextUtil.seconds(state.nextSaleAt - System.currentTimeMillis()) + "s"
                )
        ));
    }

    private ItemStack button(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(TextUtil.color(name));
        meta.setLore(TextUtil.color(lore));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Guards the view first, then blocks the click types listed below. Control-row clicks are
     * always cancelled, and only items entering storage, by cursor or by shift-click from the
     * bottom inventory, are checked.
     */
    void click(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof Holder holder)) return;
        Session session = sessions.get(player.getUniqueId());
        // A Holder inventory that is not this player's tracked view, or whose serial differs from
        // the session's, cannot be changed at all.
        if (session == null || session.inventory != top || !session.serial.equals(holder.serial)) {
            event.setCancelled(true);
            return;
        }
        SellChestState state = registry.get(session.serial);
        if (state == null) {
            event.setCancelled(true);
            return;
        }

        ClickType click = event.getClick();
        // These click types move items in ways the cursor and shift-click checks below do not
        // cover, such as a hotbar swap into a storage slot, so they are cancelled outright.
        if (click == ClickType.DOUBLE_CLICK || click == ClickType.NUMBER_KEY || click == ClickType.SWAP_OFFHAND
                || click == ClickType.DROP || click == ClickType.CONTROL_DROP) {
            event.setCancelled(true);
            return;
        }

        int raw = event.getRawSlot();
        if (raw >= CONTROL_START && raw <= CONTROL_END) {
            event.setCancelled(true);
            // Slot 45 always asks for page-1, even when it shows a pane. On page 0 this requests
            // -1, which open clamps back to 0 and simply reopens the same page.
            if (raw == CONTROL_START) changePageNextTick(player, state, session, session.page - 1);
            else if (raw == CONTROL_END) changePageNextTick(player, state, session, session.page + 1);
            return;
        }

        // Taking an item out of storage is always allowed; only a non-air cursor stack being
        // placed is checked.
        if (raw >= STORAGE_START && raw <= STORAGE_END) {
            ItemStack cursor = event.getCursor();
            if (cursor != null && !cursor.getType().isAir() && !service.acceptsInput(state, cursor)) {
                event.setCancelled(true);
                service.send(player, "invalid-item", Map.of());
            }
            return;
        }

        // Bottom inventory interactions are allowed, including shift-clicking an item into storage.
        if (raw >= top.getSize() && event.isShiftClick()) {
            ItemStack current = event.getCurrentItem();
            if (current != null && !current.getType().isAir() && !service.acceptsInput(state, current)) {
                event.setCancelled(true);
                service.send(player, "invalid-item", Map.of());
            }
        }
    }

    /**
     * The current page is saved and written to disk before the view is replaced. The reopen is
     * scheduled for the next tick rather than run inside the click event.
     */
    private void changePageNextTick(Player player, SellChestState state, Session session, int nextPage) {
        savePage(player, session, true);
        Bukkit.getScheduler().runTask(plugin, () -> open(player, state, nextPage));
    }

    /**
     * A drag that touches any control slot is cancelled whole. One that touches storage is checked
     * against the stack being dragged, which is the old cursor.
     */
    void drag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof Holder)) return;
        Session session = sessions.get(player.getUniqueId());
        if (session == null || session.inventory != top) {
            event.setCancelled(true);
            return;
        }
        SellChestState state = registry.get(session.serial);
        if (state == null) {
            event.setCancelled(true);
            return;
        }
        if (event.getRawSlots().stream().anyMatch(slot -> slot >= CONTROL_START && slot <= CONTROL_END)) {
            event.setCancelled(true);
            return;
        }
        if (event.getRawSlots().stream().anyMatch(slot -> slot >= STORAGE_START && slot <= STORAGE_END)) {
            ItemStack old = event.getOldCursor();
            if (old != null && !old.getType().isAir() && !service.acceptsInput(state, old)) {
                event.setCancelled(true);
                service.send(player, "invalid-item", Map.of());
            }
        }
    }

    void close(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        Session session = sessions.get(player.getUniqueId());
        // Closing any inventory other than the tracked view leaves the session alone.
        if (session == null || session.inventory != event.getInventory()) return;
        // The session is removed before saving, so a later open by another player is no longer
        // blocked by it.
        sessions.remove(player.getUniqueId());
        savePage(player, session, true);
    }

    /**
     * Copies the 45 storage slots of a session back into the state at that page's offset. Any item
     * acceptsInput rejects is handed to the player instead. It writes data.yml only when
     * persistImmediately is true.
     */
    private void savePage(Player player, Session session, boolean persistImmediately) {
        SellChestState state = registry.get(session.serial);
        if (state == null) return;

        int offset = session.page * config.slotsPerPage();
        // Besides growing the list to cover this page, ensureCapacity trims empty trailing slots
        // past it. For example, with size 135, saving page 0 requires 45 and drops trailing nulls
        // from 134 downward until an occupied slot.
        state.ensureCapacity(offset + config.slotsPerPage());
        for (int slot = STORAGE_START; slot <= STORAGE_END; slot++) {
            ItemStack item = session.inventory.getItem(slot);
            if (item != null && !item.getType().isAir() && !service.acceptsInput(state, item)) {
                // Defensive fallback: never destroy a stack if an invalid item reaches this slot.
                player.getInventory().addItem(item).values().forEach(leftover -> player.getWorld().dropItem(player.getLocation(), leftover));
                session.inventory.setItem(slot, null);
                item = null;
            }
            state.set(offset + slot, item);
        }
        if (persistImmediately) registry.save();
    }

    /**
     * Pulls every open view of this serial into the in-memory state without writing to disk.
     * Sessions whose player is not found are skipped.
     */
    void syncToState(UUID serial) {
        for (Map.Entry<UUID, Session> entry : new ArrayList<>(sessions.entrySet())) {
            if (!entry.getValue().serial.equals(serial)) continue;
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null) savePage(player, entry.getValue(), false);
        }
    }

    void flush(UUID serial) {
        for (Map.Entry<UUID, Session> entry : new ArrayList<>(sessions.entrySet())) {
            if (!entry.getValue().serial.equals(serial)) continue;
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null) savePage(player, entry.getValue(), true);
        }
    }

    /**
     * Saves every session's page, writing to disk once per session. The final registry.save writes
     * even when no sessions exist.
     */
    void flushAll() {
        for (Map.Entry<UUID, Session> entry : new ArrayList<>(sessions.entrySet())) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null) savePage(player, entry.getValue(), true);
        }
        registry.save();
    }

    /**
     * The opposite direction to syncToState: it redraws every open view of the serial from the
     * state. The page count is computed once for all of them.
     */
    void refresh(UUID serial) {
        SellChestState state = registry.get(serial);
        if (state == null) return;
        SellChestDefinition definition = config.definition(state.typeId);
        if (definition == null) return;
        int pages = effectivePages(state, definition);
        for (Session session : new ArrayList<>(sessions.values())) {
            if (!session.serial.equals(serial)) continue;
            loadPage(session.inventory, state, session.page);
            decorate(session.inventory, state, definition, session.page, pages);
        }
    }

    /**
     * Contents are flushed before inventories close. Only players whose top inventory is a Holder
     * are closed, and clear then drops any remaining sessions, including those of players not
     * found.
     */
    void closeAll() {
        flushAll();
        for (UUID playerId : new ArrayList<>(sessions.keySet())) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null && player.getOpenInventory().getTopInventory().getHolder() instanceof Holder) {
                player.closeInventory();
            }
        }
        sessions.clear();
    }

    void shutdown() { closeAll(); }

    /**
     * Identity of a tracked view. The inventory reference is compared by identity in click, drag
     * and close.
     */
    private record Session(UUID serial, int page, Inventory inventory) {}

    /**
     * Carries the serial and page of a menu inventory. open assigns the inventory right after
     * createInventory.
     */
    static final class Holder implements InventoryHolder {
        final UUID serial;
        final int page;
        Inventory inventory;

        Holder(UUID serial, int page) {
            this.serial = serial;
            this.page = page;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
