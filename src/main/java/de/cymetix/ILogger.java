/*
 * Declares the five log levels, VERBOSE through ERROR, in that order.
 */
package de.cymetix;

public interface ILogger {
    enum LEVEL {
        VERBOSE, DEBUG, INFO, WARN, ERROR
    }
}
