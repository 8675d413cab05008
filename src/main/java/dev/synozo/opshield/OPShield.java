/*
 * Guards the server's /op and /deop commands behind a password that is hashed with PBKDF2 and
 * checked off the main thread, and blocks or fakes configured commands for non-op players. It also
 * counts repeated sensitive commands and many accounts joining from one IP, and hands out
 * configurable punishments when limits are hit. Settings are copied from config.yml into fields by
 * reloadConfiguration. Runtime state lives in concurrent maps and two managers, keyed by prefixed
 * "player::", "name::" and "ip::" strings. Any change sets a dirty flag; an async timer then
 * writes the whole state to data.yml, and a second timer prunes expired entries every minute.
 */
package dev.synozo.opshield;

import dev.synozo.opshield.manager.LockoutManager;
import dev.synozo.opshield.manager.ShadowBanManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A single instance serves as the plugin, the event listener and the executor for all three
 * commands. Command and event handlers run on the server thread, while the flush and cleanup
 * timers run asynchronously over the same concurrent maps.
 */
public final class OPShield extends JavaPlugin implements Listener, CommandExecutor {
    /**
     * A plaintext op_password equal to this value is treated as unset, so a fresh random password
     * is generated instead of migrating it.
     */
    private static final String LEGACY_DEFAULT_PASSWORD = "secure123";
    private static final String UNKNOWN_IP = "unknown";

    /**
     * These are the modes that executeAutoPunishment switches on by name. Any other value falls to
     * its default branch, which runs the custom command, or else the mode text itself, as a
     * console command.
     */
    private static final Set<String> KNOWN_PUNISHMENT_MODES =
            Set.of("kick", "ban", "ban-ip", "firewall", "custom");
    /**
     * A lower config-version in config.yml is overwritten with this value and saved, so its
     * warning appears once; a higher one only logs a warning.
     */
    private static final int EXPECTED_CONFIG_VERSION = 3;

    /**
     * Caps PBKDF2 verifications in flight across all senders; with four pending, a new request is
     * refused with auth_server_busy.
     */
    private static final int MAX_CONCURRENT_AUTH = 4;

    private final SecureRandom random = new SecureRandom();

    private FileConfiguration config;
    private FileConfiguration langConfig;
    private File dataFile;
    private boolean debugMode;

    private String storedPasswordHash;
    private boolean autoUpgradeLegacyHash;
    private boolean restrictAdminCommands;
    private boolean restrictOpCommands;
    private boolean broadcastPrivilegeChanges;
    private boolean allowOpReload;
    private boolean requirePasswordFromConsole;
    private boolean bypassPermissionEnabled;

    private boolean lockoutEnabled;
    private boolean lockoutTrackIp;

    private int maxFailedAttempts;
    private int baseLockoutDurationMinutes;
    /**
     * Read by cleanupRuntimeState on an async timer thread while reload writes it on the server
     * thread; volatile makes a reloaded value visible there. The other volatile window and timeout
     * fields are shared the same way.
     */
    private volatile int lockoutDecayHours;

    private boolean whitelistEnabled;
    /**
     * Holds trimmed lowercase names. When the whitelist is on, only these can be opped, and they
     * are also skipped by sensitive-command counting.
     */
    private Set<String> opWhitelist = Set.of();

    private boolean autoPunishmentEnabled;
    private int autoPunishmentThreshold;
    private volatile int autoPunishmentWindowSeconds;
    private String autoPunishmentMode;
    private String autoPunishmentCustomCommand;
    private boolean allowUnsafeFirewallExec;
    private String firewallScript;
    private int firewallTimeoutSeconds;
    /**
     * Only consulted for a command that is already blocked; a match feeds the shadow-ban level and
     * the per-player threshold history.
     */
    private Set<String> sensitiveCommands = Set.of();

    private boolean ipLimitEnabled;
    private int ipLimitMaxAccounts;
    private volatile int ipLimitTimeWindowSeconds;
    private boolean ipLimitAutoPunish;
    private int ipLimitFlagMinutes;

    private boolean shadowBanEnabled;
    private int shadowBanAutoPunishLevel;

    private int pbkdf2Iterations;
    /**
     * Zero turns sessions off, so every privileged command then needs the password.
     */
    private volatile long sessionTimeoutMs;

    /**
     * Each set holds trimmed lowercase entries and is replaced by a new unmodifiable set on every
     * reload.
     */
    private Set<String> blockedCommands = Set.of();
    private Set<String> blockedOpCommands = Set.of();
    private Set<String> blockedPrefixes = Set.of();
    private Set<String> allowedCommands = Set.of();

    private LockoutManager lockoutManager;
    private ShadowBanManager shadowBanManager;

    /**
     * Maps an IP key to the epoch millisecond when its flag ends. Entries are written when the IP
     * limit trips, counted in the status report, and removed by unlock or by cleanup once expired.
     */
    private final Map<String, Long> flaggedIpExpiries = new ConcurrentHashMap<>();
    /**
     * Maps an IP key to a map of player key to last join time in milliseconds. The inner maps are
     * concurrent too, because the join handler and the async cleanup both edit them.
     */
    private final Map<String, Map<String, Long>> ipAccountLastSeen = new ConcurrentHashMap<>();
    /**
     * Maps a player key to the times of their sensitive blocked commands, oldest first, so
     * trimming the window only needs to look at the head.
     */
    private final Map<String, Deque<Long>> sensitiveCommandHistory = new ConcurrentHashMap<>();
    /**
     * Maps a player UUID to the epoch millisecond when their password-free session ends.
     */
    private final Map<UUID, Long> authenticatedSessions = new ConcurrentHashMap<>();

    /**
     * Counts in-flight verifications per sender, keyed by UUID string or "console"; any nonzero
     * count refuses a second request from the same sender.
     */
    private final Map<String, AtomicInteger> authPending = new ConcurrentHashMap<>();
    private final AtomicInteger globalAuthCount = new AtomicInteger(0);

    /**
     * Set by every change to persisted state and cleared by the flush that saves it.
     */
    private final AtomicBoolean dataDirty = new AtomicBoolean(false);

    private AuditLogger auditLogger;

    /**
     * Stays null if reflection fails, in which case resolveCommandName returns the typed token
     * unchanged and aliases are not resolved.
     */
    private SimpleCommandMap cachedCommandMap;

    /**
     * A value of -1 means no timer is scheduled under that id.
     */
    private int periodicFlushTaskId = -1;
    private int cleanupTaskId       = -1;


    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet, so admin edits are kept.
        saveDefaultConfig();
        config = getConfig();

        // The logger and both managers must exist first: reloadConfiguration calls
        // auditLogger.configure and audit, and loadPersistentData imports records into the
        // managers.
        auditLogger    = new AuditLogger(this, new File(getDataFolder(), "audit.log"));
        lockoutManager  = new LockoutManager(getLogger());
        shadowBanManager = new ShadowBanManager(getLogger());

        cacheCommandMap();

        // Configuration is read before the data file because history loading filters timestamps by
        // autoPunishmentWindowSeconds.
        reloadConfiguration();
        loadPersistentData();

        getServer().getPluginManager().registerEvents(this, this);

        registerCommand("opshield");
        registerCommand("op");
        registerCommand("deop");

        // At 20 ticks per second the flush runs every 10 seconds and cleanup every 60 seconds,
        // each starting after one full period.
        periodicFlushTaskId = Bukkit.getScheduler().runTaskTimerAsynchronously(
                this, this::flushPersistentDataIfDirty, 200L, 200L).getTaskId();
        cleanupTaskId = Bukkit.getScheduler().runTaskTimerAsynchronously(
                this, this::cleanupRuntimeState, 1200L, 1200L).getTaskId();

