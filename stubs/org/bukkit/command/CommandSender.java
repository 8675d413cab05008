// Stand-in for the Paper server API (stubs/, not in the jar): only what OPShield calls.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

/**
 * Anything that can run commands: a player or the console.
 */
public interface CommandSender {
    void sendMessage(Component message);

    String getName();

    boolean hasPermission(String name);
}
