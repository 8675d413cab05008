// Stand-in for the Paper server API (stubs/, not in the jar): only what OPShield calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * A section of a configuration; paths are keys joined with '.'.
 */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    ConfigurationSection getConfigurationSection(String path);

    int getInt(String path);

    long getLong(String path);

    List<?> getList(String path);
}
