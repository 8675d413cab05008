// Stand-in for the Paper server API (stubs/, not in the jar): only what OPShield calls.
package org.bukkit.plugin;

/**
 * What plugin.yml says of a plug-in.
 */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name    = pluginName;
        this.version = pluginVersion;
        this.main    = mainClass;
    }

    public String getName() { return name; }

    public String getVersion() { return version; }

    public String getMain() { return main; }
}
