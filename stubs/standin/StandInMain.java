// The start (stubs/): runs the stand-in server in run/ with one world, one online player (op) and
// the stand-in Vault economy, loads and enables the plug-in from its plugin.yml, ticks 20 times a
// second, and runs each line typed on standard input as a console command until "stop" or the end
// of input, then disables the plug-in.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInMain {
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("run"));
        Player player = server.addPlayer("Steve", server.addWorld("world"));
        player.setOp(true);
        server.getServicesManager().register(Economy.class, new Economy());
        JavaPlugin plugin = server.loadPlugin();
        ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
        ticker.submit(() -> server.getPluginManager().enablePlugin(plugin)).get();
        ticker.scheduleAtFixedRate(server::tick, 50, 50, TimeUnit.MILLISECONDS);
        System.out.println("Online: " + player.getName() + ". Type a command such as \"sellchest list\", or \"stop\".");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (line.isBlank()) continue;
            String command = line.trim().replaceFirst("^/", "");
            // Commands run on the tick thread, as on a server's main thread.
            ticker.submit(() -> {
                if (!server.dispatchCommand(server.getConsoleSender(), command)) System.out.println("Unknown command.");
            }).get();
        }
        ticker.submit(() -> server.getPluginManager().disablePlugin(plugin)).get();
        ticker.shutdown();
    }
}
