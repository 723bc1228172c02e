/*
 * Wraps android Log and AppLogger. Long debug text is split into chunks, and extra arguments are
 * paired into labelled "<---------->%s" segments. One method sets up AppLogger. Each varargs
 * method logs nothing when the array itself is null.
 */
package app.util;

import android.util.Log;

import app.log.AppLogger;
import app.log.LoggerLevel;

public class LogHelper {
    public LogHelper() {
    }

    /**
     * Text over 3072 characters goes out in 3072-character pieces and then the rest. For example,
     * 7000 characters log as 3072, 3072 and 856. Exactly 3072 goes out in one call.
     */
    public static void logLongDebug(String tag, String msg) {
        if ((long) msg.length() > 3072L) {
            while (msg.length() > 3072) {
                String logContent = msg.substring(0, 3072);
                msg = msg.substring(3072);
                Log.d(tag, logContent);
            }

            Log.d(tag, msg);
        } else {
            Log.d(tag, msg);
        }
    }

    /**
     * With an odd count, objects[0] is the first value and then label/value pairs follow. With an
     * even count, objects[0] is a name placed after "() : ", then pairs. For example, ("load",
     * "id", 5, "size", 3) builds "load() : id<---------->%s\tsize<---------->%s" with 5 and 3 as
     * arguments. Over six arguments, s is cast to String and used as the format, so it must be a
     * String. No arguments logs s as an object.
     */
    public static void logInfo(Object s, Object... objects) {
        if (objects != null) {
            if (objects.length == 0) {
                AppLogger.debugObject(s);
            } else if (objects.length == 1) {
                AppLogger.debug(s + "<---------->%s", objects[0]);
            } else if (objects.length == 2) {
                AppLogger.debug(s + "() : " + objects[0] + "<---------->%s", objects[1]);
            } else if (objects.length == 3) {
                AppLogger.debug(s + "<---------->%s\t" + objects[1] + "<---------->%s", new Object[]{objects[0], objects[2]});
            } else if (objects.length == 4) {
                AppLogger.debug(s + "() : " + objects[0] + "<---------->%s\t" + objects[2] + "<---------->%s", new Object[]{objects[1], objects[3]});
            } else if (objects.length == 5) {
                AppLogger.debug(s + "<---------->%s\t" + objects[1] + "<---------->%s\t" + objects[3] + "<---------->%s", new Object[]{objects[0], objects[2], objects[4]});
            } else if (objects.length == 6) {
                AppLogger.debug(s + "() : " + objects[0] + "<---------->%s\t" + objects[2] + "<---------->%s\t" + objects[4] + "<---------->%s", new Object[]{objects[1], objects[3], objects[5]});
            } else {
                AppLogger.debug((String) s, objects);
            }
        }

    }

    /**
     * With no arguments or more than one, s is cast to String and must be one; a single argument
     * is appended through one placeholder.
     */
    public static void logWarn(Object s, Object... objects) {
        if (objects != null) {
            if (objects.length == 0) {
                AppLogger.warn((String) s);
            } else if (objects.length == 1) {
                AppLogger.warn(s + "<---------->%s", objects[0]);
            } else {
                AppLogger.warn((String) s, objects);
            }
        }

    }

    /**
     * The throwable is passed with each message, and s follows the same rules as in logWarn.
     */
    public static void logError(Throwable throwable, Object s, Object... objects) {
        if (objects != null) {
            if (objects.length == 0) {
                AppLogger.error(throwable, (String) s);
            } else if (objects.length == 1) {
                AppLogger.error(throwable, s + "<---------->%s", objects[0]);
            } else {
                AppLogger.error(throwable, (String) s, objects);
            }
        }

    }

    public static void configureLogger() {
        // Chains the "LogUtils" tag, LoggerLevel.NONE, compact output, stack depth 0 and stack
        // offset 2 onto AppLogger.
        AppLogger.init("LogUtils").logLevel(LoggerLevel.NONE).compact().stackDepth(0).stackOffset(2);
    }

    /**
     * Up to three args go straight to Log.d, joined by separators with no placeholders. Four to
     * six go through the tagged AppLogger with the same pairing as logInfo. More than six use
     * message as the format, so it must be a String, as it must with none.
     */
    public static void logDebugTagged(String tag, Object message, Object... args) {
        if (args != null) {
            if (args.length == 0) {
                Log.d(tag, (String) message);
            } else if (args.length == 1) {
                Log.d(tag, message + "<---------->" + args[0]);
            } else if (args.length == 2) {
                Log.d(tag, message + "<---------->" + args[0] + "<---------->" + args[1]);
            } else if (args.length == 3) {
                Log.d(tag, message + "<---------->" + args[0] + "<---------->" + args[1] + "<---------->" + args[2]);
            } else if (args.length == 4) {
                AppLogger.tag(tag).log(message + "() : " + args[0] + "<---------->%s\t" + args[2] + "<---------->%s", new Object[]{args[1], args[3]});
            } else if (args.length == 5) {
                AppLogger.tag(tag).log(message + "<---------->%s\t" + args[1] + "<---------->%s\t" + args[3] + "<---------->%s", new Object[]{args[0], args[2], args[4]});
            } else if (args.length == 6) {
                AppLogger.tag(tag).log(message + "() : " + args[0] + "<---------->%s\t" + args[2] + "<---------->%s\t" + args[4] + "<---------->%s", new Object[]{args[1], args[3], args[5]});
            } else {
                AppLogger.tag(tag).log((String) message, args);
            }
        }

    }

    /**
     * message must not be null, since toString is called on it.
     */
    public static void logObject(Object message) {
        AppLogger.printText(message.toString());
    }
}
