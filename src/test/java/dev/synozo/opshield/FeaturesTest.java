package dev.synozo.opshield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.bukkit.BanList;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/**
 * One test for each feature, run through the stand-in server.
 */
class FeaturesTest extends StandInTestBase {

    @Test
    void startWritesFilesAndStoresOnlyAHash() throws Exception {
        assertTrue(config().getStringList("blocked_commands").contains("give"));
        assertTrue(file("languages/en.yml").isFile());
        assertSaw("OPShield v" + server.getPlugin().getDescription().getVersion() + " enabled.");
        assertEquals(1, count("Temporary OP password"));
        assertTrue(PasswordHasher.verify(password, config().getString("op_password_hash")));
        assertFalse(Files.readString(file("config.yml").toPath()).contains(password));

        var config = config();
        config.set("config-version", 2);
        config.set("op_password_hash", "");
        config.set("op_password", "plain-pw");
        config.save(file("config.yml"));
        restart();
        assertEquals(1, count("uses config-version 2"));
        assertEquals(3, config().getInt("config-version"));
        assertNull(config().getString("op_password"));
        assertTrue(PasswordHasher.verify("plain-pw", config().getString("op_password_hash")));
        assertFalse(saw("Temporary OP password"));
    }

    @Test
    void opWithPassword() {
        run("join Alice", "join Bob", "op Alice", "Alice: /op");
        assertSaw("[to Alice] Usage: /op <player> [password]");
        run("Alice: /op Bob " + password);
        assertTrue(server.isOp("Bob"));
        assertSaw("[to Alice] Made Bob a server operator.");
        assertSaw("[to Bob] Bob is now a server operator.");
        assertSaw("[Audit] Alice changed privilege: /op Bob");
    }

    @Test
    void deopWithPassword() {
        run("join Alice", "join Bob", "op Alice", "op Bob", "Alice: /deop Bob " + password);
        assertFalse(server.isOp("Bob"));
        assertSaw("[to Alice] Made Bob no longer a server operator.");
        assertSaw("[to Bob] Bob is no longer a server operator.");
        assertSaw("[Audit] Alice changed privilege: /deop Bob");
    }

    @Test
    void consoleNeedsNoPasswordUnlessConfigured() throws Exception {
        run("op Bob");
        assertTrue(server.isOp("Bob"));
        run("deop Bob");
        assertFalse(server.isOp("Bob"));
        configure("require_password_from_console", true);
        run("op Bob");
        assertFalse(server.isOp("Bob"));
        assertSaw("[to CONSOLE] Wrong password.");
        run("op Bob " + password);
        assertTrue(server.isOp("Bob"));
    }

    @Test
    void wrongPasswordsLockOutPlayerAndAddress() {
        run("join Alice", "join Carol", "op Alice", "op Carol");
        run("Alice: /op Bob x", "Alice: /op Bob y", "Alice: /op Bob z");
        assertEquals(3, count("[to Alice] Wrong password."));
        assertSaw("[Audit] Alice failed /op for 'Bob' (wrong password).");
        assertSaw("[Audit] Alice locked out for 3 min. Count=1");
        run("Alice: /op Bob " + password, "Carol: /op Bob " + password);
        assertSaw("[to Alice] Too many wrong passwords. Try again in 3 minute(s).");
        assertSaw("[to Carol] Too many wrong passwords. Try again in 3 minute(s).");
        assertFalse(server.isOp("Bob"));
    }

    @Test
    void sessionSkipsPasswordUntilQuit() {
        run("join Alice", "op Alice", "Alice: /op Bob " + password);
        assertSaw("[to Alice] Session started: no password needed for 30 min.");
        run("Alice: /deop Bob");
        assertSaw("[to Alice] Session active (");
        assertFalse(server.isOp("Bob"));
        run("quit Alice", "join Alice", "Alice: /op Bob");
        assertSaw("[to Alice] Wrong password.");
        assertFalse(server.isOp("Bob"));
    }

