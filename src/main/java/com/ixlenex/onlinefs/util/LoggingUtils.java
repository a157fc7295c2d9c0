/*
 * Static helpers for structured logging: each overload delegates to the five-parameter log, which
 * turns message and arguments into JSON and hands it, with an optional cause, to SLF4J.
 */
package com.ixlenex.onlinefs.util;

import org.slf4j.Logger;
import org.slf4j.event.Level;

public class LoggingUtils {

    private LoggingUtils() {
    }

    public static void log(Logger logger, Level level, String message, LogArgument... logArguments) {
        // A null throwable means no cause is attached.
        log(logger, level, message, null, logArguments);
    }

    public static void log(Logger logger, Level level, String message, Throwable throwable) {
        log(logger, level, message, throwable, new LogArgument[]{});
    }

    public static void log(Logger logger, Level level, String message) {
        log(logger, level, message, null, new LogArgument[]{});
    }

    public static void log(Logger logger, Level level, String message, Throwable throwable, LogArgument... logArguments) {
        // Checking the level first skips building the map and JSON for disabled levels.
        if (logger.isEnabledForLevel(level)) {
            LogMessage logMessage = new LogMessage(message, logArguments);
            logger.atLevel(level).setMessage(logMessage.getJson()).setCause(throwable).log();
        }
    }
}
