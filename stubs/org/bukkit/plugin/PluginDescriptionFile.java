// Stand-in for the Paper server API (stubs/). The name, version and commands of a plug-in.
package org.bukkit.plugin;

import java.util.List;

public class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final List<String> commands;

    public PluginDescriptionFile(String name, String version, List<String> commands) {
        this.name = name; this.version = version; this.commands = commands;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public List<String> getCommands() { return commands; }
}
