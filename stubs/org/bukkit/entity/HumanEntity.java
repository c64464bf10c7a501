// Stand-in for the Paper server API (stubs/).
package org.bukkit.entity;

public interface HumanEntity {
    String getName();
}
