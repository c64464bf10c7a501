// Stand-in for the Paper server API (stubs/): a display that keeps its text until removed.
package org.bukkit.entity;

import org.bukkit.Location;

public class TextDisplay extends Display {
    private String text = "";

    public TextDisplay(Location location) { super(location); }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public void setShadowed(boolean shadowed) {}
    public void setSeeThrough(boolean seeThrough) {}
    public void setDefaultBackground(boolean defaultBackground) {}
}
