/*
 * Stores one answer item's tag-to-value pairs in insertion order and reads them back as strings or
 * as integers.
 */
package de.cymetix.Types;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tagged values of one item in a server answer.
 */
public class ResultPairGroup {
    private final Map<String, String> values = new LinkedHashMap<>();

    public void put(String tag, String value) {
        // A repeated tag overwrites the earlier value but keeps the position of its first
        // insertion.
        values.put(tag, value);
    }

    public String getString(String tag) {
        return values.get(tag);
    }

    public Integer getInteger(String tag) {
        String value = values.get(tag);
        if (value == null) {
            return null;
        }

        try {
            // Null here means not an integer, e.g. "12a" or a value beyond int range.
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
