// Stand-in for the Paper server API (stubs/): the console holds every permission and prints what
// it is sent, without colour codes.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;

public class ConsoleCommandSender implements CommandSender {
    private final List<String> messages = new ArrayList<>();

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println(ChatColor.stripColor(message));
    }

    @Override public boolean hasPermission(String node) { return true; }
    @Override public String getName() { return "CONSOLE"; }

    /** Host: every message the console received. */
    public List<String> getMessages() { return messages; }
}
