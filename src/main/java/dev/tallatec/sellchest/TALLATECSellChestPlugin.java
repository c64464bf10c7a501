/*
 * Starts and wires the sell-chest plugin. onEnable copies default files, loads config and money
 * formatting, then builds the components in dependency order: gens before prices, the registry
 * loaded before the service, and the menu created after the service and then handed back to it. It
 * registers the listener and command and starts the service last. reloadPlugin() reloads the same
 * objects in place, resizes stored chests, and reschedules and saves them. onDisable shuts the
 * menu down and stops the service, or saves the registry directly if no service was built.
 */
package dev.tallatec.sellchest;

import java.io.File;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class TALLATECSellChestPlugin extends JavaPlugin {
    private SellChestConfig config;
    private GensBridge gens;
    private EconomyBridge economy;
    private PriceResolver prices;
    private SellChestRegistry registry;
    private SellChestService service;
    private SellChestMenu menu;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Files are copied only when absent, so a user's edited files are never overwritten.
        saveIfMissing("chests.yml");
        saveIfMissing("messages.yml");
        saveIfMissing("prices.yml");

        config = new SellChestConfig(this);
        config.reload();
        // Formatting is configured before any component is built, so all money text uses the
        // loaded settings.
        TextUtil.configure(
                config.thousandsSeparator(),
                config.currencySymbol(),
                config.currencySymbolAfter()
        );

        gens = new GensBridge(this, config);
        // Gens prices are loaded before PriceResolver is built, because its constructor logs gens
        // availability.
        gens.reload();

        economy = new EconomyBridge(this, config);
        economy.hook();

        prices = new PriceResolver(this, config, gens);

        registry = new SellChestRegistry(this, config);
        registry.load();

        service = new SellChestService(this, config, registry, gens, economy, prices);
        // Schedules are repaired from the loaded registry before the menu and listeners exist.
        service.repairSchedules();

        menu = new SellChestMenu(this, config, registry, service);
        // The menu needs the service and the service needs the menu, so they are wired in two
        // steps.
        service.menu(menu);

        getServer().getPluginManager().registerEvents(new SellChestListener(config, service, menu), this);
        SellChestCommand command = new SellChestCommand(this, config, registry, service, prices, economy);
        PluginCommand commandEntry = getCommand("sellchest");
        // Without the command the plugin disables itself before the service starts, leaving no
        // running tasks.
        if (commandEntry == null) {
            getLogger().severe("plugin.yml does not define /sellchest. Disabling plugin to avoid a half-loaded state.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        commandEntry.setExecutor(command);
        commandEntry.setTabCompleter(command);

        service.start();
        getLogger().info("TALLATEC SellChest v" + getDescription().getVersion() + " enabled with " + config.definitions().size() + " chest type(s).");
        if (!economy.available()) {
            getLogger().warning("No Vault economy provider is currently available. Chests will keep items instead of deleting them.");
        }
    }

    @Override
    public void onDisable() {
        if (menu != null) menu.shutdown();
        if (service != null) service.stop();
        else if (registry != null) registry.save();
    }

    void reloadPlugin() {
        // Menus are closed first, so none stay open on layouts from the old config.
        if (menu != null) menu.closeAll();
        config.reload();
        TextUtil.configure(
                config.thousandsSeparator(),
                config.currencySymbol(),
                config.currencySymbolAfter()
        );
        gens.reload();
        economy.hook();
        prices.reload();
        for (SellChestState state : registry.all()) {
            SellChestDefinition definition = config.definition(state.typeId);
            // Each stored chest grows to its type's new capacity; chests whose type is no longer
            // defined are left unchanged.
            if (definition != null) state.ensureCapacity(definition.capacity(config.slotsPerPage()));
        }
        service.repairSchedules();
        service.restartTasks();
        // Saving last keeps the capacity changes made above.
        registry.save();
    }

    private void saveIfMissing(String name) {
        File file = new File(getDataFolder(), name);
        if (!file.exists()) saveResource(name, false);
    }
}
