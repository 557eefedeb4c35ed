package com.axhive.logging;

import java.util.ArrayDeque;

/**
 * Keeps the last lines logged in memory, so a crash report can carry them. Closing keeps them.
 */
public class SaveLastLogger implements Log {
    private final int maxLines;
    private final ArrayDeque<String> lines = new ArrayDeque<String>();

    public SaveLastLogger(int maxLines) {
        this.maxLines = maxLines;
    }

    private synchronized void add(String level, Class clazz, String message) {
        lines.addLast(level + "/" + (clazz == null ? "(no class)" : clazz.getSimpleName()) + ": " + message);
        while (lines.size() > maxLines) {
            lines.removeFirst();
        }
    }

    @Override
    public void i(Class clazz, String message) {
        add("I", clazz, message);
    }

    @Override
    public void w(Class clazz, String message) {
        add("W", clazz, message);
    }

    @Override
    public void e(Class clazz, String message) {
        add("E", clazz, message);
    }

    @Override
    public void e(Class clazz, String message, Throwable throwable) {
        add("E", clazz, message + ": " + throwable);
    }

    @Override
    public void close() {
    }

    public synchronized String getLastLogs() {
        return String.join("\n", lines);
    }
}
