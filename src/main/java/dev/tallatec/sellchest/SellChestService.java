/*
 * Links sell-chest items and blocks to registry state by serial. It moves accepted items from each
 * placed container into a virtual buffer and sells that buffer on a timer through the economy
 * bridge. It also keeps one floating text display per loaded chest. Items and blocks carry the
 * type id and serial in persistent data: placing links the serial to a block location and marks
 * the block, and state(Block) resolves a block back to its state. start() schedules four repeating
 * tasks: draining, selling, hologram refresh and saving. A sale removes items and saves before
 * depositing, restores them if the save or deposit fails, and commits price quotes only after the
 * deposit succeeds.
 */
package dev.tallatec.sellchest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.TileState;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * All methods touch Bukkit blocks, inventories and entities, and the holograms map and saleLocks
 * set are unsynchronized, so calls are expected on the server thread where the scheduled tasks
 * also run.
 */
final class SellChestService {
    /**
     * Type id and serial read from an item's persistent data by identify; the serial is the
     * registry key that follows the chest through placement, pickup and recovery.
     */
    record ItemIdentity(String typeId, UUID serial) {}
    /**
     * One virtual-buffer slot in a sale: how many items to take from it and the quote that is
     * committed only after the payout is accepted.
     */
    private record SaleEntry(int slot, int amount, PriceResolver.Quote quote) {}
    /**
     * itemCount and baseValue are summed over entries; partial is true only for plans built to fit
     * within the deposit headroom.
     */
    private record SalePlan(List<SaleEntry> entries, long itemCount, double baseValue, boolean partial) {}

    private final TALLATECSellChestPlugin plugin;
    private final SellChestConfig config;
    private final SellChestRegistry registry;
    private final GensBridge gens;
    private final EconomyBridge economy;
    private final PriceResolver prices;
    private final NamespacedKey typeKey;
    private final NamespacedKey serialKey;
    private final NamespacedKey blockSerialKey;
    private final NamespacedKey blockTypeKey;
    private final NamespacedKey blockOwnerKey;
    /**
     * NamespacedKey.fromString can yield null, so every use of these legacy keys is guarded by a
     * null check, and they are read only when the config accepts the older item data.
     */
    private final NamespacedKey legacyTypeKey = NamespacedKey.fromString("hungamerssellchest:chest_type");
    private final NamespacedKey legacySerialKey = NamespacedKey.fromString("hungamerssellchest:chest_serial");
    private final NamespacedKey legacyBlockSerialKey = NamespacedKey.fromString("hungamerssellchest:block_serial");
    /**
     * Serial to spawned display; displays are non-persistent, so they are not saved with the world
     * and are respawned by hologramTick.
     */
    private final Map<UUID, TextDisplay> holograms = new HashMap<>();
    /**
     * Serials with a sale in progress; sell refuses to start a second sale for a serial already
     * here, and the finally block releases it even on error.
     */
    private final Set<UUID> saleLocks = new HashSet<>();

    private BukkitTask bufferTask;
    private BukkitTask saleTask;
    private BukkitTask hologramTask;
    private BukkitTask saveTask;
    private SellChestMenu menu;
    /**
     * Time of the last successful save triggered by bufferTick; starting at zero lets the first
     * buffer change save immediately.
     */
    private long lastBufferMutationSaveAt = 0L;

    SellChestService(TALLATECSellChestPlugin plugin, SellChestConfig config, SellChestRegistry registry, GensBridge gens, EconomyBridge economy, PriceResolver prices) {
        this.plugin = plugin;
        this.config = config;
        this.registry = registry;
        this.gens = gens;
        this.economy = economy;
        this.prices = prices;
        // Keys are namespaced by this plugin; items use chest_type and chest_serial, and placed
        // blocks get the block_* keys written by markBlock.
        this.typeKey = new NamespacedKey(plugin, "chest_type");
        this.serialKey = new NamespacedKey(plugin, "chest_serial");
        this.blockSerialKey = new NamespacedKey(plugin, "block_serial");
        this.blockTypeKey = new NamespacedKey(plugin, "block_type");
        this.blockOwnerKey = new NamespacedKey(plugin, "block_owner");
    }

    TALLATECSellChestPlugin plugin() {
        return plugin;
    }

    /**
     * Until a menu is set, every menu flush, sync and refresh call in this class is skipped by its
     * null check.
     */
    void menu(SellChestMenu menu) {
        this.menu = menu;
    }

    /**
     * Cancelling first makes repeated calls (restartTasks) replace the timers instead of stacking
     * duplicates; locations are repaired before the first tick so the tasks never act on chests
     * whose blocks are already gone.
     */
    void start() {
        stopTasksOnly();
        repairLoadedLocations();
        bufferTask = plugin.getServer().getScheduler().runTaskTimer(plugin, this::bufferTick, config.bufferPeriod(), config.bufferPeriod());
        saleTask = plugin.getServer().getScheduler().runTaskTimer(plugin, this::saleTick, config.salePeriod(), config.salePeriod());
        // The hologram timer starts after one tick rather than a full period, so displays appear
        // right after startup.
        hologramTask = plugin.getServer().getScheduler().runTaskTimer(plugin, this::hologramTick, 1L, config.hologramPeriod());
        saveTask = plugin.getServer().getScheduler().runTaskTimer(plugin, registry::save, config.savePeriod(), config.savePeriod());
    }

