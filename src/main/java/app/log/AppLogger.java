package app.log;

import android.util.Log;

/**
 * The app's logger: format-style messages under one tag, written to logcat while the level set by
 * init(...).logLevel(...) is FULL. tag(String) gives a printer that logs once under another tag.
 */
public final class AppLogger {

    private static final Settings settings = new Settings();

    private AppLogger() {
    }

    /** Settings of the logger, chained from init. */
    public static final class Settings {
        String tag = "AppLogger";
        LoggerLevel level = LoggerLevel.FULL;
        boolean compact;
        int stackDepth = 2;
        int stackOffset;

        public Settings logLevel(LoggerLevel level) {
            this.level = level;
            return this;
        }

        /** Leaves the thread name out of each line. */
        public Settings compact() {
            this.compact = true;
            return this;
        }

        /** How many calling methods each line names. */
        public Settings stackDepth(int depth) {
            this.stackDepth = depth;
            return this;
        }

        /** How many frames above the logger's own are skipped when naming the callers. */
        public Settings stackOffset(int offset) {
            this.stackOffset = offset;
            return this;
        }
    }

    /** A printer under a one-off tag. */
    public static final class Printer {
        private final String tag;

        Printer(String tag) {
            this.tag = tag;
        }

        public void log(String message, Object... args) {
            print(Log.DEBUG, tag, null, message, args);
        }
    }

    public static Settings init(String tag) {
        settings.tag = tag;
        return settings;
    }

    public static Printer tag(String tag) {
        return new Printer(tag);
    }

    public static void debug(String message, Object... args) {
        print(Log.DEBUG, settings.tag, null, message, args);
    }

    public static void debugObject(Object object) {
        print(Log.DEBUG, settings.tag, null, String.valueOf(object));
    }

    public static void warn(String message, Object... args) {
        print(Log.WARN, settings.tag, null, message, args);
    }

    public static void error(Throwable throwable, String message, Object... args) {
        print(Log.ERROR, settings.tag, throwable, message, args);
    }

    /** Logs the text as it is, without formatting. */
    public static void printText(String text) {
        print(Log.DEBUG, settings.tag, null, text);
    }

    private static void print(int priority, String tag, Throwable throwable, String message, Object... args) {
        if (settings.level == LoggerLevel.NONE) {
            return;
        }
        String text = args == null || args.length == 0 ? message : String.format(message, args);
        StringBuilder line = new StringBuilder();
        if (!settings.compact) {
            line.append('[').append(Thread.currentThread().getName()).append("] ");
        }
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // frames: getStackTrace, print, the public AppLogger method, then its callers
        int first = 3 + settings.stackOffset;
        for (int i = first; i < first + settings.stackDepth && i < trace.length; i++) {
            line.append(trace[i].getClassName()).append('.').append(trace[i].getMethodName()).append(' ');
        }
        line.append(text);
        if (throwable != null) {
            line.append('\n').append(Log.getStackTraceString(throwable));
        }
        Log.println(priority, tag, line.toString());
    }
}
