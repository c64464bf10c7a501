// Stand-in for the gens plug-in (stubs/): a plug-in named HunGamersGens with the per-player money
// boosters its host sets.
package hungamers.gens;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;

public class HunGamersGens extends JavaPlugin {
    private final Map<UUID, Double> moneyBoosters = new HashMap<>();

    /** Host: the player's money booster, a multiplier. */
    public void setMoneyBooster(UUID player, double multiplier) { moneyBoosters.put(player, multiplier); }

    public double getMoneyBoosterMultiplier(UUID player) { return moneyBoosters.getOrDefault(player, 1D); }

    public double applyMoneyBooster(UUID player, double amount) { return amount * getMoneyBoosterMultiplier(player); }
}
