// Stand-in for a Paper server's online player (stubs/, not in the jar).
package standin;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/**
 * A player that joined through a console line: no world, only name, address, op state and
 * permissions.
 */
public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final InetSocketAddress address;
    final Set<String> grants = ConcurrentHashMap.newKeySet();

    StandInPlayer(StandInServer server, String name, InetSocketAddress address) {
        this.server  = server;
        this.name    = name;
        this.address = address;
    }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUniqueId() { return StandInServer.offlineUuid(name); }

    @Override
    public InetSocketAddress getAddress() { return address; }

    @Override
    public boolean isOp() { return server.isOp(name); }

    @Override
    public void setOp(boolean value) { server.setOp(name, value); }

    @Override
    public boolean hasPermission(String node) { return server.hasPermission(this, node); }

    @Override
    public void sendMessage(Component message) {
        server.print("[to " + name + "] " + StandInServer.text(message));
    }

    @Override
    public void kick(Component message) { server.kick(this, message); }
}
