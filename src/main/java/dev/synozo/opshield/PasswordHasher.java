package dev.synozo.opshield;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Hashes and verifies the op password. A stored hash reads
 * {@code pbkdf2$<iterations>$<salt>$<hash>} (Base64), so a hash keeps verifying after the
 * iteration count changes. The legacy format is the plain SHA-256 of the password as 64 hex
 * digits.
 */
public final class PasswordHasher {
    private static final String PREFIX       = "pbkdf2";
    private static final String ALGORITHM    = "PBKDF2WithHmacSHA256";
    private static final int    SALT_BYTES   = 16;
    private static final int    KEY_BITS     = 256;
    private static final Pattern LEGACY_HASH = Pattern.compile("[0-9a-fA-F]{64}");

    private static final SecureRandom RANDOM = new SecureRandom();
    private static volatile int iterations   = 120_000;

    private PasswordHasher() { }

    /**
     * The iteration count for new hashes.
     */
    public static void setIterations(int count) { iterations = count; }

    /**
     * A new PBKDF2 hash of the password with a random salt, in the stored format.
     */
    public static String hashForStorage(String password) {
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        int count = iterations;
        Base64.Encoder b64 = Base64.getEncoder();
        try {
            return PREFIX + "$" + count + "$" + b64.encodeToString(salt) + "$"
                    + b64.encodeToString(pbkdf2(password, salt, count));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("PBKDF2 is not available", ex);
        }
    }

    public static boolean isLegacyHash(String storedHash) {
        return storedHash != null && LEGACY_HASH.matcher(storedHash).matches();
    }

    /**
     * True only when the password matches the stored hash in either format. An empty password or
     * a null or malformed hash gives false; this never throws.
     */
    public static boolean verify(String password, String storedHash) {
        if (password == null || password.isEmpty() || storedHash == null) return false;
        try {
            if (isLegacyHash(storedHash)) {
                byte[] expected = HexFormat.of().parseHex(storedHash);
                byte[] actual   = MessageDigest.getInstance("SHA-256")
                        .digest(password.getBytes(StandardCharsets.UTF_8));
                return MessageDigest.isEqual(expected, actual);
            }
            String[] parts = storedHash.split("\\$");
            if (parts.length != 4 || !PREFIX.equals(parts[0])) return false;
            Base64.Decoder b64 = Base64.getDecoder();
            byte[] expected = b64.decode(parts[3]);
            if (expected.length == 0) return false;
            byte[] actual = pbkdf2(password, b64.decode(parts[2]), Integer.parseInt(parts[1]));
            return MessageDigest.isEqual(expected, actual);
        } catch (GeneralSecurityException | RuntimeException ex) {
            return false;
        }
    }

    /**
     * A new PBKDF2 hash when the stored hash is legacy and the password matches it; otherwise
     * null.
     */
    public static String upgradeHashIfNeeded(String password, String storedHash) {
        return isLegacyHash(storedHash) && verify(password, storedHash) ? hashForStorage(password) : null;
    }

    private static byte[] pbkdf2(String password, byte[] salt, int count) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, count, KEY_BITS);
        try {
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }
}
