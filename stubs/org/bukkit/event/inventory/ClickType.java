// Stand-in for the Paper server API (stubs/).
package org.bukkit.event.inventory;

public enum ClickType { LEFT, RIGHT, SHIFT_LEFT, SHIFT_RIGHT, DOUBLE_CLICK, NUMBER_KEY, SWAP_OFFHAND, DROP, CONTROL_DROP }