    @Test
    void legacyHashVerifiesAndIsUpgraded() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("legacy-pw".getBytes(StandardCharsets.UTF_8));
        var config = config();
        config.set("op_password_hash", HexFormat.of().formatHex(digest));
        config.save(file("config.yml"));
        restart();
        assertSaw("using a legacy SHA-256 password hash");
        run("join Alice", "op Alice", "Alice: /op Bob legacy-pw");
        assertTrue(server.isOp("Bob"));
        String hash = config().getString("op_password_hash");
        assertTrue(hash.startsWith("pbkdf2$") && PasswordHasher.verify("legacy-pw", hash));
    }

    @Test
    void whitelistRefusesUnlistedNames() throws Exception {
        run("join Alice", "op Alice");
        configure("security.op-whitelist.enabled", true);
        run("Alice: /op Bob " + password);
        assertSaw("[to Alice] That player is not on the OPShield op whitelist.");
        assertFalse(server.isOp("Bob"));
    }

    @Test
    void namespacedAndAliasedOpGoThroughThePassword() {
        server.getCommandMap().register("other", new Command("op") {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                return true;
            }
        }.setAliases(List.of("makeop")));
        run("join Bob", "perm Bob opshield.op", "perm Bob opshield.bypass", "Bob: /minecraft:op Bob x");
        assertSaw("[to Bob] Wrong password.");
        assertFalse(server.isOp("Bob"));
        run("Bob: /makeop Bob " + password);
        assertTrue(server.isOp("Bob"));
    }

    @Test
    void blockedCommandForNonOps() {
        run("join Bob", "Bob: /kill");
        assertSaw("[to Bob] You are not allowed to use that command.");
        assertSaw("[Audit] Bob attempted blocked command: kill");
    }

    @Test
    void opCommandsRestrictedForOps() throws Exception {
        configure("restrict_op_commands", true);
        run("join Alice", "op Alice", "Alice: /stop");
        assertSaw("[to Alice] That command is restricted for operators on this server.");
        assertSaw("[Audit] Alice (OP) attempted restricted command: stop");
    }

    @Test
    void bypassSkipsBlockedCommands() throws Exception {
        run("join Bob", "perm Bob opshield.bypass", "Bob: /kill");
        assertSaw("[to Bob] Unknown command: kill");
        configure("permissions.enable_bypass", false);
        run("Bob: /kill");
        assertSaw("[to Bob] You are not allowed to use that command.");
    }

    @Test
    void shadowBanFakesSuccessAndEscalates() throws Exception {
        configure("auto_punishment.enabled", true, "shadow_ban.auto_punish_level", 2);
        run("join Bob", "Bob: /gamemode creative");
        assertSaw("[to Bob] Set own game mode to Creative Mode");
        assertSaw("[Audit] Bob shadow-ban level → 1");
        assertFalse(saw("not allowed"));
        run("Bob: /give Bob diamond");
        assertSaw("[to Bob] Gave 64 items");
        assertSaw("Bob left the game (kicked: Kicked by OPShield for repeated restricted commands.)");
    }

    @Test
    void autoPunishmentAfterThreshold() throws Exception {
        configure("auto_punishment.enabled", true, "auto_punishment.threshold", 2,
                "auto_punishment.command", "ban", "shadow_ban.enabled", false);
        run("join Bob", "Bob: /gamemode creative");
        assertTrue(server.getBans().isEmpty());
        run("Bob: /give Bob diamond");
        assertEquals(BanList.Type.NAME, server.getBans().get(0).type());
        assertEquals("Bob", server.getBans().get(0).target());
        assertSaw("Bob left the game (kicked: Banned by OPShield for repeated restricted commands.)");
    }

    @Test
    void tooManyAccountsFromOneAddress() throws Exception {
        configure("ip_limit.max_accounts", 1, "ip_limit.auto_punish", true);
        run("join Bob 10.1.1.1", "join Eve 10.1.1.1");
        assertSaw("[to Eve] Too many accounts have joined from your address.");
        assertSaw("[Audit] IP limit triggered for 10.1.1.1 — 2 accounts in 300s.");
        assertSaw("Eve left the game (kicked:");
        assertFalse(saw("[to Bob] Too many accounts"));
    }

    @Test
    void managementCommands() throws Exception {
        run("opshield", "opshield status");
        assertSaw("[to CONSOLE] OPShield v" + server.getPlugin().getDescription().getVersion()
                + " — /opshield <reload|unlock <player|ip>|status>");
        assertSaw("[to CONSOLE] --- OPShield Status");
        run("join Bob", "perm Bob opshield.op", "Bob: /opshield status", "Bob: /opshield reload");
        assertEquals(2, count("[to Bob] You do not have permission to do that."));
        run("Bob: /op Bob x", "Bob: /op Bob x", "Bob: /op Bob x", "opshield unlock Bob", "opshield unlock 127.0.0.1");
        assertSaw("[to CONSOLE] Unlocked 'Bob'.");
        assertSaw("[to CONSOLE] Unlocked '127.0.0.1'.");
        run("Bob: /op Bob " + password);
        assertTrue(server.isOp("Bob"));
        configure("allow_op_reload", false);
        run("Bob: /opshield reload");
        assertSaw("[to Bob] Reload is disabled for in-game players.");
    }

    @Test
    void dataWrittenEveryTenSecondsAndReadAtStart() throws Exception {
        run("join Bob", "Bob: /gamemode creative");
        ticks(199);
        assertFalse(Files.readString(file("data.yml").toPath()).contains("shadow_ban_levels"));
        ticks(1);
        assertTrue(Files.readString(file("data.yml").toPath()).contains("shadow_ban_levels"));
        restart();
        run("opshield status");
        assertSaw("[to CONSOLE] Shadow-ban levels: 1");
    }

    @Test
    void auditLogPlainThenJsonAndRotation() throws Exception {
        ticks(20);
        assertTrue(Files.readString(file("audit.log").toPath()).matches(
                "\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] Configuration reloaded.\n"));
        configure("audit.format", "json");
        run("join Bob", "Bob: /kill \"a\\b\"");
        ticks(20);
        assertTrue(Files.readString(file("audit.log").toPath()).contains(
                ",\"message\":\"Bob attempted blocked command: kill \\\"a\\\\b\\\"\"}\n"));
        configure("audit.max_queue_size", 1);
        run("Bob: /kill dropped");
        ticks(20);
        assertFalse(Files.readString(file("audit.log").toPath()).contains("dropped"));

        AuditLogger logger = new AuditLogger(server.getPlugin(), dir.resolve("rotated.log").toFile());
        logger.configure(false, 20, 1, 2, 0, AuditLogger.Format.PLAIN);
        for (String mark : List.of("A", "B", "C", "D")) {
            logger.log(mark.repeat(700_000));
            logger.shutdown();
        }
        assertTrue(Files.readString(dir.resolve("rotated.log")).contains("DDD"));
        assertTrue(Files.readString(dir.resolve("rotated.log.1")).contains("CCC"));
        assertTrue(Files.readString(dir.resolve("rotated.log.2")).contains("BBB"));
        assertFalse(Files.exists(dir.resolve("rotated.log.3")));
    }

    @Test
    void languageFileFilledFromEnglish() throws Exception {
        configure("language", "de");
        var german = YamlConfiguration.loadConfiguration(file("languages/de.yml"));
        assertEquals("&aOPShield configuration reloaded.", german.getString("reload_success"));
        german.set("reload_success", "&aNeu geladen.");
        german.save(file("languages/de.yml"));
        run("opshield reload");
        assertSaw("[to CONSOLE] Neu geladen.");
    }

    @Test
    void stopWritesDataAndAudit() throws Exception {
        run("join Bob", "Bob: /kill");
        server.stop();
        assertTrue(Files.readString(file("audit.log").toPath()).contains("Bob attempted blocked command: kill"));
        assertTrue(Files.readString(file("data.yml").toPath()).contains("ip_window"));
        assertSaw("OPShield disabled.");
    }
}
