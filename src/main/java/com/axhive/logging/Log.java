package com.axhive.logging;

/**
 * One log output. Every call names the class that logs.
 */
public interface Log {
    void i(Class clazz, String message);

    void w(Class clazz, String message);

    void e(Class clazz, String message);

    void e(Class clazz, String message, Throwable throwable);

    void close();
}
