package com.axhive.logging;

import java.util.ArrayDeque;

/**
 * Keeps the last lines logged in memory, so a crash report can carry them. Closing keeps them.
 */
public class SaveLastLogger extends LineLog {
    private final int maxLines;
    private final ArrayDeque<String> lines = new ArrayDeque<String>();

    public SaveLastLogger(int maxLines) {
        this.maxLines = maxLines;
    }

    @Override
    protected synchronized void line(String line) {
        lines.addLast(line);
        while (lines.size() > maxLines) {
            lines.removeFirst();
        }
    }

    public synchronized String getLastLogs() {
        return String.join("\n", lines);
    }
}
