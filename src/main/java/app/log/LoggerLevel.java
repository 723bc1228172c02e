package app.log;

/** How much AppLogger prints: everything, or nothing. */
public enum LoggerLevel {
    FULL,
    NONE
}
