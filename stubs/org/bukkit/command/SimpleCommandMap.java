// Stand-in for the Paper server API (stubs/, not in the jar): only what OPShield calls.
package org.bukkit.command;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds commands by name, alias or "prefix:name", lowercased.
 */
public class SimpleCommandMap {
    private final Map<String, Command> knownCommands = new ConcurrentHashMap<>();

    /**
     * Registers the name and aliases where they are free, and always "prefix:label". Returns false
     * when the plain name was taken.
     */
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT);
        for (String alias : command.getAliases()) register(prefix, alias, command);
        return register(prefix, command.getName(), command);
    }

    private boolean register(String prefix, String label, Command command) {
        String key = label.toLowerCase(Locale.ROOT);
        knownCommands.put(prefix + ":" + key, command);
        return knownCommands.putIfAbsent(key, command) == null;
    }

    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Runs the line's command; false when no command has that label.
     */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        Command target = getCommand(parts[0]);
        if (target == null) return false;
        target.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }
}