        getLogger().info("OPShield v" + getDescription().getVersion() + " enabled.");
    }

    @Override
    public void onDisable() {
        // Timers are cancelled before the final write so no new scheduled flush starts afterwards;
        // flushPersistentDataIfDirty is synchronized, so a timer write still in progress finishes
        // first.
        if (periodicFlushTaskId != -1) {
            Bukkit.getScheduler().cancelTask(periodicFlushTaskId);
            periodicFlushTaskId = -1;
        }
        if (cleanupTaskId != -1) {
            Bukkit.getScheduler().cancelTask(cleanupTaskId);
            cleanupTaskId = -1;
        }
        // Forces a write even when nothing is marked dirty, so the file matches memory at
        // shutdown.
        flushPersistentDataSync();
        if (auditLogger != null) auditLogger.shutdown();
        getLogger().info("OPShield disabled.");
    }

    /**
     * Calls getCommandMap reflectively on the server's implementation class and keeps the result
     * only if it is a SimpleCommandMap. A failure is logged at fine level and leaves the cache
     * null.
     */
    private void cacheCommandMap() {
        try {
            Object result = Bukkit.getServer().getClass().getMethod("getCommandMap")
                    .invoke(Bukkit.getServer());
            if (result instanceof SimpleCommandMap scm) {
                cachedCommandMap = scm;
            }
        } catch (ReflectiveOperationException ex) {
            getLogger().fine("Could not cache CommandMap: " + ex.getMessage());
        }
    }

    /**
     * Points the named plugin.yml command at this instance. A command missing from plugin.yml is
     * logged as severe and skipped, and tab completion for registered ones offers nothing.
     */
    private void registerCommand(String name) {
        PluginCommand command = getCommand(name);
        if (command == null) {
            getLogger().severe("Command '" + name + "' is missing from plugin.yml.");
            return;
        }
        command.setExecutor(this);
        command.setTabCompleter((sender, cmd, alias, args) -> Collections.emptyList());
    }


    /**
     * Re-reads config.yml from disk and refreshes every setting field plus the audit logger and
     * language file. Runtime maps and manager records are kept, so a reload never clears lockouts
     * or sessions.
     */
    private void reloadConfiguration() {
        reloadConfig();
        config = getConfig();

        debugMode = config.getBoolean("debug", false);

        int configVersion = config.getInt("config-version", 0);
        // For example, a file with config-version 2 logs two warnings, is set to 3 and saved; the
        // next reload sees 3 and stays quiet.
        if (configVersion < EXPECTED_CONFIG_VERSION) {
            getLogger().warning("config.yml uses config-version " + configVersion
                    + " but this build expects " + EXPECTED_CONFIG_VERSION + ".");
            getLogger().warning("New options will use defaults. Regenerate config.yml to access them.");
            config.set("config-version", EXPECTED_CONFIG_VERSION);
            saveConfig();
        } else if (configVersion > EXPECTED_CONFIG_VERSION) {
            getLogger().warning("config.yml was generated by a NEWER OPShield version (config-version: "
                    + configVersion + "). Some settings may be unrecognised by this build.");
        }

        // Password setup runs first and may itself rewrite config.yml, either removing the
        // plaintext key or storing a new hash.
        loadPasswordConfiguration();

        restrictAdminCommands         = config.getBoolean("restrict_admin_commands", true);
        restrictOpCommands            = config.getBoolean("restrict_op_commands", false);
        // The newer key wins; when it is absent the older broadcast_on_op is used, and when both
        // are absent broadcasting is on.
        broadcastPrivilegeChanges     = config.getBoolean("broadcast_on_privilege_change",
                                            config.getBoolean("broadcast_on_op", true));
        allowOpReload                 = config.getBoolean("allow_op_reload", true);
        requirePasswordFromConsole    = config.getBoolean("require_password_from_console", false);
        bypassPermissionEnabled       = config.getBoolean("permissions.enable_bypass", true);

        blockedCommands   = normalizeStringSet(config.getStringList("blocked_commands"));
        blockedOpCommands = normalizeStringSet(config.getStringList("blocked_op_commands"));
        blockedPrefixes   = normalizeStringSet(config.getStringList("blocked_command_prefixes"));
        allowedCommands   = normalizeStringSet(config.getStringList("allowed_commands"));

        lockoutEnabled           = config.getBoolean("security.lockout.enabled", true);
        lockoutTrackIp           = config.getBoolean("security.lockout.track_ip", true);
        // Out-of-range values are pulled to the nearest bound instead of rejected, for example
        // max-attempts 0 becomes 1 and 50 becomes 20.
        maxFailedAttempts        = clamp(config.getInt("security.lockout.max-attempts", 3), 1, 20);
        baseLockoutDurationMinutes = clamp(config.getInt("security.lockout.duration-minutes", 3), 1, 1440);
        lockoutDecayHours        = clamp(config.getInt("security.lockout.count_decay_hours", 168), 1, 8760);

        whitelistEnabled = config.getBoolean("security.op-whitelist.enabled", false);
        opWhitelist      = normalizeStringSet(config.getStringList("security.op-whitelist.names"));

        int sessionTimeoutMinutes = config.getInt("security.session_timeout_minutes", 30);
        // For example, 30 minutes gives 1,800,000 ms; zero or a negative value gives 0, which
        // disables sessions.
        sessionTimeoutMs = sessionTimeoutMinutes > 0 ? sessionTimeoutMinutes * 60_000L : 0L;

        autoPunishmentEnabled        = config.getBoolean("auto_punishment.enabled", false);
        autoPunishmentThreshold      = clamp(config.getInt("auto_punishment.threshold", 5), 1, 50);
        autoPunishmentWindowSeconds  = clamp(config.getInt("auto_punishment.window_seconds", 300), 10, 86_400);
        // The mode is lowercased for matching, while the custom command is only trimmed, so its
        // case survives into dispatch.
        autoPunishmentMode           = normalizeToken(config.getString("auto_punishment.command", "kick"));
        autoPunishmentCustomCommand  = Objects.requireNonNullElse(
                                            config.getString("auto_punishment.custom_command", ""), "").trim();
        allowUnsafeFirewallExec      = config.getBoolean("auto_punishment.allow_unsafe_firewall_exec", false);
        firewallScript               = Objects.requireNonNullElse(
                                            config.getString("auto_punishment.firewall_script", ""), "").trim();
        firewallTimeoutSeconds       = clamp(config.getInt("auto_punishment.firewall_timeout_seconds", 10), 1, 60);
        sensitiveCommands            = normalizeStringSet(
                                            config.getStringList("auto_punishment.sensitive_commands"));

        // Only a warning: an unknown mode is still used, and executeAutoPunishment then dispatches
        // the mode text as a console command.
        if (!KNOWN_PUNISHMENT_MODES.contains(autoPunishmentMode)
                && autoPunishmentCustomCommand.isBlank()) {
            getLogger().warning("auto_punishment.command '" + autoPunishmentMode
                    + "' is unknown and no custom_command is set — will try as console command.");
        }

        ipLimitEnabled        = config.getBoolean("ip_limit.enabled", true);
        ipLimitMaxAccounts    = clamp(config.getInt("ip_limit.max_accounts", 3), 1, 64);
        ipLimitTimeWindowSeconds = clamp(config.getInt("ip_limit.time_window_seconds", 300), 10, 86_400);
        ipLimitAutoPunish     = config.getBoolean("ip_limit.auto_punish", false);
        ipLimitFlagMinutes    = clamp(config.getInt("ip_limit.flag_duration_minutes", 30), 1, 1440);

        shadowBanEnabled         = config.getBoolean("shadow_ban.enabled", true);
        shadowBanAutoPunishLevel = clamp(config.getInt("shadow_ban.auto_punish_level", 5), 1, 100);

        pbkdf2Iterations = clamp(
                config.getInt("security.password.pbkdf2_iterations", 120_000), 10_000, 1_000_000);
        // Iterations are clamped to 10,000–1,000,000 and passed to the static PasswordHasher.
        PasswordHasher.setIterations(pbkdf2Iterations);
        autoUpgradeLegacyHash = config.getBoolean("security.password.auto_upgrade_legacy_hash", true);

        int flushTicks         = clamp(config.getInt("audit.flush_interval_ticks", 20), 20, 1200);
        int maxFileMb          = clamp(config.getInt("audit.max_file_size_mb", 5), 1, 256);
        int logRetention       = clamp(config.getInt("audit.log_retention", 3), 1, 20);
        boolean consoleAudit   = config.getBoolean("audit.console_output", true);
        // Only the lower bound is enforced here; any size above zero is passed through unchanged.
        int maxQueue           = Math.max(0, config.getInt("audit.max_queue_size", 10_000));
        String fmtStr          = normalizeToken(config.getString("audit.format", "plain"));
        // Any format other than "json" after lowercasing, including a misspelling, gives plain
        // text.
        AuditLogger.Format fmt = "json".equals(fmtStr) ? AuditLogger.Format.JSON : AuditLogger.Format.PLAIN;
        auditLogger.configure(consoleAudit, flushTicks, maxFileMb, logRetention, maxQueue, fmt);

        loadLanguage(config.getString("language", "en"));
        audit("Configuration reloaded.");
    }


    /**
     * Picks the stored hash in one of three ways. An existing op_password_hash is used as is. A
     * plaintext op_password that is not the old default is hashed and migrated. Otherwise an
     * 18-character random password is generated and logged once. The last two paths remove the
     * plaintext key and save config.yml.
     */
    private void loadPasswordConfiguration() {
        String hash = trimToNull(config.getString("op_password_hash"));
        String legacyPlain = trimToNull(config.getString("op_password"));

        // A configured hash always wins; any leftover plaintext is deleted without being compared
        // to it.
        if (hash != null) {
            storedPasswordHash = hash;
            // A legacy hash still verifies; it is replaced with PBKDF2 in completePrivilegeCommand
            // after the first successful check.
            if (PasswordHasher.isLegacyHash(storedPasswordHash)) {
                getLogger().warning("OPShield is using a legacy SHA-256 password hash.");
                getLogger().warning("Provide the correct password once — OPShield will auto-upgrade it to PBKDF2.");
            }
            if (legacyPlain != null) {
                config.set("op_password", null);
                saveConfig();
            }
            return;
        }

        String effective = legacyPlain;
        // A missing plaintext and one equal to the old default both lead to a freshly generated
        // password.
        if (effective != null && !LEGACY_DEFAULT_PASSWORD.equals(effective)) {
            getLogger().warning("Migrating legacy plaintext OPShield password to hashed storage.");
        } else {
            effective = generateRandomPassword(18);
            getLogger().warning("A new OPShield password was generated (no secure hash configured).");
            // Only chance for the admin to learn the generated password; just the hash is stored
            getLogger().warning("Temporary OP password: " + effective);
            getLogger().warning("Store it safely — shown only once.");
        }

        // Only the hash is written to config.yml; the plaintext exists in memory and, for
        // generated passwords, in the log line above.
        storedPasswordHash = PasswordHasher.hashForStorage(effective);
        config.set("op_password_hash", storedPasswordHash);
        config.set("op_password", null);
        saveConfig();
    }


    /**
     * Copies the bundled language file into the data folder if it is missing, loads it, then fills
     * in every key it lacks from the bundled file for that code, or from English when none is
     * bundled. Keys already present are never overwritten, so admin edits survive while new
     * message keys appear after an update.
     */
    private void loadLanguage(String langCode) {
        String normalized = normalizeToken(langCode);
        String resourcePath = "languages/" + normalized + ".yml";

        File langFolder = new File(getDataFolder(), "languages");
        if (!langFolder.exists() && !langFolder.mkdirs())
            getLogger().warning("Could not create languages folder.");

        File langFile = new File(langFolder, normalized + ".yml");
        if (!langFile.exists()) saveBundledResource(resourcePath, langFile);

        langConfig = YamlConfiguration.loadConfiguration(langFile);
        // If the code has no bundled file the English resource is opened instead; if that is
        // missing too the stream is null, and the method returns without merging.
        try (InputStream fallback = Objects.requireNonNullElseGet(
                getResource(resourcePath), () -> getResource("languages/en.yml"))) {
            if (fallback == null) return;
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(fallback, StandardCharsets.UTF_8));
            // getValues(true) walks nested sections, so keys missing at any depth are copied in,
            // and the merged file is saved back.
            for (Map.Entry<String, Object> e : defaults.getValues(true).entrySet())
                if (!langConfig.contains(e.getKey()))
                    langConfig.set(e.getKey(), e.getValue());
            langConfig.save(langFile);
        } catch (IOException ex) {
            getLogger().warning("Could not merge language defaults: " + ex.getMessage());
        }
    }

    /**
     * Copies a jar resource to disk. Files.copy without options fails if the target already
     * exists, so callers only use this for missing files.
     */
    private void saveBundledResource(String resourcePath, File destination) {
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) { getLogger().warning("Missing bundled resource: " + resourcePath); return; }
            File parent = destination.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                getLogger().warning("Could not create folder: " + parent.getAbsolutePath());
                return;
            }
            Files.copy(in, destination.toPath());
        } catch (IOException ex) {
            getLogger().warning("Could not save resource '" + resourcePath + "': " + ex.getMessage());
        }
    }


    /**
     * Loads data.yml into the managers and maps. Lockouts are read either from the current
     * lockout_records sections or from four older flat maps, merged per key. A cleanup pass at the
     * end drops anything that expired while the server was down.
     */
    private void loadPersistentData() {
        dataFile = new File(getDataFolder(), "data.yml");
        if (!dataFile.exists()) {
            try {
                File parent = dataFile.getParentFile();
                // The mkdirs result is not checked; if the folder is still missing, createNewFile
                // throws and loading stops with all state empty.
                if (parent != null && !parent.exists()) parent.mkdirs();
                dataFile.createNewFile();
            } catch (IOException ex) {
                getLogger().severe("Could not create data.yml: " + ex.getMessage());
                return;
            }
        }

        FileConfiguration data = YamlConfiguration.loadConfiguration(dataFile);

        ConfigurationSection lockoutSec = data.getConfigurationSection("lockout_records");
        if (lockoutSec != null) {
            for (String key : lockoutSec.getKeys(false)) {
                ConfigurationSection r = lockoutSec.getConfigurationSection(key);
                if (r == null) continue;
                // Each record is imported as its own one-entry map while the section is walked.
                lockoutManager.importSnapshot(Map.of(key,
                        LockoutManager.LockoutRecord.restore(
                                r.getInt("attempts"), r.getInt("count"),
                                r.getLong("last_lockout_at"), r.getLong("expiry"))));
            }
        } else {
            Map<String, Integer> legacyAttempts  = new HashMap<>();
            Map<String, Long>    legacyExpiry     = new HashMap<>();
            Map<String, Integer> legacyCount      = new HashMap<>();
            Map<String, Long>    legacyLast        = new HashMap<>();
            loadIntMap(data,  "failed_attempts",    legacyAttempts);
            loadLongMap(data, "lockout_timestamps", legacyExpiry);
            loadIntMap(data,  "lockout_count",      legacyCount);
            loadLongMap(data, "last_lockout_at",    legacyLast);
            // Keys come from the attempts and expiry maps; counts and last-lockout times are
            // joined to those keys, and any missing value defaults to 0.
            Set<String> allKeys = new HashSet<>();
            allKeys.addAll(legacyAttempts.keySet());
            allKeys.addAll(legacyExpiry.keySet());
            Map<String, LockoutManager.LockoutRecord> migrated = new HashMap<>();
            for (String key : allKeys)
                migrated.put(key, LockoutManager.LockoutRecord.restore(
                        legacyAttempts.getOrDefault(key, 0),
                        legacyCount.getOrDefault(key, 0),
                        legacyLast.getOrDefault(key, 0L),
                        legacyExpiry.getOrDefault(key, 0L)));
            lockoutManager.importSnapshot(migrated);
        }

        ConfigurationSection shadowSec = data.getConfigurationSection("shadow_ban_levels");
        if (shadowSec != null) {
            Map<String, Integer> levels = new HashMap<>();
            for (String key : shadowSec.getKeys(false)) levels.put(key, shadowSec.getInt(key));
            shadowBanManager.importLevels(levels);
        }

        // Flags are loaded straight into the live map; those already expired are removed by the
        // cleanup call at the end.
        loadLongMap(data, "flagged_ips", flaggedIpExpiries);

        ConfigurationSection ipWin = data.getConfigurationSection("ip_window");
        if (ipWin != null) for (String ipKey : ipWin.getKeys(false)) {
            ConfigurationSection players = ipWin.getConfigurationSection(ipKey);
            if (players == null) continue;
            Map<String, Long> lastSeen = new ConcurrentHashMap<>();
            for (String pk : players.getKeys(false)) lastSeen.put(pk, players.getLong(pk));
            // IP sections with no player entries are not recreated in memory.
            if (!lastSeen.isEmpty()) ipAccountLastSeen.put(ipKey, lastSeen);
        }

        ConfigurationSection histSec = data.getConfigurationSection("sensitive_history");
        if (histSec != null) {
            long now      = System.currentTimeMillis();
            // Stored timestamps older than the current window are discarded. For example, with a
            // 300-second window an entry 400 seconds old is skipped, and non-numeric list items
            // are ignored.
            long windowMs = autoPunishmentWindowSeconds * 1_000L;
            for (String playerKey : histSec.getKeys(false)) {
                List<?> raw = histSec.getList(playerKey);
                if (raw == null) continue;
                Deque<Long> deque = new ConcurrentLinkedDeque<>();
                for (Object o : raw) {
                    if (o instanceof Number num) {
                        long ts = num.longValue();
                        if (now - ts <= windowMs) deque.addLast(ts);
                    }
                }
                if (!deque.isEmpty()) sensitiveCommandHistory.put(playerKey, deque);
            }
        }

        // Prunes lockouts, IP windows, flags and history using the settings just loaded; the
        // session map is still empty at this point.
        cleanupRuntimeState();
    }

    private void loadIntMap(FileConfiguration data, String path, Map<String, Integer> target) {
        ConfigurationSection sec = data.getConfigurationSection(path);
        if (sec == null) return;
        for (String key : sec.getKeys(false)) target.put(key, sec.getInt(key));
    }

    private void loadLongMap(FileConfiguration data, String path, Map<String, Long> target) {
        ConfigurationSection sec = data.getConfigurationSection(path);
        if (sec == null) return;
        for (String key : sec.getKeys(false)) target.put(key, sec.getLong(key));
    }

    /**
     * Builds a fresh YamlConfiguration from snapshots of every store and replaces data.yml with
     * it, so entries removed from memory disappear from the file on the next write.
     */
    private synchronized void flushPersistentDataIfDirty() {
        // The flag is cleared before the snapshot is taken, so any change made while the file is
        // written sets it again and is saved on the next run. Only one caller can win the swap, so
        // the timer and shutdown never write the same dirty state twice. Writes never overlap:
        // shutdown waits for a timer write still running.
        if (!dataDirty.compareAndSet(true, false)) return;

        FileConfiguration data = new YamlConfiguration();

        for (Map.Entry<String, LockoutManager.LockoutRecord> entry
                : lockoutManager.exportSnapshot().entrySet()) {
            String base = "lockout_records." + entry.getKey() + ".";
            LockoutManager.LockoutRecord r = entry.getValue();
            data.set(base + "attempts",        r.attempts);
            data.set(base + "count",           r.count);
            data.set(base + "last_lockout_at", r.lastLockoutAtMs);
            data.set(base + "expiry",          r.expiryMs);
        }
        for (Map.Entry<String, Integer> entry : shadowBanManager.exportLevels().entrySet())
            data.set("shadow_ban_levels." + entry.getKey(), entry.getValue());
        // Iterating a copied map gives each section a fixed key set while handlers keep editing
        // the live map.
        for (Map.Entry<String, Long> entry : new HashMap<>(flaggedIpExpiries).entrySet())
            data.set("flagged_ips." + entry.getKey(), entry.getValue());
        for (Map.Entry<String, Map<String, Long>> entry : new HashMap<>(ipAccountLastSeen).entrySet())
            for (Map.Entry<String, Long> pe : entry.getValue().entrySet())
                data.set("ip_window." + entry.getKey() + "." + pe.getKey(), pe.getValue());
        for (Map.Entry<String, Deque<Long>> entry : new HashMap<>(sensitiveCommandHistory).entrySet())
            data.set("sensitive_history." + entry.getKey(), new ArrayList<>(entry.getValue()));

        try {
            data.save(dataFile);
        } catch (IOException ex) {
            getLogger().severe("Could not save data.yml: " + ex.getMessage());
            // Restoring the flag makes the next timer run try the write again.
            dataDirty.set(true);
        }
    }

    private void flushPersistentDataSync() {
        dataDirty.set(true);
        flushPersistentDataIfDirty();
    }

    private void markDataDirty() { dataDirty.set(true); }

    /**
     * Runs once after load and then every minute on an async timer. It drops lockout records past
     * the decay period, expired sessions, join entries older than the IP window, expired flags and
     * history times older than the punishment window. It does not mark data dirty, so pruned
     * entries leave data.yml only with the next flush triggered by a change.
     */
    private void cleanupRuntimeState() {
        long now        = System.currentTimeMillis();
        // For example, the default 168 hours gives 604,800,000 ms.
        long decayMs    = lockoutDecayHours * 3_600_000L;

        lockoutManager.cleanupExpired(decayMs);

        authenticatedSessions.entrySet().removeIf(e -> e.getValue() <= now);

        long ipWindowMs = ipLimitTimeWindowSeconds * 1_000L;
        for (Map.Entry<String, Map<String, Long>> entry : new HashMap<>(ipAccountLastSeen).entrySet()) {
            Map<String, Long> players = entry.getValue();
            players.entrySet().removeIf(pe -> now - pe.getValue() > ipWindowMs);
            // Removed only while still empty, checked under the map's lock.
            ipAccountLastSeen.computeIfPresent(entry.getKey(), (k, seen) -> seen.isEmpty() ? null : seen);
        }

        flaggedIpExpiries.entrySet().removeIf(e -> e.getValue() <= now);

        long histWindowMs = autoPunishmentWindowSeconds * 1_000L;
        for (Map.Entry<String, Deque<Long>> entry : new HashMap<>(sensitiveCommandHistory).entrySet()) {
            Deque<Long> deque = entry.getValue();
            deque.removeIf(ts -> now - ts > histWindowMs);
            // Same guarded removal as for IP maps; recordSensitiveCommandAttempt re-adds a deque
            // removed between its lookup and its append.
            sensitiveCommandHistory.computeIfPresent(entry.getKey(), (k, d) -> d.isEmpty() ? null : d);
        }
    }


    /**
     * Dispatches on the registered command name, not the typed label, so aliases reach the same
     * handler; false makes Bukkit print the plugin.yml usage.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String name = normalizeToken(command.getName());
        return switch (name) {
            case "opshield" -> handleManagementCommand(sender, args);
            case "op", "deop" -> handlePrivilegeCommand(sender, name, args);
            default -> false;
        };
    }

    /**
     * Console can use every subcommand without permission checks; players need a permission per
     * subcommand, and reload additionally requires allow_op_reload.
     */
    private boolean handleManagementCommand(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(colorize("&6OPShield v" + getDescription().getVersion()
                    + " &7— /opshield <reload|unlock <player|ip>|status>"));
            return true;
        }
        return switch (normalizeToken(args[0])) {
            case "reload" -> {
                if (sender instanceof Player) {
                    if (!sender.hasPermission("opshield.reload")) { send(sender, "no_permission"); yield true; }
                    if (!allowOpReload) { sender.sendMessage(colorize("&cReload is disabled for in-game players.")); yield true; }
                }
                reloadConfiguration();
                send(sender, "reload_success");
                yield true;
            }
            case "unlock" -> {
                if (sender instanceof Player && !sender.hasPermission("opshield.unlock")) {
                    send(sender, "no_permission"); yield true;
                }
                if (args.length < 2) { sender.sendMessage(colorize("&eUsage: /opshield unlock <player|ip>")); yield true; }
                // Returns how many lookup keys had any record, so zero means nothing matched the
                // argument.
                int cleared = unlockIdentifier(args[1]);
                if (cleared > 0) {
                    sendReplaced(sender, "unlock_success", "player", args[1]);
                    audit(sender.getName() + " manually unlocked '" + args[1] + "' (" + cleared + " records)");
                } else {
                    sendReplaced(sender, "unlock_not_found", "player", args[1]);
                }
                yield true;
            }
            case "status" -> {
                if (sender instanceof Player && !sender.hasPermission("opshield.status")) {
                    send(sender, "no_permission"); yield true;
                }
                sendStatusReport(sender);
                yield true;
            }
            default -> { sender.sendMessage(colorize("&cUsage: /opshield <reload|unlock <player|ip>|status>")); yield true; }
        };
    }

    /**
     * Reports counts of stored entries and current settings; the verification count shows live
     * slots out of MAX_CONCURRENT_AUTH.
     */
    private void sendStatusReport(CommandSender sender) {
        sender.sendMessage(colorize("&6--- OPShield Status v" + getDescription().getVersion() + " ---"));
        sender.sendMessage(colorize("&7Shadow-ban levels: &f" + shadowBanManager.exportLevels().size()));
        sender.sendMessage(colorize("&7Flagged IPs: &f"     + flaggedIpExpiries.size()));
        sender.sendMessage(colorize("&7Sensitive history windows: &f" + sensitiveCommandHistory.size()));
        sender.sendMessage(colorize("&7Active auth sessions: &f"      + authenticatedSessions.size()));
        sender.sendMessage(colorize("&7Pending PBKDF2 verifications: &f" + globalAuthCount.get() + "/" + MAX_CONCURRENT_AUTH));
        sender.sendMessage(colorize("&7Session timeout: &f" + (sessionTimeoutMs > 0
                ? (sessionTimeoutMs / 60_000L) + " min" : "disabled")));
        sender.sendMessage(colorize("&7Auto-punishment: &f"   + (autoPunishmentEnabled ? "&aenabled" : "&cdisabled")));
        sender.sendMessage(colorize("&7Shadow-ban: &f"        + (shadowBanEnabled ? "&aenabled" : "&cdisabled")));
        sender.sendMessage(colorize("&7Debug: &f"             + debugMode));
    }

    /**
     * The argument could be a player name or an IP, so every key form it might map to is built and
     * cleared in the lockout, shadow-ban, flag and history stores. The raw lowercase form, the
     * form with dots turned to underscores, the encoded ip key, the name key and the resolved
     * player key are all tried, and each key where something existed counts once.
     */
    private int unlockIdentifier(String rawInput) {
        Set<String> keys = new HashSet<>();
        String normalized = normalizeToken(rawInput);
        keys.add(normalized);
        keys.add(normalized.replace('.', '_'));
        keys.add(ipKey(rawInput));
        keys.add(nameKey(normalized));

        // A lookup by name yields an OfflinePlayer whose UUID gives the player key and also ends
        // any active session for that player.
        OfflinePlayer offline = Bukkit.getOfflinePlayer(rawInput);
        UUID uuid = offline.getUniqueId();
        if (uuid != null) {
            keys.add(playerKey(uuid));
            authenticatedSessions.remove(uuid);
        }

        int cleared = 0;
        for (String key : keys) {
            boolean changed = lockoutManager.clear(key);
            // The level is read before reset so a shadow-ban that existed still counts as a
            // change.
            changed |= shadowBanManager.getLevel(key) > 0;
            shadowBanManager.reset(key);
            changed |= flaggedIpExpiries.remove(key) != null;
            changed |= sensitiveCommandHistory.remove(key) != null;
            if (changed) cleared++;
        }

        if (cleared > 0) markDataDirty();
        return cleared;
    }


    /**
     * Handles /op and /deop in order: player permission and lockout, usage, whitelist, session
     * shortcut, console without password, throttles, then async password check with completion
     * back on the server thread. Every path returns true, so Bukkit never prints its own usage
     * text.
     */
    private boolean handlePrivilegeCommand(CommandSender sender, String commandName, String[] args) {
        boolean opRequest = "op".equals(commandName);

        if (sender instanceof Player player) {
            String perm = opRequest ? "opshield.op" : "opshield.deop";
            if (!player.hasPermission(perm)) { send(player, "no_permission"); return true; }
            if (isLockedOut(player)) {
                long remaining = getRemainingLockoutMinutes(player);
                sendReplaced(sender, "lockout_message", "minutes", String.valueOf(remaining));
                return true;
            }
        }

        if (args.length < 1) {
            sender.sendMessage(colorize("&cUsage: /" + commandName + " <player> [password]"));
            return true;
        }

        String targetName = args[0];
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        // Uses the name the server knows for the target when there is one, otherwise the argument
        // as typed.
        String resolvedName = target.getName() != null ? target.getName() : targetName;

        // The whitelist applies only to granting op; deop is never restricted by it.
        if (opRequest && whitelistEnabled && !opWhitelist.contains(normalizeToken(resolvedName))) {
            send(sender, "whitelist_denied");
            audit(sender.getName() + " tried to op non-whitelisted player '" + resolvedName + "'.");
            return true;
        }

        // A missing password becomes an empty string, which is verified like any other and counts
        // as a failure when wrong.
        String provided = args.length >= 2 ? args[1] : "";

        // Only the console can skip the password, and only while require_password_from_console is
        // off; every other sender type needs it.
        boolean needPass = !(sender instanceof ConsoleCommandSender) || requirePasswordFromConsole;

        if (needPass && sender instanceof Player player) {
            Long sessionExpiry = authenticatedSessions.get(player.getUniqueId());
            if (sessionExpiry != null && sessionExpiry > System.currentTimeMillis()) {
                debugLog("Session valid for " + player.getName() + " — skipping password.");
                long remainingMin = Math.max(1, (sessionExpiry - System.currentTimeMillis()) / 60_000L);
                sendReplaced(player, "auth_session_active", "minutes", String.valueOf(remainingMin));
                // A valid session skips verification; completePrivilegeCommand then stores a new
                // expiry, so each privileged command extends the session.
                completePrivilegeCommand(sender, opRequest, target, resolvedName, provided, needPass);
                return true;
            }
        }

        if (!needPass) {
            completePrivilegeCommand(sender, opRequest, target, resolvedName, provided, false);
            return true;
        }

        String senderKey = sender instanceof Player p ? p.getUniqueId().toString() : "console";
        AtomicInteger pending = authPending
                .computeIfAbsent(senderKey, k -> new AtomicInteger(0));

        // One verification per sender at a time; a second request while the first runs is refused
        // rather than queued.
        if (pending.get() > 0) {
            send(sender, "auth_pending");
            return true;
        }

        if (globalAuthCount.get() >= MAX_CONCURRENT_AUTH) {
            send(sender, "auth_server_busy");
            return true;
        }

        // Both counters are raised on the server thread before scheduling and lowered in the
        // callback before the enabled check, so a verification finishing during shutdown still
        // frees its slots.
        pending.incrementAndGet();
        globalAuthCount.incrementAndGet();

        // The hash is captured now, so verification uses it as it was at request time even if a
        // reload replaces it meanwhile.
        final String hashAtRequest = storedPasswordHash;

        // Hashing runs on an async thread; the result is handed back with runTask so setOp,
        // messages and lockout changes happen on the server thread.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            boolean verified = PasswordHasher.verify(provided, hashAtRequest);

            Bukkit.getScheduler().runTask(this, () -> {
                pending.decrementAndGet();
                globalAuthCount.decrementAndGet();
                // The two-argument remove deletes the entry only if it still maps to this counter,
                // so a newer counter for the same sender is kept.
                if (pending.get() == 0) authPending.remove(senderKey, pending);

                // After the plugin is disabled the outcome is dropped without messaging or
                // changing op status.
                if (!isEnabled()) return;
                if (!verified) {
                    send(sender, "wrong_password");
                    audit(sender.getName() + " failed /" + (opRequest ? "op" : "deop")
                            + " for '" + resolvedName + "' (wrong password).");
                    // Only players build up lockouts; console failures are just reported and
                    // audited.
                    if (sender instanceof Player player) handleFailedAuthentication(player);
                    return;
                }

                completePrivilegeCommand(sender, opRequest, target, resolvedName, provided, true);
            });
        });

        return true;
    }

    /**
     * Finishes an approved request: upgrades a legacy hash, clears lockouts and grants a session
     * for players, then sets op status, messages, audits and optionally broadcasts.
     */
    private void completePrivilegeCommand(CommandSender sender, boolean opRequest,
                                          OfflinePlayer target, String resolvedName,
                                          String providedPassword, boolean needPass) {
        if (needPass && autoUpgradeLegacyHash) {
            // Upgrade uses the current stored hash, not the one captured at request time; a
            // non-null return means a new hash to store.
            String upgraded = PasswordHasher.upgradeHashIfNeeded(providedPassword, storedPasswordHash);
            if (upgraded != null) {
                storedPasswordHash = upgraded;
                config.set("op_password_hash", upgraded);
                saveConfig();
                getLogger().info("Legacy SHA-256 hash upgraded to PBKDF2 automatically.");
                audit("Password hash auto-upgraded (SHA-256 → PBKDF2) by " + sender.getName());
            }
        }

        if (sender instanceof Player player) {
            // A successful check resets the counters on both the player key and, when tracked, the
            // IP key.
            clearLockout(player);
            if (sessionTimeoutMs > 0) {
                authenticatedSessions.put(player.getUniqueId(),
                        System.currentTimeMillis() + sessionTimeoutMs);
                debugLog("Session granted to " + player.getName()
                        + " for " + (sessionTimeoutMs / 60_000L) + " min.");
                sendReplaced(player, "auth_session_granted", "minutes",
                        String.valueOf(sessionTimeoutMs / 60_000L));
            }
        }

        // Works on offline targets too, since it acts on the OfflinePlayer record.
        target.setOp(opRequest);
        sendReplaced(sender, opRequest ? "op_success" : "deop_success", "player", resolvedName);
        audit(sender.getName() + " changed privilege: /" + (opRequest ? "op" : "deop") + " " + resolvedName);

        if (broadcastPrivilegeChanges) {
            String key = opRequest ? "op_broadcast" : "deop_broadcast";
            Bukkit.broadcast(colorize(replace(getMsgRaw(key), "player", resolvedName)));
        }
    }


    /**
     * Records one failure for the player. A failure that does not trigger a lockout is still
     * persisted so the attempt count survives a restart. When a lockout starts and IP tracking is
     * on, the same expiry, count and start time are copied to the player's IP key.
     */
    private void handleFailedAuthentication(Player player) {
        if (!lockoutEnabled) return;

        String playerKey    = playerKey(player.getUniqueId());
        long   baseDurationMs = baseLockoutDurationMinutes * 60_000L;
        long   decayMs      = lockoutDecayHours * 3_600_000L;

        boolean locked = lockoutManager.recordFailure(playerKey, maxFailedAttempts,
                baseDurationMs, decayMs);
        if (!locked) { markDataDirty(); return; }

        long   expiryMs     = lockoutManager.getExpiryMs(playerKey);
        int    count        = lockoutManager.getLockoutCount(playerKey);
        long   lastLockoutAtMs = lockoutManager.getLastLockoutAtMs(playerKey);
        // For example, a lockout starting at 1,000,000 ms and ending at 1,180,000 ms gives 180,000
        // ms, audited as 3 min.
        long   durationMs   = expiryMs - lastLockoutAtMs;

        if (lockoutTrackIp)
            lockoutManager.mirrorLockout(ipKey(getPlayerIpRaw(player)),
                    expiryMs, count, lastLockoutAtMs);

        audit(player.getName() + " locked out for " + (durationMs / 60_000L)
                + " min. Count=" + count);
        markDataDirty();
        debugLog("Lockout: key=" + playerKey + " count=" + count);
    }

    /**
     * A player counts as locked out if either the account or, when tracked, the current IP is
     * locked.
     */
    private boolean isLockedOut(Player player) {
        for (String key : getLockoutKeys(player))
            if (lockoutManager.isLockedOut(key)) return true;
        return false;
    }

    private long getRemainingLockoutMinutes(Player player) {
        long max = 0L;
        for (String key : getLockoutKeys(player))
            max = Math.max(max, lockoutManager.getRemainingMs(key));
        // Rounds up to whole minutes with a minimum of one: 61,000 ms shows as 2, and 0 ms shows
        // as 1.
        return Math.max(1L, (max + 59_999L) / 60_000L);
    }

    private void clearLockout(Player player) {
        boolean changed = false;
        for (String key : getLockoutKeys(player))
            changed |= lockoutManager.clear(key);
        if (changed) markDataDirty();
    }

    /**
     * Player key first, then the IP key only when IP tracking is enabled.
     */
    private List<String> getLockoutKeys(Player player) {
        List<String> keys = new ArrayList<>();
        keys.add(playerKey(player.getUniqueId()));
        if (lockoutTrackIp) keys.add(ipKey(getPlayerIpRaw(player)));
        return keys;
    }


    /**
     * Inspects every slash command before it runs. Any form of op or deop, including namespaced or
     * alias forms, is cancelled and rerouted into this plugin's handler. After that come the
     * bypass permission, the op-only block list, and for non-ops the allow list, block list and
     * prefixes.
     */
    @EventHandler
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        String message = event.getMessage();
        if (message == null || message.length() < 2 || message.charAt(0) != '/') return;

        Player player              = event.getPlayer();
        String rawWithoutSlash     = message.substring(1).trim();
        if (rawWithoutSlash.isEmpty()) return;

        // For example, "/Minecraft:OP name pw" gives the typed token "minecraft:op" and the root
        // "op", so it is treated as /op.
        String[] parts             = rawWithoutSlash.split("\\s+");
        String typedCommand        = normalizeToken(parts[0]);
        // The command map turns an alias or namespaced label into the command's real name, which
        // is checked alongside the typed form.
        String resolvedCommand     = resolveCommandName(typedCommand);
        String rootCommand         = stripNamespace(typedCommand);
        String resolvedRoot        = stripNamespace(resolvedCommand);

        if ("op".equals(rootCommand) || "deop".equals(rootCommand)
                || "op".equals(resolvedRoot) || "deop".equals(resolvedRoot)) {
            event.setCancelled(true);
            // If either the typed or the resolved root is op, the request is handled as /op;
            // otherwise it is /deop.
            String cmdName = ("op".equals(resolvedRoot) || "op".equals(rootCommand)) ? "op" : "deop";
            PluginCommand pc = getCommand(cmdName);
            String[] fwdArgs = parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[0];
            if (pc != null) onCommand(player, pc, pc.getName(), fwdArgs);
            return;
        }

        // The bypass check comes after op interception, so bypass never skips the password for op
        // and deop.
        if (bypassPermissionEnabled && player.hasPermission("opshield.bypass")) return;

        // Ops are checked only against the separate op block list, and only when
        // restrict_op_commands is on.
        if (player.isOp() && restrictOpCommands
                && matchesConfiguredCommand(typedCommand, resolvedCommand, blockedOpCommands)) {
            event.setCancelled(true);
            send(player, "op_restricted_message");
            audit(player.getName() + " (OP) attempted restricted command: " + rawWithoutSlash);
            return;
        }

        // Ops and servers with admin restriction off stop here; the allow list then overrides both
        // the block list and prefixes.
        if (!restrictAdminCommands || player.isOp()) return;
        if (isAllowedCommand(typedCommand, resolvedCommand)) return;
        if (!matchesConfiguredCommand(typedCommand, resolvedCommand, blockedCommands)
                && !matchesBlockedPrefix(typedCommand, resolvedCommand)) return;

        event.setCancelled(true);

        boolean sensitive = matchesConfiguredCommand(typedCommand, resolvedCommand, sensitiveCommands);
        // Shadow-banned players get a fake reply from the manager instead of the restricted
        // message. Each sensitive blocked command raises their level, and at the escalation level
        // the level resets and auto-punishment runs.
        if (shadowBanEnabled && sensitive) {
            int level = shadowBanManager.increment(playerKey(player.getUniqueId()));
            markDataDirty();
            audit(player.getName() + " shadow-ban level → " + level);
            String fakeMsg = shadowBanManager.getFakeMessage(rawWithoutSlash, this::getMsgRaw);
            player.sendMessage(colorize(fakeMsg));
            if (autoPunishmentEnabled && shadowBanManager.shouldEscalate(
                    playerKey(player.getUniqueId()), shadowBanAutoPunishLevel)) {
                audit(player.getName() + " shadow-ban escalation at level " + level + " — auto-punishment.");
                shadowBanManager.reset(playerKey(player.getUniqueId()));
                markDataDirty();
                executeAutoPunishment(player, "shadow-ban-level-" + level);
            }
        } else {
            send(player, "restricted_message");
        }

        // Sensitive commands are counted toward the threshold separately from the shadow-ban path,
        // so one command can feed both.
        if (sensitive) recordSensitiveCommandAttempt(player, rawWithoutSlash);
        audit(player.getName() + " attempted blocked command: " + rawWithoutSlash);
    }

    /**
     * Keeps a sliding window of distinct accounts per IP. For example, with max_accounts 3 and a
     * 300-second window, a fourth different account joining within five minutes makes the size 4,
     * which flags the IP, warns the player and may punish them. The same account rejoining only
     * refreshes its time.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!ipLimitEnabled) return;
        Player player  = event.getPlayer();
        String rawIp   = getPlayerIpRaw(player);
        if (UNKNOWN_IP.equals(rawIp)) return;

        long now        = System.currentTimeMillis();
        String ipKey    = ipKey(rawIp);
        String pk       = playerKey(player.getUniqueId());
        long windowMs   = ipLimitTimeWindowSeconds * 1_000L;

        // The inner map is created on first join from an IP and shared with the cleanup task.
        Map<String, Long> players = ipAccountLastSeen
                .computeIfAbsent(ipKey, ignored -> new ConcurrentHashMap<>());
        players.put(pk, now);
        // The cleanup task may have dropped the map while it was still empty; put it back.
        ipAccountLastSeen.putIfAbsent(ipKey, players);
        // Pruning happens after the insert, so the joining account is always counted.
        players.entrySet().removeIf(e -> now - e.getValue() > windowMs);
        markDataDirty();

        int unique = players.size();
        if (unique <= ipLimitMaxAccounts) return;

        flaggedIpExpiries.put(ipKey, now + (ipLimitFlagMinutes * 60_000L));
        markDataDirty();
        send(player, "ip_limit_warning");
        audit("IP limit triggered for " + rawIp + " — " + unique
                + " accounts in " + ipLimitTimeWindowSeconds + "s.");

        // Ops are exempt from punishment, but their IP is still flagged and they still get the
        // warning.
        if (ipLimitAutoPunish && !player.isOp())
            executeAutoPunishment(player, "ip-limit");
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Ending the session on quit means a player who rejoins must enter the password again.
        authenticatedSessions.remove(event.getPlayer().getUniqueId());
    }


    /**
     * Counts sensitive blocked commands in a sliding window. Ops and whitelisted names are
     * skipped. For example, with threshold 5 and a 300-second window, the fifth attempt within
     * five minutes clears the history and triggers punishment.
     */
    private void recordSensitiveCommandAttempt(Player player, String commandLine) {
        if (!autoPunishmentEnabled || player.isOp()
                || opWhitelist.contains(normalizeToken(player.getName()))) return;

        String playerKey = playerKey(player.getUniqueId());
        long now         = System.currentTimeMillis();
        long windowMs    = autoPunishmentWindowSeconds * 1_000L;
        Deque<Long> history = sensitiveCommandHistory
                .computeIfAbsent(playerKey, ignored -> new ConcurrentLinkedDeque<>());

        history.addLast(now);
        // Puts the deque back if cleanup removed it as empty between lookup and append, so the new
        // time is not lost.
        sensitiveCommandHistory.putIfAbsent(playerKey, history);
        while (!history.isEmpty() && now - history.peekFirst() > windowMs) history.removeFirst();

        int attempts = history.size();
        audit(player.getName() + " sensitive cmd '" + commandLine + "' ("
                + attempts + "/" + autoPunishmentThreshold + ")");

        if (attempts >= autoPunishmentThreshold) {
            // Removing the history makes counting start again from zero after a punishment.
            sensitiveCommandHistory.remove(playerKey);
            markDataDirty();
            executeAutoPunishment(player, "command-threshold");
        } else {
            markDataDirty();
        }
    }

    /**
     * Applies the configured punishment: kick, name ban then kick, IP ban then kick, the firewall
     * script, or a console command. {player} and {ip} in a custom command are replaced with the
     * player's name and address.
     */
    private void executeAutoPunishment(Player player, String reason) {
        String playerName = player.getName();
        String rawIp      = getPlayerIpRaw(player);
        String mode       = normalizeToken(autoPunishmentMode);
        audit("Auto-punishment triggered for " + playerName
                + " (reason=" + reason + ", mode=" + mode + ")");

        switch (mode) {
            case "kick" ->
                player.kick(colorize(getMsgRaw("auto_punish_kick")));
            case "ban" -> {
                Bukkit.getBanList(BanList.Type.NAME)
                        .addBan(playerName, "[OPShield] Auto-punishment", null, "OPShield");
                player.kick(colorize(getMsgRaw("auto_punish_ban")));
            }
            case "ban-ip" -> {
                // The IP ban is skipped when the address is unknown, but the player is still
                // kicked.
                if (!UNKNOWN_IP.equals(rawIp))
                    Bukkit.getBanList(BanList.Type.IP)
                            .addBan(rawIp, "[OPShield] Auto-punishment", null, "OPShield");
                player.kick(colorize(getMsgRaw("auto_punish_ban_ip")));
            }
            case "firewall" -> executeFirewallBlock(player, rawIp);
            default -> {
                // The custom command is preferred, then the mode text itself; when both are blank,
                // such as an empty mode, the player is just kicked.
                String cmd = !autoPunishmentCustomCommand.isBlank()
                        ? autoPunishmentCustomCommand : autoPunishmentMode;
                if (cmd.isBlank()) {
                    player.kick(colorize(getMsgRaw("auto_punish_kick")));
                    return;
                }
                String resolved = cmd.replace("{player}", playerName).replace("{ip}", rawIp);
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), resolved);
                audit("Executed custom punishment: " + resolved);
            }
        }
    }

    /**
     * Kicks the player in every case; the script runs only when the opt-in flag is on, a script is
     * set and the IP is known. {ip} is replaced before splitting on whitespace, and the words are
     * started as a program plus arguments with no shell. The process runs on an async thread and
     * is killed if it exceeds the timeout.
     */
    private void executeFirewallBlock(Player player, String rawIp) {
        if (!allowUnsafeFirewallExec || firewallScript.isBlank() || UNKNOWN_IP.equals(rawIp)) {
            audit("Firewall skipped: disabled or not configured.");
            player.kick(colorize(getMsgRaw("auto_punish_firewall")));
            return;
        }
        player.kick(colorize(getMsgRaw("auto_punish_firewall")));
        String script    = firewallScript.replace("{ip}", rawIp);
        int    timeout   = firewallTimeoutSeconds;
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                ProcessBuilder pb = new ProcessBuilder(Arrays.asList(script.split("\\s+")));
                pb.redirectErrorStream(true);
                Process process = pb.start();
                boolean finished = process.waitFor(timeout, TimeUnit.SECONDS);
                if (!finished) {
                    process.destroyForcibly();
                    audit("Firewall script TIMED OUT (" + timeout + "s): " + script);
                } else {
                    audit("Firewall script done (exit=" + process.exitValue() + "): " + script);
                }
            } catch (IOException ex) {
                getLogger().severe("Failed to start firewall script: " + ex.getMessage());
            } catch (InterruptedException ex) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
                getLogger().warning("Firewall interrupted.");
            }
        });
    }


    /**
     * A command is allowed if any of its typed, resolved or namespace-stripped forms appears in
     * the allow list.
     */
    private boolean isAllowedCommand(String typed, String resolved) {
        String root         = stripNamespace(typed);
        String resolvedRoot = stripNamespace(resolved);
        return allowedCommands.contains(typed) || allowedCommands.contains(resolved)
                || allowedCommands.contains(root) || allowedCommands.contains(resolvedRoot);
    }

    /**
     * An entry matches on the exact typed or resolved name, on equal roots after namespaces are
     * stripped from both sides, or when the command starts with the entry plus a colon. For
     * example, "gamemode" matches "/minecraft:gamemode", and "essentials:fly" also matches a plain
     * "/fly" through its root.
     */
    private boolean matchesConfiguredCommand(String typed, String resolved,
                                              Collection<String> configured) {
        String typedRoot    = stripNamespace(typed);
        String resolvedRoot = stripNamespace(resolved);
        for (String entry : configured) {
            String normalizedEntry = normalizeToken(entry);
            String entryRoot       = stripNamespace(normalizedEntry);
            if (typed.equals(normalizedEntry) || resolved.equals(normalizedEntry)
                    || typedRoot.equals(entryRoot) || resolvedRoot.equals(entryRoot)
                    || typed.startsWith(normalizedEntry + ":")
                    || resolved.startsWith(normalizedEntry + ":")) return true;
        }
        return false;
    }

    /**
     * A raw prefix test on the lowercased names, so "worldedit" matches "worldedit:wand" and also
     * any longer name that starts with it.
     */
    private boolean matchesBlockedPrefix(String typed, String resolved) {
        for (String prefix : blockedPrefixes)
            if (typed.startsWith(prefix) || resolved.startsWith(prefix)) return true;
        return false;
    }

    /**
     * Falls back to the typed token when no command map is cached or nothing is registered under
     * that label.
     */
    private String resolveCommandName(String token) {
        if (cachedCommandMap == null) return token;
        Command c = cachedCommandMap.getCommand(token);
        return c == null ? token : normalizeToken(c.getName());
    }

    /**
     * Returns the textual host address, or the unknown marker when the player has no resolved
     * address. In debug mode, loopback and private addresses log a warning on every call.
     */
    private String getPlayerIpRaw(Player player) {
        if (player.getAddress() == null || player.getAddress().getAddress() == null)
            return UNKNOWN_IP;
        InetAddress addr = player.getAddress().getAddress();
        String ip = addr.getHostAddress();
        if (debugMode && (addr.isLoopbackAddress() || addr.isSiteLocalAddress()
                || addr.isLinkLocalAddress())) {
            getLogger().warning("[DEBUG] IP tracking may be inaccurate behind a proxy for "
                    + player.getName() + " (resolved address: " + ip + "). "
                    + "Consider using Paper's built-in IP forwarding or a dedicated proxy plugin.");
        }
        return ip;
    }

    /**
     * Distinct prefixes let player, name and IP records share the same manager maps without key
     * clashes.
     */
    private String playerKey(UUID uuid) {
        return "player::" + uuid.toString().toLowerCase(Locale.ROOT);
    }

    private String nameKey(String name) {
        return "name::" + normalizeToken(name);
    }

    /**
     * Encodes the IP as URL-safe Base64 without padding so the key has no dots, which data.yml
     * would read as path separators. A blank IP is encoded as the unknown marker.
     */
    private String ipKey(String ip) {
        String clean = trimToNull(ip);
        if (clean == null) clean = UNKNOWN_IP;
        return "ip::" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(clean.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Blank entries are dropped, and entries that differ only by case or surrounding spaces
     * collapse into one.
     */
    private Set<String> normalizeStringSet(List<String> values) {
        Set<String> out = new HashSet<>();
        for (String v : values) {
            String t = normalizeToken(v);
            if (!t.isBlank()) out.add(t);
        }
        return Collections.unmodifiableSet(out);
    }

    private String normalizeToken(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Drops everything up to the first colon, so "minecraft:op" becomes "op" and a name without a
     * colon is returned unchanged.
     */
    private String stripNamespace(String value) {
        int idx = value.indexOf(':');
        return idx >= 0 ? value.substring(idx + 1) : value;
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private String trimToNull(String value) {
        if (value == null) return null;
        String t = value.trim();
        return t.isEmpty() ? null : t;
    }

    /**
     * A missing language key is shown as a red placeholder naming the key instead of failing.
     */
    private String getMsgRaw(String key) {
        if (langConfig != null) { String v = langConfig.getString(key); if (v != null) return v; }
        return "&c[Missing Message: " + key + "]";
    }

    private void send(CommandSender sender, String key) {
        sender.sendMessage(colorize(getMsgRaw(key)));
    }

    private void sendReplaced(CommandSender sender, String key, String... replacements) {
        sender.sendMessage(colorize(replace(getMsgRaw(key), replacements)));
    }

    /**
     * Replacements come in name/value pairs; for example ("player", "Alex") turns {player} into
     * Alex, and an unpaired last argument is ignored.
     */
    private String replace(String input, String... replacements) {
        String out = input;
        for (int i = 0; i + 1 < replacements.length; i += 2)
            out = out.replace("{" + replacements[i] + "}", replacements[i + 1]);
        return out;
    }

    /**
     * Parses & colour codes such as &c into an Adventure component.
     */
    private Component colorize(String raw) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(raw);
    }

    private void audit(String message) { auditLogger.log(message); }

    private void debugLog(String message) {
        if (debugMode) getLogger().info("[DEBUG] " + message);
    }

    /**
     * Each character is drawn with SecureRandom from the fixed alphabet, with every position
     * chosen independently.
     */
    private String generateRandomPassword(int length) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!@#$%^&*";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }
}
