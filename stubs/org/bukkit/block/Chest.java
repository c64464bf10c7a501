// Stand-in for the Paper server API (stubs/).
package org.bukkit.block;

public class Chest extends Container {
    Chest(Block block) { super(block); }
}
