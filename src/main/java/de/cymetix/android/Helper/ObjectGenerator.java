/*
 * Shares one Gson instance, created when the nested class loads, through a static getter.
 */
package de.cymetix.android.Helper;

public class ObjectGenerator {
    public static class Gson {
        private static final com.google.gson.Gson instance = new com.google.gson.Gson();

        public static com.google.gson.Gson get() {
            return instance;
        }
    }
}
