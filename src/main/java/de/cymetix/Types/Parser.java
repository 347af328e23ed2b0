/*
 * Parses text as an int after trimming it, and returns the caller's default for null, malformed or
 * out-of-range input.
 */
package de.cymetix.Types;

public class Parser {
    public static int parseInteger(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }

        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }
}
