// Stand-in for the Paper server API (stubs/, not in the jar): only what OPShield calls.
package org.bukkit;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The server a plug-in runs in.
 */
public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    OfflinePlayer getOfflinePlayer(String name);

    BanList getBanList(BanList.Type type);

    boolean dispatchCommand(CommandSender sender, String commandLine);

    ConsoleCommandSender getConsoleSender();

    /**
     * Sends the message to every player and the console; returns how many received it.
     */
    int broadcast(Component message);

    /**
     * The plug-in command with this name or alias, or null.
     */
    PluginCommand getPluginCommand(String name);
}
