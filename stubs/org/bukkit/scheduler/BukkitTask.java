// Stand-in for the Paper server API (stubs/, not in the jar): only what OPShield calls.
package org.bukkit.scheduler;

/**
 * A scheduled task.
 */
public interface BukkitTask {
    int getTaskId();
}
