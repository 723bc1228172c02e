package app.util;

import java.security.SecureRandom;

/**
 * Random text, e.g. the tag LampDataSync gives each sync run.
 */
public class RandomGenerator {

    private static final String[] CHARACTERS = {
            "0123456789",
            "abcdefghijklmnopqrstuvwxyz",
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"};

    private static final SecureRandom random = new SecureRandom();

    /**
     * length random characters: type 0 digits, 1 lower-case letters, 2 digits and letters.
     */
    public static String generate(int type, int length) {
        String characters = CHARACTERS[type];
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(characters.charAt(random.nextInt(characters.length())));
        }
        return builder.toString();
    }
}
