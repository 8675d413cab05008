package dev.synozo.opshield.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Manages brute-force lockout state per key using a single
 * {@link ConcurrentHashMap}.
 *
 * <h3>Thread-safety</h3>
 * Record-level mutations are serialised with {@code synchronized(rec)}.
 * {@link #isLockedOut(String)} is guarded by the same lock so that checking
 * and clearing an expired lockout happen atomically.
 *
 * <h3>Exponential backoff</h3>
 * On each lockout the lockout {@code count} is incremented. The lockout
 * duration doubles: {@code baseDuration × 2^(count-1)}, capped at 24 h. The
 * counter decays to zero once the last lockout is older than {@code decayMs}.
 */
public final class LockoutManager {

    /** Mutable entry for a single monitored key. */
    public static final class LockoutRecord {
        /** Consecutive failed attempts since last lockout or clear. */
        public volatile int attempts;
        /** Total lockout events — drives exponential backoff duration. */
        public volatile int count;
        /** Epoch ms of the most recent lockout trigger, or 0 if never. */
        public volatile long lastLockoutAtMs;
        /** Epoch ms when the active lockout expires, or 0 if not locked. */
        public volatile long expiryMs;

        LockoutRecord(int attempts, int count, long lastLockoutAtMs, long expiryMs) {
            this.attempts        = attempts;
            this.count           = count;
            this.lastLockoutAtMs = lastLockoutAtMs;
            this.expiryMs        = expiryMs;
        }

        /** Factory for recreating a record from persisted values. */
        public static LockoutRecord restore(int attempts, int count, long lastLockoutAtMs, long expiryMs) {
            return new LockoutRecord(attempts, count, lastLockoutAtMs, expiryMs);
        }
    }

    private final ConcurrentHashMap<String, LockoutRecord> records = new ConcurrentHashMap<>();
    private final Logger logger;

    public LockoutManager(Logger logger) {
        this.logger = logger;
    }

    // ── Core operations ───────────────────────────────────────────────────────

    /**
     * Records a failed attempt for {@code key}. When {@code maxAttempts} is
     * reached, a lockout is applied and the method returns {@code true}.
     *
     * <p>Applies exponential backoff: the lockout {@code count} doubles the
     * lockout duration each time, and resets after {@code decayMs} without a lockout.
     *
     * @param key         unique identifier of the monitored entity
     * @param maxAttempts failures before lockout triggers
     * @param baseDurationMs base lockout duration; doubled per prior lockout
     * @param decayMs     elapsed ms after last lockout before counter resets to 0
     * @return {@code true} if this failure triggered a new lockout
     */
    public boolean recordFailure(String key, int maxAttempts,
                                  long baseDurationMs, long decayMs) {
        final long now = System.currentTimeMillis();
        // A record is only ever created here; the query methods never add entries. Locking is per
        // record, so different keys never block each other.
        LockoutRecord rec = records.computeIfAbsent(key,
                k -> new LockoutRecord(0, 0, 0, 0));

        synchronized (rec) {
            // cleanupExpired removes records under this lock. If it dropped this fresh record
            // before the lock was taken, start again on the record now mapped.
            if (records.get(key) != rec) return recordFailure(key, maxAttempts, baseDurationMs, decayMs);
            // Active lockouts are not checked here. Failures reported while locked still count,
            // and on reaching maxAttempts they start a new lockout from now at the next backoff
            // step. With maxAttempts of 1 or less, every failure locks.
            rec.attempts++;
            if (rec.attempts < maxAttempts) return false;

            // Check if lockout counter should decay
            int count = (rec.lastLockoutAtMs > 0 && (now - rec.lastLockoutAtMs) > decayMs)
                    ? 0 : rec.count;

            count++;
            // Exponential backoff: duration = base × 2^(count-1), max 24 h
            int shift = Math.min(count - 1, 20);
            // Capping the shift at 20 keeps base × 2^shift within long range for bases up to about
            // 8.7e12 ms. For example, a base of 60 000 ms on the third lockout gives shift 2 and
            // 240 000 ms. Any product above 86 400 000 ms is clamped to 24 h.
            long durationMs = Math.min(baseDurationMs * (1L << shift), 86_400_000L);

            rec.count           = count;
            rec.lastLockoutAtMs = now;
            rec.expiryMs        = now + durationMs;
            // Attempts restart at zero, so the next lockout again needs maxAttempts fresh
            // failures.
            rec.attempts        = 0;

            // Minutes are truncated, so a 30 000 ms lockout logs as 0 min(s).
            logger.fine("LockoutManager: key=" + key + " locked out for "
                    + (durationMs / 60_000) + " min(s), count=" + count);
            return true;
        }
    }

    /**
     * Copies a lockout state onto another key without incrementing
     * {@code attempts}; the target's pending attempts are reset.
     *
     * @param mirrorKey       target key to update
     * @param expiryMs        lockout expiry timestamp
     * @param count           lockout counter to mirror
     * @param lastLockoutAtMs last-lockout timestamp to mirror (for decay)
     */
    public void mirrorLockout(String mirrorKey, long expiryMs,
                               int count, long lastLockoutAtMs) {
        // Only lockout state is written. Carrying count and lastLockoutAtMs over lets the target's
        // next lockout continue the same backoff step and decay window.
        LockoutRecord mirror = records.computeIfAbsent(mirrorKey,
                k -> new LockoutRecord(0, 0, 0, 0));
        synchronized (mirror) {
            if (records.get(mirrorKey) != mirror) {
                mirrorLockout(mirrorKey, expiryMs, count, lastLockoutAtMs);
                return;
            }
            mirror.expiryMs        = expiryMs;
            mirror.count           = count;
            mirror.lastLockoutAtMs = lastLockoutAtMs;
            mirror.attempts        = 0;
        }
    }

    // ── Queries ───────────────────────────────────────────────────────────────

    /**
     * Atomically checks whether {@code key} is currently locked out,
     * clearing an expired lockout in place.
     *
     * @return {@code true} if a lockout is active and has not yet expired
     */
    public boolean isLockedOut(String key) {
        LockoutRecord rec = records.get(key);
        if (rec == null) return false;
        long now = System.currentTimeMillis();
        synchronized (rec) {
            // An expiryMs of 0 means the key was never locked or was already cleared, so nothing
            // is written. An expired lockout resets attempts but keeps count and lastLockoutAtMs,
            // so backoff keeps escalating until the decay window passes.
            if (rec.expiryMs <= 0 || rec.expiryMs <= now) {
                if (rec.expiryMs > 0) {
                    // Expired — clear in-place
                    rec.expiryMs = 0;
                    rec.attempts = 0;
                }
                return false;
            }
            return true;
        }
    }

    /**
     * Returns the remaining lockout time for {@code key} in milliseconds,
     * or {@code 0} if the key is not currently locked out.
     */
    public long getRemainingMs(String key) {
        LockoutRecord rec = records.get(key);
        if (rec == null) return 0;
        // Unlike isLockedOut, this does not clear an expired lockout; a past expiry just yields 0
        // through the max.
        long remaining = rec.expiryMs - System.currentTimeMillis();
        return Math.max(0, remaining);
    }

    /** Returns the raw expiry timestamp for {@code key}, or 0 if not tracked. */
    public long getExpiryMs(String key) {
        LockoutRecord rec = records.get(key);
        return rec == null ? 0 : rec.expiryMs;
    }

    /** Returns the lockout count for {@code key}. */
    public int getLockoutCount(String key) {
        LockoutRecord rec = records.get(key);
        return rec == null ? 0 : rec.count;
    }

    /** Returns the epoch ms of the last lockout event for {@code key}, or 0. */
    public long getLastLockoutAtMs(String key) {
        LockoutRecord rec = records.get(key);
        return rec == null ? 0 : rec.lastLockoutAtMs;
    }

    // ── Management ────────────────────────────────────────────────────────────

    /**
     * Fully clears the record for {@code key}, removing the entry entirely.
     *
     * @return {@code true} if a record existed and was removed
     */
    public boolean clear(String key) {
        // Removal also drops the backoff count, so the key's next lockout starts again at the base
        // duration.
        return records.remove(key) != null;
    }

    /**
     * Removes entries that are expired ({@code expiryMs <= now}), have no
     * pending attempts, and whose last lockout is not within {@code decayMs}.
     *
     * @param decayMs the decay window — entries locked out more recently are kept
     */
    public void cleanupExpired(long decayMs) {
        long now = System.currentTimeMillis();
        // Each record is checked under its own lock. Entries that were never locked out and have
        // no pending attempts are always removed.
        records.entrySet().removeIf(e -> {
            LockoutRecord rec = e.getValue();
            synchronized (rec) {
                // Keep if still locked
                if (rec.expiryMs > now) return false;
                // Keep if there are pending attempts (partial strikes before lockout)
                if (rec.attempts > 0) return false;
                // Prune unless the last lockout is still within the decay window. The entry is
                // removed while the lock is held, so a failure recorded next sees it gone.
                return !(rec.lastLockoutAtMs > 0 && (now - rec.lastLockoutAtMs) < decayMs)
                        && records.remove(e.getKey(), rec);
            }
        });
    }

    // ── Persistence support ───────────────────────────────────────────────────

    /**
     * Returns a snapshot of all current records keyed by their map key.
     */
    public Map<String, LockoutRecord> exportSnapshot() {
        Map<String, LockoutRecord> snapshot = new HashMap<>();
        for (Map.Entry<String, LockoutRecord> e : records.entrySet()) {
            LockoutRecord r = e.getValue();
            // Copying under the record lock keeps the four fields of each copy consistent with one
            // another. The snapshot as a whole is not taken atomically across keys.
            synchronized (r) {
                // Create a fresh copy for thread safety
                snapshot.put(e.getKey(), new LockoutRecord(
                        r.attempts, r.count, r.lastLockoutAtMs, r.expiryMs));
            }
        }
        return snapshot;
    }

    /**
     * Restores records from a previously exported snapshot.
     * Existing records for the same key are overwritten.
     */
    public void importSnapshot(Map<String, LockoutRecord> snapshot) {
        for (Map.Entry<String, LockoutRecord> e : snapshot.entrySet()) {
            // Keys absent from the snapshot keep their current records.
            records.put(e.getKey(), e.getValue());
        }
    }

    /** Returns all keys currently tracked. */
    public List<String> allKeys() {
        return new ArrayList<>(records.keySet());
    }
}
