package dev.synozo.opshield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.BanList;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import dev.synozo.opshield.manager.LockoutManager;
import dev.synozo.opshield.manager.ShadowBanManager;
import standin.StandInServer;

/**
 * The rules that the features rest on.
 */
class RulesTest extends StandInTestBase {
    private static final long MINUTE = 60_000L;
    private static final long DAY    = 86_400_000L;

    @Test
    void lockoutDoublesCapsAtADayAndDecays() {
        LockoutManager manager = new LockoutManager(Logger.getAnonymousLogger());
        for (long expected : new long[] {MINUTE, 2 * MINUTE, 4 * MINUTE}) {
            assertTrue(manager.recordFailure("a", 1, MINUTE, DAY));
            assertEquals(expected, manager.getRemainingMs("a"), 1_000);
        }
        manager.recordFailure("b", 1, 20 * 3_600_000L, DAY);
        manager.recordFailure("b", 1, 20 * 3_600_000L, DAY);
        assertEquals(DAY, manager.getRemainingMs("b"), 1_000);

        manager.importSnapshot(Map.of("c", LockoutManager.LockoutRecord.restore(
                0, 5, System.currentTimeMillis() - 2 * DAY, 0)));
        manager.recordFailure("c", 1, MINUTE, DAY);
        assertEquals(1, manager.getLockoutCount("c"));
        assertFalse(manager.recordFailure("d", 2, MINUTE, DAY));
    }

    @Test
    void failureStillLocksWhenCleanupDropsTheFreshRecordFirst() throws Exception {
        LockoutManager manager = new LockoutManager(Logger.getAnonymousLogger());
        LockoutManager.LockoutRecord fresh = LockoutManager.LockoutRecord.restore(0, 0, 0, 0);
        manager.importSnapshot(Map.of("k", fresh));
        Thread failure = new Thread(() -> manager.recordFailure("k", 1, MINUTE, DAY));
        synchronized (fresh) {
            failure.start();
            while (failure.getState() != Thread.State.BLOCKED) Thread.sleep(5);
            manager.cleanupExpired(DAY);
        }
        failure.join();
        assertTrue(manager.isLockedOut("k"));
    }

    @Test
    void shadowBanPicksTheMostSpecificNonBlankMessage() {
        ShadowBanManager manager = new ShadowBanManager(Logger.getAnonymousLogger());
        assertEquals("shadow_fake_deop", manager.getFakeMessage("DeOp Bob", key -> key));
        assertEquals("shadow_fake_stop", manager.getFakeMessage("stop", key -> key));
        assertEquals("shadow_fake_op", manager.getFakeMessage("stop",
                key -> key.equals("shadow_fake_stop") ? " " : key));
        assertEquals("shadow_fake_generic", manager.getFakeMessage("weather rain", key -> key));
    }

    @Test
    void commandMatchingByNamespaceAliasPrefixAndAllowList() throws Exception {
        configure("blocked_commands", List.of("kill", "worldedit", "tp"), "allowed_commands", List.of("tp"));
        server.getCommandMap().register("other", new Command("kill") {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) { return true; }
        }.setAliases(List.of("slay")));
        run("join Bob", "Bob: /minecraft:kill", "Bob: /slay", "Bob: /worldedit:wand", "Bob: //wand",
                "Bob: /tp Bob 0 0 0", "Bob: /minecraft:tp Bob 0 0 0");
        assertEquals(4, count("[to Bob] You are not allowed to use that command."));
        assertSaw("[to Bob] Unknown command: tp Bob 0 0 0");
        assertSaw("[to Bob] Unknown command: minecraft:tp Bob 0 0 0");
    }

    @Test
    void dataYmlRoundTripAndOlderFlatMapsMigrated() throws Exception {
        server.stop();
        YamlConfiguration data = new YamlConfiguration();
        long now = System.currentTimeMillis();
        String key = "player::" + UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8));
        data.set("failed_attempts." + key, 0);
        data.set("lockout_timestamps." + key, now + 10 * MINUTE);
        data.set("lockout_count." + key, 2);
        data.set("flagged_ips.ip::gone", now - MINUTE);
        data.set("sensitive_history.player::other", List.of(now, now - DAY));
        data.save(file("data.yml"));
        start();
        run("join Bob", "perm Bob opshield.op", "Bob: /op Bob " + password, "opshield status");
        assertSaw("[to Bob] Too many wrong passwords. Try again in 10 minute(s).");
        assertSaw("[to CONSOLE] Flagged IPs: 0");
        assertSaw("[to CONSOLE] Sensitive history windows: 1");

        restart();
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(file("data.yml"));
        assertEquals(2, saved.getInt("lockout_records." + key + ".count"));
        assertFalse(saved.contains("lockout_timestamps"));
        run("join Bob", "perm Bob opshield.op", "Bob: /op Bob " + password);
        assertSaw("[to Bob] Too many wrong passwords.");
    }

    @Test
    void passwordVerifyErrorPathsGiveFalse() {
        String hash = PasswordHasher.hashForStorage("pw");
        assertTrue(PasswordHasher.verify("pw", hash));
        assertFalse(PasswordHasher.verify("", hash));
        assertFalse(PasswordHasher.verify("pw", null));
        assertFalse(PasswordHasher.verify("pw", "pbkdf2$abc$!!$??"));
        assertFalse(PasswordHasher.verify("pw", "pbkdf2$0$AAAA$AAAA"));
        assertFalse(PasswordHasher.verify("pw", hash.substring(0, hash.lastIndexOf('$'))));
        assertFalse(PasswordHasher.verify("pw", "zz".repeat(32)));
        String emptySha256 = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";
        assertFalse(PasswordHasher.verify("", emptySha256));
        assertFalse(PasswordHasher.verify("pw", emptySha256));
        assertNull(PasswordHasher.upgradeHashIfNeeded("pw", hash));
    }

    @Test
    void autoPunishmentModesBanIpCustomAndFirewall() throws Exception {
        configure("auto_punishment.enabled", true, "auto_punishment.threshold", 1,
                "shadow_ban.enabled", false, "auto_punishment.command", "ban-ip");
        run("join Bob 10.2.2.2", "Bob: /give Bob diamond");
        assertEquals(new StandInServer.Ban(BanList.Type.IP, "10.2.2.2", "[OPShield] Auto-punishment", "OPShield"),
                server.getBans().get(0));

        configure("auto_punishment.command", "custom", "auto_punishment.custom_command", "say {player} {ip}");
        run("join Eve 10.3.3.3", "Eve: /give Eve diamond");
        assertSaw("[to CONSOLE] Unknown command: say Eve 10.3.3.3");

        configure("auto_punishment.command", "firewall", "auto_punishment.firewall_script", "touch " + dir + "/fw-{ip}");
        run("join Mal 10.4.4.4", "Mal: /give Mal diamond");
        assertSaw("Firewall skipped: disabled or not configured.");
        configure("auto_punishment.allow_unsafe_firewall_exec", true);
        run("join Mal 10.4.4.4", "Mal: /give Mal diamond");
        assertTrue(Files.exists(dir.resolve("fw-10.4.4.4")));
        configure("auto_punishment.firewall_script", "sleep 5", "auto_punishment.firewall_timeout_seconds", 1);
        run("join Mal 10.4.4.4", "Mal: /give Mal diamond");
        assertSaw("Firewall script TIMED OUT (1s): sleep 5");
    }
}
