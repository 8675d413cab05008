// Stand-in for the Paper server API (stubs/, not in the jar): only what OPShield calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.MemorySection;

/**
 * A configuration that is saved to a file.
 */
public abstract class FileConfiguration extends MemorySection {
    public abstract String saveToString();

    /**
     * Writes the configuration as UTF-8, creating missing parent folders.
     */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
