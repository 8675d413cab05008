// Stand-in for the Paper server API (stubs/, not in the jar): only what OPShield calls.
package org.bukkit.command;

/**
 * Runs a command.
 */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
