// Stand-in for the Paper server API (stubs/, not in the jar): only what OPShield calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/**
 * A command with a name and aliases.
 */
public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();

    protected Command(String name) {
        this.name = name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public String getName() { return name; }

    public List<String> getAliases() { return aliases; }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }
}
