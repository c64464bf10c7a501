// Stand-in for the Paper server API (stubs/): an entity that shows something until remove().
package org.bukkit.entity;

import org.bukkit.Location;

public class Display {
    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    private final Location location;
    private boolean valid = true;

    Display(Location location) { this.location = location; }

    public Location getLocation() { return location; }
    public boolean isValid() { return valid; }
    public void remove() { valid = false; }
    public void setPersistent(boolean persistent) {}
    public void setBillboard(Billboard billboard) {}
}
