// Stand-in for the Paper server API (stubs/, not in the jar): only what OPShield calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/**
 * An online player.
 */
public interface Player extends OfflinePlayer, CommandSender {
    InetSocketAddress getAddress();

    void kick(Component message);

    boolean isOp();
}
