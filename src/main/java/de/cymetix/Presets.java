/*
 * Holds two mutable static defaults: asyncBlockSize of 100 and albumYearSortDesc set to true.
 */
package de.cymetix;

public class Presets {
    public static int asyncBlockSize = 100;
    public static boolean albumYearSortDesc = true;
}
