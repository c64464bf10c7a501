/*
 * Handles the sellchest command. onCommand lowercases the first argument and hands off to one
 * handler per subcommand. Each handler checks its own permission node first and replies through
 * config message keys filled from placeholder maps. Handlers that act on a placed chest find it
 * from the block the player is looking at, through the service. Items that are handed out go into
 * the target's inventory, and anything that does not fit is dropped at their feet. Tab completion
 * offers subcommands, online player names, type ids and unplaced serials, filtered by
 * case-insensitive prefix.
 */
package dev.tallatec.sellchest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The collaborators are set once in the constructor and never reassigned here, so a reload goes
 * through plugin.reloadPlugin rather than swapping these references.
 */
final class SellChestCommand implements CommandExecutor, TabCompleter {
    private final TALLATECSellChestPlugin plugin;
    private final SellChestConfig config;
    private final SellChestRegistry registry;
    private final SellChestService service;
    private final PriceResolver prices;
    private final EconomyBridge economy;

    SellChestCommand(TALLATECSellChestPlugin plugin, SellChestConfig config, SellChestRegistry registry, SellChestService service, PriceResolver prices, EconomyBridge economy) {
        this.plugin = plugin; this.config = config; this.registry = registry; this.service = service; this.prices = prices; this.economy = economy;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The method returns true on every path, including unknown input, so Bukkit never prints
        // the command's usage string. Unknown input shows help instead.
        if (args.length == 0) { help(sender); return true; }
        // Lowercasing with Locale.ROOT makes matching independent of the server locale, so "GIVE"
        // and "give" both reach give.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "give" -> give(sender, args);
            case "list" -> list(sender);
            case "reload" -> reload(sender);
            case "info" -> info(sender);
            case "forcesell" -> forceSell(sender);
            case "diagnose", "diagnostics" -> diagnose(sender);
            case "price" -> price(sender);
            case "recover" -> recover(sender, args);
            default -> help(sender);
        }
        return true;
    }

    private void help(CommandSender sender) {
        // Help needs either the use or the admin node, and it prints the whole configured list
        // without filtering lines by permission.
        if (!sender.hasPermission("tallatec.sellchest.use") && !sender.hasPermission("tallatec.sellchest.admin")) { send(sender, "no-permission", Map.of()); return; }
        for (String line : config.messageList("help")) sender.sendMessage(line);
    }

    private void give(CommandSender sender, String[] args) {
        if (!sender.hasPermission("tallatec.sellchest.admin.give")) { send(sender, "no-permission", Map.of()); return; }
        // The player and the type are required and the amount is optional, so "give Steve" is
        // rejected with the usage line.
        if (args.length < 3) { sender.sendMessage(TextUtil.color("&cUsage: /sellchest give <player> <type> [amount]")); return; }
        // getPlayerExact matches only an online player by full name, not by prefix, so offline or
        // partial names end in player-not-found.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) { send(sender, "player-not-found", Map.of()); return; }
        SellChestDefinition definition = config.definition(args[2]);
        // A disabled type is refused with the same message as an unknown one, so neither can be
        // handed out.
        if (definition == null || !definition.enabled()) { send(sender, "invalid-type", Map.of("%type%", args[2])); return; }
        int amount = 1;
        if (args.length > 3) {
            // The amount must parse as an int and fall within 1 to 64. For example "0", "65" and
            // "abc" all produce invalid-amount.
            try { amount = Integer.parseInt(args[3]); } catch (NumberFormatException exception) { send(sender, "invalid-amount", Map.of()); return; }
            if (amount < 1 || amount > 64) { send(sender, "invalid-amount", Map.of()); return; }
        }
        // Each pass builds a separate item with createItem instead of one stack of the amount.
        // addItem returns whatever did not fit, and that is dropped at the player's location so a
        // full inventory loses nothing.
        for (int i = 0; i < amount; i++) {
            ItemStack item = service.createItem(definition);
            for (ItemStack leftover : target.getInventory().addItem(item).values()) target.getWorld().dropItemNaturally(target.getLocation(), leftover);
        }
        // One placeholder map serves both the sender's confirmation and the recipient's notice.
        // The chest name is colour-translated before it is substituted.
        Map<String, String> placeholders = Map.of("%amount%", String.valueOf(amount), "%chest%", TextUtil.color(definition.name()), "%player%", target.getName());
        send(sender, "chest-given", placeholders);
        service.send(target, "chest-received", placeholders);
    }

    private void list(CommandSender sender) {
        if (!sender.hasPermission("tallatec.sellchest.admin.list")) { send(sender, "no-permission", Map.of()); return; }
        sender.sendMessage(TextUtil.color("&6&lTALLATEC SellChest &8- &fConfigured chest types"));
        for (SellChestDefinition definition : config.definitions()) {
            // Capacity is computed from the configured slots per page. The interval uses integer
            // division, so 90500 ms is shown as 90s.
            sender.sendMessage(TextUtil.color("&8- &e" + definition.id() + " &7| &f" + definition.capacity(config.slotsPerPage()) + " slots &7| &a" + TextUtil.multiplier(definition.multiplier()) + "x &7| &e" + definition.intervalMillis() / 1000L + "s" + (definition.enabled() ? " &aENABLED" : " &cDISABLED")));
        }
    }

    private void reload(CommandSender sender) {
        if (!sender.hasPermission("tallatec.sellchest.admin.reload")) { send(sender, "no-permission", Map.of()); return; }
        plugin.reloadPlugin();
        send(sender, "reloaded", Map.of());
    }

    private void info(CommandSender sender) {
        if (!sender.hasPermission("tallatec.sellchest.admin.info")) { send(sender, "no-permission", Map.of()); return; }
        // Console senders are refused because the chest is found from the sender's line of sight.
        if (!(sender instanceof Player player)) { sender.sendMessage("This command requires an in-game target block."); return; }
        SellChestState state = target(player);
        if (state == null) { send(sender, "look-at-chest", Map.of()); return; }
        // The definition can be null when the stored type id no longer matches a configured type.
        SellChestDefinition definition = config.definition(state.typeId);
        sender.sendMessage(TextUtil.color("&6&lTALLATEC SellChest Info"));
        sender.sendMessage(TextUtil.color("&7Serial: &f" + state.serial));
        sender.sendMessage(TextUtil.color("&7Type: &f" + state.typeId));
        sender.sendMessage(TextUtil.color("&7Owner: &f" + state.owner));
        // With a definition, the total is the larger of the stored size and the configured
        // capacity; without one it is the stored size. For example, 10 used, size 54 and capacity
        // 108 show "10/108".
        sender.sendMessage(TextUtil.color("&7Storage: &f" + state.usedSlots() + "/" + (definition == null ? state.size() : Math.max(state.size(), definition.capacity(config.slotsPerPage())))));
        sender.sendMessage(TextUtil.color("&7Items: &f" + TextUtil.grouped(state.itemCount()) + " &8(&e" + TextUtil.grouped(service.sellableItemCount(state)) + " sellable&8)"));
        sender.sendMessage(TextUtil.color("&7Total sold: &f" + TextUtil.grouped(state.totalSold)));
        sender.sendMessage(TextUtil.color("&7Total earned: &f" + TextUtil.money(state.totalEarned)));
        // The remaining time is nextSaleAt minus the current wall-clock time, formatted by
        // TextUtil.seconds.
        sender.sendMessage(TextUtil.color("&7Next sale: &f" + TextUtil.seconds(state.nextSaleAt - System.currentTimeMillis()) + "s"));
        sender.sendMessage(TextUtil.color("&7Economy: " + (service.economyAvailable() ? "&aOK &8(" + service.economyProvider() + "&8)" : "&cNOT AVAILABLE")));
    }

    private void forceSell(CommandSender sender) {
        if (!sender.hasPermission("tallatec.sellchest.admin.forcesell")) { send(sender, "no-permission", Map.of()); return; }
        if (!(sender instanceof Player player)) { sender.sendMessage("This command requires an in-game target block."); return; }
        SellChestState state = target(player);
        if (state == null) { send(sender, "look-at-chest", Map.of()); return; }
        // The boolean from service.forceSell alone picks the success or failure message.
        if (service.forceSell(state)) send(sender, "forced-sale", Map.of()); else send(sender, "forced-sale-failed", Map.of());
    }

    private void diagnose(CommandSender sender) {
        if (!sender.hasPermission("tallatec.sellchest.admin.diagnose")) { send(sender, "no-permission", Map.of()); return; }
        int placed = 0, orphaned = 0;
        // A record with a null location counts as recoverable or unplaced and any other as placed.
        // This is the same test recover uses to allow reissuing a chest.
        for (SellChestState state : registry.all()) { if (state.location == null) orphaned++; else placed++; }
        sender.sendMessage(TextUtil.color("&6&lTALLATEC SellChest Diagnostics"));
        sender.sendMessage(TextUtil.color("&7Version: &f" + plugin.getDescription().getVersion()));
        sender.sendMessage(TextUtil.color("&7Paper target: &f1.21.11 / Java 21"));
        sender.sendMessage(TextUtil.color("&7Chest types: &f" + config.definitions().size()));
        sender.sendMessage(TextUtil.color("&7Registry: &f" + registry.all().size() + " records &8(&a" + placed + " placed&8, &e" + orphaned + " recoverable/unplaced&8)"));
        sender.sendMessage(TextUtil.color("&7Vault: " + (economy.available() ? "&aCONNECTED &8(" + economy.providerName() + "&8)" : "&cMISSING")));
        double max = economy.maxBalance();
        // A non-positive maximum balance is reported as none or unknown rather than as a number.
        sender.sendMessage(TextUtil.color("&7Detected max balance: &f" + (max > 0 ? TextUtil.money(max) : "none/unknown")));
        sender.sendMessage(TextUtil.color("&7Price providers: &f" + prices.providerSummary()));
        if (config.validationWarnings().isEmpty()) sender.sendMessage(TextUtil.color("&7Config validation: &aOK"));
        else {
            sender.sendMessage(TextUtil.color("&7Config validation: &e" + config.validationWarnings().size() + " warning(s)"));
            // Each validation warning gets its own line after the count.
            for (String warning : config.validationWarnings()) sender.sendMessage(TextUtil.color("&8- &e" + warning));
        }
    }

    private void price(CommandSender sender) {
        if (!sender.hasPermission("tallatec.sellchest.admin.price")) { send(sender, "no-permission", Map.of()); return; }
        if (!(sender instanceof Player player)) { sender.sendMessage("Hold an item in-game and use /sellchest price."); return; }
        // The main-hand item is passed to quote as is, and quote alone decides whether it is
        // sellable.
        ItemStack item = player.getInventory().getItemInMainHand();
        PriceResolver.Quote quote = prices.quote(player.getUniqueId(), item);
        if (!quote.sellable()) { send(sender, "price-none", Map.of()); return; }
        // The amount shown is the held stack size, while the value is the quote's baseValue
        // formatted as money.
        send(sender, "price-result", Map.of("%source%", quote.source(), "%value%", TextUtil.money(quote.baseValue()), "%amount%", String.valueOf(item.getAmount())));
    }

    private void recover(CommandSender sender, String[] args) {
        if (!sender.hasPermission("tallatec.sellchest.admin.recover")) { send(sender, "no-permission", Map.of()); return; }
        if (args.length < 3) { sender.sendMessage(TextUtil.color("&cUsage: /sellchest recover <serial> <player>")); return; }
        UUID serial;
        // A malformed UUID gets the same serial-not-found reply as a well-formed serial missing
        // from the registry.
        try { serial = UUID.fromString(args[1]); } catch (IllegalArgumentException exception) { send(sender, "serial-not-found", Map.of("%serial%", args[1])); return; }
        SellChestState state = registry.get(serial);
        if (state == null) { send(sender, "serial-not-found", Map.of("%serial%", args[1])); return; }
        // Only records without a location can be recovered, and a record that still has a location
        // is refused with recovery-active.
        if (state.location != null) { send(sender, "recovery-active", Map.of()); return; }
        Player target = Bukkit.getPlayerExact(args[2]);
        if (target == null) { send(sender, "player-not-found", Map.of()); return; }
        ItemStack item = service.recoveryItem(state);
        // When the service cannot build a recovery item, the stored type id is reported as
        // invalid-type.
        if (item == null) { send(sender, "invalid-type", Map.of("%type%", state.typeId)); return; }
        // The recovered item is a single addItem call, and any overflow is dropped at the target's
        // location, as in give.
        for (ItemStack leftover : target.getInventory().addItem(item).values()) target.getWorld().dropItemNaturally(target.getLocation(), leftover);
        send(sender, "recovery-given", Map.of("%serial%", serial.toString(), "%player%", target.getName()));
    }

    private SellChestState target(Player player) {
        // getTargetBlockExact looks up to 6 blocks along the player's view. The state the service
        // returns for that block is used, and null means no sell chest was found.
        return service.state(player.getTargetBlockExact(6));
    }

    /**
     * Every keyed reply goes through config.message with the given placeholders, so the wording
     * lives in configuration.
     */
    private void send(CommandSender sender, String key, Map<String, String> placeholders) { sender.sendMessage(config.message(key, placeholders)); }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completion does not check permissions, so the full subcommand list is offered to any
        // sender.
        if (args.length == 1) return filter(List.of("give", "list", "info", "forcesell", "price", "diagnose", "recover", "reload"), args[0]);
        if (args.length == 2 && args[0].equalsIgnoreCase("give")) { List<String> players = new ArrayList<>(); for (Player player : Bukkit.getOnlinePlayers()) players.add(player.getName()); return filter(players, args[1]); }
        if (args.length == 3 && args[0].equalsIgnoreCase("give")) { List<String> types = new ArrayList<>(); for (SellChestDefinition definition : config.definitions()) types.add(definition.id()); return filter(types, args[2]); }
        // Recover suggests only orphaned serials, which matches the null-location rule that
        // recover enforces.
        if (args.length == 2 && args[0].equalsIgnoreCase("recover")) { List<String> serials = new ArrayList<>(); for (SellChestState state : registry.orphaned()) serials.add(state.serial.toString()); return filter(serials, args[1]); }
        if (args.length == 3 && args[0].equalsIgnoreCase("recover")) { List<String> players = new ArrayList<>(); for (Player player : Bukkit.getOnlinePlayers()) players.add(player.getName()); return filter(players, args[2]); }
        // Returning an empty list instead of null stops Bukkit's default online-player suggestions
        // for any other position.
        return List.of();
    }

    private List<String> filter(Collection<String> values, String input) {
        // Matching is a case-insensitive prefix test, but the results keep their original casing.
        // An empty input matches every value.
        String lower = input.toLowerCase(Locale.ROOT); List<String> result = new ArrayList<>();
        for (String value : values) if (value.toLowerCase(Locale.ROOT).startsWith(lower)) result.add(value);
        return result;
    }
}
