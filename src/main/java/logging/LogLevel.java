/*
 * Log severities, ordered from ALL at the lowest ordinal to OFF.
 */
package logging;

public enum LogLevel {
    ALL,
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
    FATAL,
    OFF;
}
