package dev.synozo.opshield.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Manages shadow-ban state with per-key escalation levels and
 * command-specific fake messages.
 *
 * <p>Each call to {@link #increment(String)} advances a counter for the key.
 * Level updates are atomic through {@link ConcurrentHashMap#merge}.</p>
 */
public final class ShadowBanManager {

    /** Supplies message text for a message key. */
    @FunctionalInterface
    public interface MessageProvider {
        String get(String key);
    }

    /**
     * Maps command names to the message key that should be used as the fake
     * response.
     *
     * <p>The order matters: entries earlier in this list are checked first via
     * {@code contains()}, so more specific names must appear before shorter ones
     * they would otherwise false-positive on (e.g. "stop" before "op").</p>
     */
    private static final Map<String, String> COMMAND_TO_MSG_KEY = new LinkedHashMap<>();

    static {
        // Most specific names before shorter overlapping ones.
        COMMAND_TO_MSG_KEY.put("inventory",  "shadow_fake_clear");
        COMMAND_TO_MSG_KEY.put("teleport",   "shadow_fake_tp");
        COMMAND_TO_MSG_KEY.put("gamemode",   "shadow_fake_gamemode");
        COMMAND_TO_MSG_KEY.put("pardon",     "shadow_fake_pardon");
        COMMAND_TO_MSG_KEY.put("effect",     "shadow_fake_effect");
        COMMAND_TO_MSG_KEY.put("reload",     "shadow_fake_reload");
        COMMAND_TO_MSG_KEY.put("clear",      "shadow_fake_clear");
        // "deop" must stay above "op"; otherwise "/deop" would get the op message.
        COMMAND_TO_MSG_KEY.put("deop",       "shadow_fake_deop");
        COMMAND_TO_MSG_KEY.put("give",       "shadow_fake_give");
        COMMAND_TO_MSG_KEY.put("kick",       "shadow_fake_kick");
        COMMAND_TO_MSG_KEY.put("stop",       "shadow_fake_stop");
        COMMAND_TO_MSG_KEY.put("kill",       "shadow_fake_kill");
        COMMAND_TO_MSG_KEY.put("ban",        "shadow_fake_ban");
        COMMAND_TO_MSG_KEY.put("die",        "shadow_fake_kill");   // alias
        COMMAND_TO_MSG_KEY.put("gm",         "shadow_fake_gamemode"); // alias
        COMMAND_TO_MSG_KEY.put("op",         "shadow_fake_op");
        COMMAND_TO_MSG_KEY.put("tp",         "shadow_fake_tp");
    }

    /** key → escalation level. */
    private final ConcurrentHashMap<String, Integer> levels = new ConcurrentHashMap<>();
    private final Logger logger;

    public ShadowBanManager(Logger logger) {
        this.logger = logger;
    }

    /** Atomically increments and returns the new escalation level for {@code key}. */
    public int increment(String key) {
        // The first call for a key stores and returns 1, and merge gives concurrent callers
        // distinct levels.
        int level = levels.merge(key, 1, Integer::sum);
        logger.fine("ShadowBanManager: key=" + key + " level=" + level);
        return level;
    }

    /** Returns the current escalation level for {@code key}, or 0 if not tracked. */
    public int getLevel(String key) {
        return levels.getOrDefault(key, 0);
    }

    /** Resets the escalation level for {@code key} to zero. */
    public void reset(String key) {
        // Removing the key instead of storing 0 keeps reset keys out of allKeys and exportLevels.
        levels.remove(key);
    }

    /**
     * Returns {@code true} if the current level for {@code key} is at or above
     * {@code threshold}.
     */
    public boolean shouldEscalate(String key, int threshold) {
        // A threshold of 0 or less is met even by keys that are not tracked.
        return getLevel(key) >= threshold;
    }

    /**
     * Returns a command-appropriate fake message for the given raw command line.
     *
     * <p>Iterates commands in priority order and returns the first matching,
     * non-blank fake message. Falls back to {@code shadow_fake_generic} if no
     * match is found.
     */
    public String getFakeMessage(String commandLine, MessageProvider msg) {
        // Locale.ROOT keeps case folding independent of the default locale.
        String lower = commandLine.toLowerCase(Locale.ROOT);
        for (Map.Entry<String, String> entry : COMMAND_TO_MSG_KEY.entrySet()) {
            // This is a substring match over the whole line, arguments included, so a name
            // appearing inside an argument also matches.
            if (lower.contains(entry.getKey())) {
                String text = msg.get(entry.getValue());
                // A blank or null message moves on to the next matching entry instead of going
                // straight to the generic one.
                if (text != null && !text.isBlank()) return text;
            }
        }
        return msg.get("shadow_fake_generic");
    }

    // ── Persistence API ───────────────────────────────────────────────────────

    /** Returns a snapshot copy of all current levels. */
    public Map<String, Integer> exportLevels() {
        return new HashMap<>(levels);
    }

    /** Restores previously saved levels. */
    public void importLevels(Map<String, Integer> snapshot) {
        // Each key is overwritten, not summed; keys missing from the snapshot keep their current
        // level.
        levels.putAll(snapshot);
    }

    /** Returns all keys currently tracked. */
    public List<String> allKeys() {
        return new ArrayList<>(levels.keySet());
    }
}
