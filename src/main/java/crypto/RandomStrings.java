package crypto;

import java.security.SecureRandom;

/**
 * Random strings of ASCII letters and digits, one byte per character (used as AES keys).
 */
public abstract class RandomStrings {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String generate(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // 62 symbols give about 5.95 bits each, so 16 characters carry about 95 bits. nextInt
            // keeps each pick uniform.
            builder.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return builder.toString();
    }
}
