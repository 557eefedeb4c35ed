/*
 * Formats each Log call as one line holding a level letter, the class tag and the message, and
 * passes it to line(), which subclasses implement to store or write it.
 */
package com.axhive.logging;

/**
 * A Log that writes each call as one line "level/Class: message".
 */
abstract class LineLog implements Log {
    protected abstract void line(String line);

    /**
     * A null class is allowed and is tagged "(no class)"; LogFactory uses this same tag for its
     * Android log calls.
     */
    static String tag(Class clazz) {
        return clazz == null ? "(no class)" : clazz.getSimpleName();
    }

    @Override
    public void i(Class clazz, String message) {
        line("I/" + tag(clazz) + ": " + message);
    }

    @Override
    public void w(Class clazz, String message) {
        line("W/" + tag(clazz) + ": " + message);
    }

    @Override
    public void e(Class clazz, String message) {
        line("E/" + tag(clazz) + ": " + message);
    }

    @Override
    public void e(Class clazz, String message, Throwable throwable) {
        // Only the throwable's toString goes into the line; a subclass that wants the stack trace
        // overrides this.
        line("E/" + tag(clazz) + ": " + message + ": " + throwable);
    }

    @Override
    public void close() {
    }
}
