/*
 * Logging contract for tagged messages, throwables at four levels, and explicit flush and close.
 */
package com.dorrevex.internals;

public interface PushLogger {
    void flush();

    void log(String tag);

    void logWithTag(String tag, String message);

    void logError(String tag, Throwable e);

    void logException(Throwable e);

    void close();

    void warn(Throwable e);

    void info(Throwable e);

    void debug(Throwable e);

    void error(Throwable e);
}