    /**
     * Displays are removed before clearing the map, because the map is the only reference to them;
     * the final save runs after the timers are cancelled.
     */
    void stop() {
        stopTasksOnly();
        for (TextDisplay display : holograms.values()) if (display != null && display.isValid()) display.remove();
        holograms.clear();
        registry.save();
    }

    private void stopTasksOnly() {
        if (bufferTask != null) bufferTask.cancel();
        if (saleTask != null) saleTask.cancel();
        if (hologramTask != null) hologramTask.cancel();
        if (saveTask != null) saveTask.cancel();
        bufferTask = null; saleTask = null; hologramTask = null; saveTask = null;
    }

    void restartTasks() {
        start();
    }

    /**
     * Gives any state with no sale time set a first sale one interval from now; states whose type
     * has no definition are skipped, and the registry is saved only if something changed.
     */
    void repairSchedules() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (SellChestState state : registry.all()) {
            SellChestDefinition definition = config.definition(state.typeId);
            if (definition == null) continue;
            if (state.nextSaleAt <= 0L) {
                state.nextSaleAt = now + definition.intervalMillis();
                changed = true;
            }
        }
        if (changed) registry.save();
    }

    ItemStack createItem(SellChestDefinition definition) {
        return createItemWithSerial(definition, UUID.randomUUID());
    }

    /**
     * Reusing a serial is how refunds, pickups and recovery return the same chest, so its registry
     * state and virtual contents stay attached to the new item.
     */
    ItemStack createItemWithSerial(SellChestDefinition definition, UUID serial) {
        ItemStack item = new ItemStack(definition.material(), 1);
        ItemMeta meta = item.getItemMeta();
        Map<String, String> vars = itemVars(definition);
        meta.setDisplayName(TextUtil.color(TextUtil.replace(definition.name(), vars)));
        meta.setLore(TextUtil.color(TextUtil.replace(definition.lore(), vars)));
        meta.getPersistentDataContainer().set(typeKey, PersistentDataType.STRING, definition.id());
        meta.getPersistentDataContainer().set(serialKey, PersistentDataType.STRING, serial.toString());
        applyCustomModel(meta, definition.customModelData());
        applyGlow(meta, definition.glow());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The interval is shown in whole seconds by integer division, for example 90500 ms becomes
     * "90".
     */
    private Map<String, String> itemVars(SellChestDefinition definition) {
        return Map.of(
            "%capacity%", String.valueOf(definition.capacity(config.slotsPerPage())),
            "%interval%", String.valueOf(definition.intervalMillis() / 1000L),
            "%multiplier%", TextUtil.multiplier(definition.multiplier())
        );
    }

    /**
     * If either current key is missing and legacy data is accepted, both values are replaced by
     * the legacy reads, not just the missing one; a serial that is not a valid UUID yields null.
     */
    ItemIdentity identify(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return null;
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        String type = pdc.get(typeKey, PersistentDataType.STRING);
        String serial = pdc.get(serialKey, PersistentDataType.STRING);
        if ((type == null || serial == null) && config.acceptHunGamersItemPdc()) {
            if (legacyTypeKey != null) type = pdc.get(legacyTypeKey, PersistentDataType.STRING);
            if (legacySerialKey != null) serial = pdc.get(legacySerialKey, PersistentDataType.STRING);
        }
        if (type == null || serial == null) return null;
        try {
            return new ItemIdentity(type, UUID.fromString(serial));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Resolves a block to its state, first by registry location and then by the serial stored in
     * the block's data. A location hit counts only while the block is still a container. A serial
     * hit re-links the state to this block and saves, unless the state is already placed somewhere
     * else.
     */
    SellChestState state(Block block) {
        if (block == null) return null;
        SellChestState byLocation = registry.at(BlockKey.of(block));
        if (byLocation != null) return block.getState() instanceof Container ? byLocation : null;
        if (!(block.getState() instanceof TileState tile)) return null;
        String serialRaw = tile.getPersistentDataContainer().get(blockSerialKey, PersistentDataType.STRING);
        if (serialRaw == null && config.acceptHunGamersItemPdc() && legacyBlockSerialKey != null) {
            serialRaw = tile.getPersistentDataContainer().get(legacyBlockSerialKey, PersistentDataType.STRING);
        }
        if (serialRaw == null) return null;
        try {
            SellChestState state = registry.get(UUID.fromString(serialRaw));
            if (state == null) return null;
            BlockKey key = BlockKey.of(block);
            if (state.location != null && !state.location.equals(key)) {
                // The registry stays at its original location; the duplicate is neither linked nor marked.
                plugin.getLogger().warning("Ignored duplicate SellChest block marker for active serial " + state.serial + " at " + key + ". Registry location remains " + state.location + ".");
                return null;
            }
            // Re-linking also rewrites the block markers and saves at once, so a chest whose
            // registry location was cleared is placed again the first time its block is looked up.
            registry.place(state, key);
            markBlock(block, state);
            registry.save();
            return state;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Not a pure query: through state(Block) it may re-link the block and save the registry.
     */
    boolean isSellChest(Block block) {
        return state(block) != null;
    }

    /**
     * Checks run in a fixed order and each failure sends its own message: unknown or disabled
     * type, then the general place permission, then the type's own permission (admins bypass it),
     * then a serial already placed elsewhere, then an owner binding to another player.
     */
    boolean canPlace(Player player, ItemIdentity identity) {
        SellChestDefinition definition = config.definition(identity.typeId());
        if (definition == null || !definition.enabled()) {
            send(player, "invalid-type", Map.of("%type%", identity.typeId()));
            return false;
        }
        if (!player.hasPermission("tallatec.sellchest.place")) {
            send(player, "no-permission", Map.of());
            return false;
        }
        if (!definition.permission().isBlank() && !player.hasPermission(definition.permission()) && !player.hasPermission("tallatec.sellchest.admin")) {
            send(player, "no-permission", Map.of());
            return false;
        }
        SellChestState existing = registry.get(identity.serial());
        if (existing != null && config.antiDupe() && existing.location != null) {
            send(player, "duplicate-active", Map.of());
            return false;
        }
        if (existing != null && existing.owner != null && config.bindOwner() && !existing.owner.equals(player.getUniqueId()) && !player.hasPermission("tallatec.sellchest.admin.manageothers")) {
            send(player, "owner-bound", Map.of());
            return false;
        }
        return true;
    }

    /**
     * Runs one tick later so the placed block exists. If the block is no longer the chest
     * material, nothing happens. If placement fails, the block is removed and an item with the
     * same serial is returned, with anything that does not fit dropped at the player's feet.
     */
    void schedulePlace(Player player, Block block, ItemIdentity identity) {
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            SellChestDefinition definition = config.definition(identity.typeId());
            if (definition == null || block.getType() != definition.material()) return;
            if (!place(player, block, identity)) {
                block.setType(Material.AIR, false);
                ItemStack refund = createItemWithSerial(definition, identity.serial());
                for (ItemStack left : player.getInventory().addItem(refund).values()) player.getWorld().dropItemNaturally(player.getLocation(), left);
            }
        });
    }

    private boolean place(Player player, Block block, ItemIdentity identity) {
        if (!canPlace(player, identity)) return false;
        SellChestDefinition definition = config.definition(identity.typeId());
        if (definition == null || block.getType() != definition.material() || !(block.getState() instanceof Container)) return false;
        SellChestState state = registry.getOrCreate(identity.serial(), identity.typeId());
        // With owner binding on, an existing owner is kept even when someone else places the
        // chest; otherwise the placer becomes owner.
        if (state.owner == null || !config.bindOwner()) state.owner = player.getUniqueId();
        state.ensureCapacity(definition.capacity(config.slotsPerPage()));
        registry.place(state, BlockKey.of(block));
        // A sale time that is already set is kept, so picking up and placing again does not reset
        // the countdown.
        if (state.nextSaleAt <= 0L) state.nextSaleAt = System.currentTimeMillis() + definition.intervalMillis();
        markBlock(block, state);
        registry.save();
        updateHologram(state, System.currentTimeMillis());
        send(player, "placed", Map.of("%interval%", String.valueOf(definition.intervalMillis() / 1000L)));
        return true;
    }

    /**
     * False for a null state; otherwise the owner or a player with the manage-others permission
     * qualifies.
     */
    boolean canManage(Player player, SellChestState state) {
        return state != null && ((state.owner != null && state.owner.equals(player.getUniqueId())) || player.hasPermission("tallatec.sellchest.admin.manageothers"));
    }

    /**
     * Returns false only when the block is not a sell chest; every other outcome, including
     * refusals, returns true. The menu is flushed and the container drained into the virtual
     * buffer before the emptiness check, so items already moved to the buffer count as virtual
     * contents.
     */
    boolean pickup(Player player, Block block) {
        SellChestState state = state(block);
        if (state == null) return false;
        if (!canManage(player, state)) {
            send(player, "not-owner", Map.of());
            return true;
        }
        if (menu != null) menu.flush(state.serial);
        drainPhysical(state);
        if (config.pickupRequiresEmpty() && (!state.virtualEmpty() || !physicalEmpty(block))) {
            send(player, "empty-required", Map.of());
            return true;
        }
        // Items still in the container are ones the price check would not accept; they go to the
        // player, since the block is about to be removed.
        if (!physicalEmpty(block)) evacuatePhysical(player, block);
        SellChestDefinition definition = config.definition(state.typeId);
        // With no definition for the type, nothing else happens, but any physical items have
        // already been handed to the player above.
        if (definition == null) return true;
        removeHologram(state.serial);
        registry.unplace(state);
        block.setType(Material.AIR, false);
        // Virtual contents stay in the registry under the serial; the returned item carries that
        // serial, so placing it again brings them back.
        ItemStack chest = createItemWithSerial(definition, state.serial);
        for (ItemStack left : player.getInventory().addItem(chest).values()) player.getWorld().dropItemNaturally(player.getLocation(), left);
        registry.save();
        send(player, "picked-up", Map.of());
        return true;
    }

    /**
     * The inventory is cleared before items are handed out, so the block ends up empty even when
     * some items must be dropped at the player's location.
     */
    private void evacuatePhysical(Player player, Block block) {
        if (!(block.getState() instanceof Container container)) return;
        Inventory inventory = container.getInventory();
        ItemStack[] contents = inventory.getStorageContents();
        inventory.clear();
        for (ItemStack item : contents) {
            if (item == null || item.getType().isAir()) continue;
            for (ItemStack left : player.getInventory().addItem(item).values()) player.getWorld().dropItemNaturally(player.getLocation(), left);
        }
    }

    boolean physicalEmpty(Block block) {
        if (!(block.getState() instanceof Container container)) return true;
        for (ItemStack item : container.getInventory().getStorageContents()) {
            if (item != null && !item.getType().isAir() && item.getAmount() > 0) return false;
        }
        return true;
    }

    /**
     * Delegates to the price resolver with the owner's id; air and null items are refused.
     */
    boolean acceptsInput(SellChestState state, ItemStack item) {
        return state != null && item != null && !item.getType().isAir() && prices.couldAccept(state.owner, item);
    }

    /**
     * Fills the virtual buffer in two passes and returns how many were stored; the passed stack
     * itself is not changed. Example: 40 items with a stack limit of 64 and one similar stack of
     * 50 puts 14 there and 26 in the first empty slot, returning 40. If the buffer is full, fewer
     * are stored.
     */
    int insertVirtual(SellChestState state, ItemStack item) {
        if (item == null || item.getType().isAir() || !prices.couldAccept(state.owner, item)) return 0;
        SellChestDefinition definition = config.definition(state.typeId);
        if (definition == null) return 0;
        // The buffer is grown to the type's capacity first, so a larger configured capacity takes
        // effect on the next insert.
        state.ensureCapacity(definition.capacity(config.slotsPerPage()));
        int remaining = item.getAmount();
        int maxStack = Math.max(1, item.getMaxStackSize());
        // First pass only tops up stacks that are similar to the item and not yet full.
        for (int i = 0; i < state.size() && remaining > 0; i++) {
            ItemStack current = state.get(i);
            if (current == null || current.getType().isAir() || !current.isSimilar(item)) continue;
            int free = maxStack - current.getAmount();
            if (free <= 0) continue;
            int moved = Math.min(free, remaining);
            current.setAmount(current.getAmount() + moved);
            state.set(i, current);
            remaining -= moved;
        }
        // Second pass only puts new stacks of at most the stack limit into empty slots.
        for (int i = 0; i < state.size() && remaining > 0; i++) {
            ItemStack current = state.get(i);
            if (current != null && !current.getType().isAir()) continue;
            int moved = Math.min(maxStack, remaining);
            ItemStack copy = item.clone();
            copy.setAmount(moved);
            state.set(i, copy);
            remaining -= moved;
        }
        return item.getAmount() - remaining;
    }

    /**
     * Runs only when the physical buffer is enabled and the chest is placed in a loaded chunk, so
     * it never loads a chunk. It returns true only if some item moved; items the owner cannot sell
     * stay in the container.
     */
    boolean drainPhysical(SellChestState state) {
        if (!config.physicalBuffer() || state.location == null || !isLoaded(state)) return false;
        Block block = state.location.block();
        if (block == null || !(block.getState() instanceof Container container)) return false;
        Inventory inventory = container.getInventory();
        ItemStack[] contents = inventory.getStorageContents();
        boolean any = false;
        for (ItemStack item : contents) if (item != null && !item.getType().isAir() && item.getAmount() > 0) { any = true; break; }
        if (!any) return false;
        // The open menu's edits are pushed into the state before inserting, so this insert works
        // on the current buffer and does not overwrite those edits.
        if (menu != null) menu.syncToState(state.serial);

        // Move accepted items from the physical container into the virtual buffer.
        boolean moved = false;
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            if (item == null || item.getType().isAir() || !prices.couldAccept(state.owner, item)) continue;
            int inserted = insertVirtual(state, item);
            if (inserted <= 0) continue;
            int remaining = item.getAmount() - inserted;
            // A partial insert leaves a clone with the remaining count in that slot; the container
            // is written back only if something moved.
            contents[i] = remaining <= 0 ? null : cloneAmount(item, remaining);
            moved = true;
        }
        if (moved) {
            inventory.setStorageContents(contents);
            if (menu != null) menu.refresh(state.serial);
        }
        return moved;
    }

    private ItemStack cloneAmount(ItemStack item, int amount) {
        ItemStack clone = item.clone();
        clone.setAmount(amount);
        return clone;
    }

    /**
     * Drains every registered chest; the drain itself skips those that are not placed or not
     * loaded.
     */
    private void bufferTick() {
        boolean changed = false;
        for (SellChestState state : registry.all()) {
            if (drainPhysical(state)) changed = true;
        }
        if (changed) {
            // Throttle saves caused by buffer changes to the configured minimum interval.
            long now = System.currentTimeMillis();
            // Example with a 30000 ms minimum: after a save at t=100000, a change at t=120000 is
            // not saved, and one at t=130000 is. A failed save leaves the timestamp unchanged so
            // the next changed tick tries again; throttled changes otherwise wait for the periodic
            // save task.
            if (now - lastBufferMutationSaveAt >= config.activeBufferSaveMinIntervalMillis() && registry.save()) {
                lastBufferMutationSaveAt = now;
            }
        }
    }

    /**
     * Only placed chests whose time is due are sold. A chest in an unloaded chunk still sells its
     * virtual buffer, because the placement check passes when the chunk cannot be inspected.
     */
    private void saleTick() {
        prices.refreshIfChanged();
        long now = System.currentTimeMillis();
        for (SellChestState state : registry.all()) {
            if (state.location == null || now < state.nextSaleAt) continue;
            // A chest whose block vanished has just been unplaced, so the registry is saved and no
            // sale is attempted.
            if (!verifyPlacementIfLoaded(state)) { registry.save(); continue; }
            sell(state, false);
        }
    }

    /**
     * Manual sales leave the schedule unchanged, so the next automatic sale stays on time.
     */
    boolean forceSell(SellChestState state) {
        return state != null && sell(state, true);
    }

    /**
     * Sale order: flush the menu, drain the container, plan, check the economy and headroom,
     * remove items and save, deposit, then commit the quotes. It returns true only when a deposit
     * succeeded.
     */
    private boolean sell(SellChestState state, boolean manual) {
        if (!saleLocks.add(state.serial)) return false;
        try {
            SellChestDefinition definition = config.definition(state.typeId);
            if (definition == null || state.owner == null) return false;
            if (menu != null) menu.flush(state.serial);
            if (isLoaded(state)) drainPhysical(state);

            long now = System.currentTimeMillis();
            // Automatic sales reschedule before anything can fail, so even an empty or failed sale
            // does not repeat on the next tick; retry scheduling below may override this.
            if (!manual) state.nextSaleAt = now + definition.intervalMillis();

            SalePlan plan = buildFullPlan(state);
            if (plan.itemCount <= 0L || plan.baseValue <= 0.0D) {
                registry.save();
                if (menu != null) menu.refresh(state.serial);
                updateHologram(state, now);
                if (manual) sendOnline(state.owner, "nothing-to-sell", Map.of());
                return false;
            }

            if (!economy.available()) {
                scheduleRetryIfConfigured(state, definition, now);
                sendOnline(state.owner, "economy-unavailable", Map.of());
                registry.save();
                return false;
            }

            // A non-finite headroom means no deposit limit. Example: a full payout of 1500 with
            // 1000 headroom builds a partial plan under the PARTIAL_SELL policy and is deferred
            // under any other policy. Less than 1.0 headroom always defers.
            double headroom = economy.depositHeadroom(state.owner);
            SalePlan effectivePlan = plan;
            double fullPayout = payoutFor(state.owner, definition, plan.baseValue);
            if (Double.isFinite(headroom) && fullPayout > headroom + 0.0001D) {
                if (!config.overflowPolicy().equals("PARTIAL_SELL") || headroom < 1.0D) {
                    scheduleRetryIfConfigured(state, definition, now);
                    sendOnline(state.owner, "economy-error", Map.of("%money%", TextUtil.money(fullPayout)));
                    registry.save();
                    return false;
                }
                effectivePlan = buildPartialPlan(state, definition, headroom);
                if (effectivePlan.itemCount <= 0L || effectivePlan.baseValue <= 0.0D) {
                    scheduleRetryIfConfigured(state, definition, now);
                    registry.save();
                    return false;
                }
            }

            // The booster is read only for the message variables; the payout below applies it
            // again through payoutFor.
            double booster = gens.moneyBooster(state.owner);
            double payout = payoutFor(state.owner, definition, effectivePlan.baseValue);
            // The payout is recomputed from the effective plan, so a partial sale pays only for
            // what it removes.
            if (payout <= 0.0D || !Double.isFinite(payout)) return false;

            // The snapshot is a deep copy, taken so that a failed save or deposit can put the
            // buffer back exactly as it was.
            List<ItemStack> before = snapshot(state);
            // Persist virtual removal before Vault deposit. If data.yml cannot be saved,
            // the payout is not attempted and the items are restored.
            applyRemoval(state, effectivePlan);
            if (!registry.save()) {
                restoreVirtual(state, before);
                registry.save();
                plugin.getLogger().severe("Sale aborted because data.yml could not be saved. serial=" + state.serial);
                return false;
            }

            EconomyBridge.DepositResult deposit = economy.deposit(state.owner, payout);
            if (!deposit.success()) {
                restoreVirtual(state, before);
                registry.save();
                scheduleRetryIfConfigured(state, definition, now);
                plugin.getLogger().warning("Vault payout rejected. serial=" + state.serial + ", amount=" + TextUtil.money(payout) + ", reason=" + deposit.error());
                sendOnline(state.owner, "economy-error", Map.of("%money%", TextUtil.money(payout)));
                if (menu != null) menu.refresh(state.serial);
                updateHologram(state, now);
                return false;
            }

            // Quotes are committed only after Vault accepted the payout.
            for (SaleEntry entry : effectivePlan.entries) entry.quote.commitSafely();
            state.totalSold += effectivePlan.itemCount;
            state.totalEarned += payout;
            registry.save();

            Map<String, String> vars = Map.of(
                "%items%", TextUtil.grouped(effectivePlan.itemCount),
                "%money%", TextUtil.money(payout),
                "%chest_multiplier%", TextUtil.multiplier(definition.multiplier()),
                "%money_booster%", TextUtil.multiplier(booster),
                "%effective_multiplier%", TextUtil.multiplier(definition.multiplier() * booster)
            );
            if (config.announceSale()) sendOnline(state.owner, "sold", vars);
            if (effectivePlan.partial) {
                sendOnline(state.owner, "economy-cap-partial", Map.of("%money%", TextUtil.money(payout)));
            }
            if (menu != null) menu.refresh(state.serial);
            updateHologram(state, now);
            return true;
        } catch (Throwable throwable) {
            plugin.getLogger().severe("Unexpected sale error for serial " + state.serial + ": " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
            throwable.printStackTrace();
            return false;
        } finally {
            saleLocks.remove(state.serial);
        }
    }

    /**
     * Quotes each non-empty buffer slot for its full amount; unsellable items are skipped and stay
     * in the buffer.
     */
    private SalePlan buildFullPlan(SellChestState state) {
        List<SaleEntry> entries = new ArrayList<>();
        long items = 0L;
        double base = 0.0D;
        for (int slot = 0; slot < state.size(); slot++) {
            ItemStack item = state.get(slot);
            if (item == null || item.getType().isAir() || item.getAmount() <= 0) continue;
            PriceResolver.Quote quote = prices.quote(state.owner, item);
            if (!quote.sellable()) continue;
            entries.add(new SaleEntry(slot, item.getAmount(), quote));
            items += item.getAmount();
            base += quote.baseValue();
        }
        return new SalePlan(entries, items, base, false);
    }

    /**
     * Greedy in slot order: each slot gets the largest amount that still fits the headroom
     * together with what is already planned. Planning stops once the payout is within 0.5 of the
     * headroom. Slots where even one item does not fit are skipped, so later cheaper items can
     * still fill the gap.
     */
    private SalePlan buildPartialPlan(SellChestState state, SellChestDefinition definition, double headroom) {
        List<SaleEntry> entries = new ArrayList<>();
        long items = 0L;
        double base = 0.0D;
        for (int slot = 0; slot < state.size(); slot++) {
            ItemStack item = state.get(slot);
            if (item == null || item.getType().isAir() || item.getAmount() <= 0) continue;
            int bestAmount = maxAmountThatFits(state.owner, definition, item, base, headroom);
            if (bestAmount <= 0) continue;
            ItemStack probe = item.clone();
            probe.setAmount(bestAmount);
            PriceResolver.Quote quote = prices.quote(state.owner, probe);
            if (!quote.sellable()) continue;
            entries.add(new SaleEntry(slot, bestAmount, quote));
            items += bestAmount;
            base += quote.baseValue();
            double currentPayout = payoutFor(state.owner, definition, base);
            if (currentPayout >= headroom - 0.5D) break;
        }
        return new SalePlan(entries, items, base, true);
    }

    /**
     * Binary search that assumes payout grows with amount; an unsellable quote counts as too many.
     * Example: 64 items where at most 20 fit probes 32, 16, 24, 20, 22 and 21, then returns 20.
     */
    private int maxAmountThatFits(UUID player, SellChestDefinition definition, ItemStack item, double baseSoFar, double headroom) {
        int lo = 1, hi = item.getAmount(), best = 0;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            ItemStack probe = item.clone();
            probe.setAmount(mid);
            PriceResolver.Quote quote = prices.quote(player, probe);
            if (!quote.sellable()) { hi = mid - 1; continue; }
            double payout = payoutFor(player, definition, baseSoFar + quote.baseValue());
            if (payout <= headroom + 0.0001D) { best = mid; lo = mid + 1; }
            else hi = mid - 1;
        }
        return best;
    }

    /**
     * The chest multiplier is applied and the result rounded by TextUtil.roundMoney before the
     * owner's booster is applied, for example base 100 with multiplier 1.5 gives 150 before the
     * booster.
     */
    private double payoutFor(UUID player, SellChestDefinition definition, double base) {
        double chestAdjusted = TextUtil.roundMoney(base * definition.multiplier());
        return gens.applyMoneyBooster(player, chestAdjusted);
    }

    private List<ItemStack> snapshot(SellChestState state) {
        List<ItemStack> result = new ArrayList<>(state.size());
        for (ItemStack item : state.raw()) result.add(item == null ? null : item.clone());
        return result;
    }

    /**
     * Subtracts each planned amount from its slot and clears the slot when nothing remains; slots
     * emptied in the meantime are skipped.
     */
    private void applyRemoval(SellChestState state, SalePlan plan) {
        for (SaleEntry entry : plan.entries) {
            ItemStack stored = state.get(entry.slot);
            if (stored == null || stored.getType().isAir()) continue;
            int amount = stored.getAmount() - entry.amount;
            if (amount <= 0) state.set(entry.slot, null);
            else { stored.setAmount(amount); state.set(entry.slot, stored); }
        }
    }

    /**
     * Capacity is ensured first so every snapshot slot exists; each slot is then overwritten,
     * including empty ones.
     */
    private void restoreVirtual(SellChestState state, List<ItemStack> snapshot) {
        state.ensureCapacity(snapshot.size());
        for (int i = 0; i < snapshot.size(); i++) state.set(i, snapshot.get(i));
    }

    /**
     * With retries enabled, the next attempt is set to now plus the retry delay; otherwise the
     * time is pushed one interval ahead only if it is already due, which matters for manual sales
     * that did not reschedule.
     */
    private void scheduleRetryIfConfigured(SellChestState state, SellChestDefinition definition, long now) {
        if (config.retryOnErrorEnabled()) state.nextSaleAt = now + config.retryMillis();
        else if (state.nextSaleAt <= now) state.nextSaleAt = now + definition.intervalMillis();
    }

    /**
     * Checks that the chunk is loaded without loading it, so callers can skip touching blocks in
     * unloaded areas.
     */
    private boolean isLoaded(SellChestState state) {
        if (state.location == null) return false;
        World world = Bukkit.getWorld(state.location.worldId());
        return world != null && world.isChunkLoaded(state.location.chunkX(), state.location.chunkZ());
    }

    /**
     * Scans only chests in loaded chunks. A location that is no longer a container is unplaced,
     * which keeps the virtual contents for recovery; a surviving one has its block markers
     * rewritten.
     */
    void repairLoadedLocations() {
        boolean changed = false;
        for (SellChestState state : registry.all()) {
            if (state.location == null || !isLoaded(state)) continue;
            Block block = state.location.block();
            if (block == null || !(block.getState() instanceof Container)) {
                plugin.getLogger().warning("Orphaned SellChest detected at " + state.location + "; serial=" + state.serial + ". Virtual contents were preserved for /sellchest recover.");
                registry.unplace(state);
                removeHologram(state.serial);
                changed = true;
            }
            else markBlock(block, state);
        }
        if (changed) registry.save();
    }

    /**
     * Same check as repairLoadedLocations, limited to one chunk and using the world's block
     * directly.
     */
    void repairChunk(World world, int chunkX, int chunkZ) {
        boolean changed = false;
        for (SellChestState state : registry.all()) {
            if (state.location == null || !state.location.worldId().equals(world.getUID())) continue;
            if (state.location.chunkX() != chunkX || state.location.chunkZ() != chunkZ) continue;
            Block block = world.getBlockAt(state.location.x(), state.location.y(), state.location.z());
            if (block.getState() instanceof Container) { markBlock(block, state); continue; }
            registry.unplace(state);
            removeHologram(state.serial);
            plugin.getLogger().warning("SellChest block missing after chunk load; serial " + state.serial + " is now recoverable.");
            changed = true;
        }
        if (changed) registry.save();
    }

    /**
     * Removes only the displays; the chests stay placed and hologramTick respawns displays once
     * the chunk is loaded again.
     */
    void removeHologramsInChunk(World world, int chunkX, int chunkZ) {
        for (SellChestState state : registry.all()) {
            if (state.location == null || !state.location.worldId().equals(world.getUID())) continue;
            if (state.location.chunkX() == chunkX && state.location.chunkZ() == chunkZ) removeHologram(state.serial);
        }
    }

    /**
     * Writes serial, type and owner (when set) so state(Block) can find the chest from the block
     * alone; update(true, false) forces the write without a physics update.
     */
    private void markBlock(Block block, SellChestState state) {
        if (!(block.getState() instanceof TileState tile)) return;
        PersistentDataContainer pdc = tile.getPersistentDataContainer();
        pdc.set(blockSerialKey, PersistentDataType.STRING, state.serial.toString());
        pdc.set(blockTypeKey, PersistentDataType.STRING, state.typeId);
        if (state.owner != null) pdc.set(blockOwnerKey, PersistentDataType.STRING, state.owner.toString());
        tile.update(true, false);
    }

    /**
     * Chests that are unplaced or in unloaded chunks lose their display; missing blocks are
     * unplaced, and the registry is saved only if that happened.
     */
    private void hologramTick() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (SellChestState state : registry.all()) {
            if (state.location == null || !isLoaded(state)) { removeHologram(state.serial); continue; }
            if (!verifyPlacementIfLoaded(state)) { changed = true; continue; }
            updateHologram(state, now);
        }
        if (changed) registry.save();
    }

    /**
     * Returns true when the chunk is not loaded, since the block cannot be checked without loading
     * it. It returns false and unplaces the state when the block is no longer a container.
     */
    private boolean verifyPlacementIfLoaded(SellChestState state) {
        if (state == null || state.location == null) return false;
        if (!isLoaded(state)) return true;
        Block block = state.location.block();
        if (block != null && block.getState() instanceof Container) return true;
        plugin.getLogger().warning("SellChest physical block disappeared; serial=" + state.serial + " is now recoverable. Virtual contents were preserved.");
        registry.unplace(state);
        removeHologram(state.serial);
        return false;
    }

    /**
     * Reuses the existing display and spawns a new one only when it is missing or invalid; any
     * condition that prevents showing it removes the old one instead.
     */
    private void updateHologram(SellChestState state, long now) {
        if (!config.hologramEnabled() || state.location == null || state.owner == null) { removeHologram(state.serial); return; }
        SellChestDefinition definition = config.definition(state.typeId);
        if (definition == null || !isLoaded(state)) { removeHologram(state.serial); return; }
        Block block = state.location.block();
        if (block == null || !(block.getState() instanceof Container)) { removeHologram(state.serial); return; }
        Location location = new Location(block.getWorld(), block.getX() + 0.5D, block.getY() + config.hologramHeight(), block.getZ() + 0.5D);
        TextDisplay display = holograms.get(state.serial);
        if (display == null || !display.isValid()) {
            display = location.getWorld().spawn(location, TextDisplay.class);
            display.setPersistent(false);
            display.setBillboard(Display.Billboard.CENTER);
            display.setShadowed(config.hologramShadow());
            display.setSeeThrough(config.hologramSeeThrough());
            display.setDefaultBackground(false);
            holograms.put(state.serial, display);
        }
        OfflinePlayer offline = Bukkit.getOfflinePlayer(state.owner);
        // Owners without a known name are shown by the first eight characters of their UUID.
        String owner = offline.getName() == null ? state.owner.toString().substring(0, 8) : offline.getName();
        double booster = gens.moneyBooster(state.owner);
        // The larger of the configured capacity and the current buffer size is shown, since a
        // buffer grown under an older, larger capacity keeps its size.
        int capacity = Math.max(definition.capacity(config.slotsPerPage()), state.size());
        Map<String, String> vars = new HashMap<>();
        vars.put("%chest_name%", TextUtil.color(definition.name()));
        vars.put("%owner%", owner);
        vars.put("%used_slots%", String.valueOf(state.usedSlots()));
        vars.put("%capacity_slots%", String.valueOf(capacity));
        vars.put("%items%", TextUtil.grouped(state.itemCount()));
        vars.put("%next_sale%", TextUtil.seconds(Math.max(0L, state.nextSaleAt - now)));
        vars.put("%chest_multiplier%", TextUtil.multiplier(definition.multiplier()));
        vars.put("%money_booster%", TextUtil.multiplier(booster));
        vars.put("%effective_multiplier%", TextUtil.multiplier(definition.multiplier() * booster));
        display.setText(TextUtil.color(String.join("\n", TextUtil.replace(config.hologramLines(), vars))));
    }

    private void removeHologram(UUID serial) {
        TextDisplay display = holograms.remove(serial);
        if (display != null && display.isValid()) display.remove();
    }

    /**
     * Values of zero or below leave the item unchanged; the reflective call is skipped quietly
     * where the method does not exist.
     */
    private void applyCustomModel(ItemMeta meta, int data) {
        if (data <= 0) return;
        try {
            ItemMeta.class.getMethod("setCustomModelData", Integer.class).invoke(meta, data);
        } catch (Throwable ignored) {
            // Method may be unavailable on this server API; called by reflection.
        }
    }

    /**
     * Applied for both true and false, so a false value explicitly turns the glint off where the
     * method exists.
     */
    private void applyGlow(ItemMeta meta, boolean glow) {
        try {
            ItemMeta.class.getMethod("setEnchantmentGlintOverride", Boolean.class).invoke(meta, glow);
        } catch (Throwable ignored) {
            // Server APIs without the glint override are skipped.
        }
    }

    /**
     * A null id gets a neutral 1.0 booster instead of asking the bridge.
     */
    double moneyBooster(UUID uuid) {
        return uuid == null ? 1.0D : gens.moneyBooster(uuid);
    }

    boolean economyAvailable() {
        return economy.available();
    }

    String economyProvider() {
        return economy.providerName();
    }

    double economyMaxBalance() {
        return economy.maxBalance();
    }

    /**
     * Counts only items the owner could sell now; a state without an owner counts as zero.
     */
    long sellableItemCount(SellChestState state) {
        if (state == null || state.owner == null) return 0L;
        long total = 0L;
        for (ItemStack item : state.raw()) {
            if (item == null || item.getType().isAir()) continue;
            if (prices.quote(state.owner, item).sellable()) total += item.getAmount();
        }
        return total;
    }

    /**
     * Only unplaced chests with a known type can be recovered; the item reuses the serial so the
     * preserved contents come back with it.
     */
    ItemStack recoveryItem(SellChestState state) {
        if (state == null || state.location != null) return null;
        SellChestDefinition definition = config.definition(state.typeId);
        if (definition == null) return null;
        return createItemWithSerial(definition, state.serial);
    }

    void send(Player player, String key, Map<String, String> vars) {
        player.sendMessage(config.message(key, vars));
    }

    /**
     * Owners who are offline get no message; nothing is queued for later.
     */
    private void sendOnline(UUID uuid, String key, Map<String, String> vars) {
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) send(player, key, vars);
    }
}
