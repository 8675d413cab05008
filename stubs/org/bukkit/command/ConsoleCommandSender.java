// Stand-in for the Paper server API (stubs/, not in the jar): only what OPShield calls.
package org.bukkit.command;

/**
 * The server console.
 */
public interface ConsoleCommandSender extends CommandSender {
}
