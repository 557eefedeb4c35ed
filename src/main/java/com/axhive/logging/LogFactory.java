/*
 * Fans each log call out to the Android log and then to every logger in the loggers map. The map
 * holds SAVE_LAST from class load and, after configure(), the file logger when its preference is
 * set. setContextGetter must be called before configure() or new ConfigurationHelper, since both
 * read the context through it. Callers change preferences through ConfigurationHelper, save them,
 * and call configure() again to rebuild the file logger; SAVE_LAST is never removed, so its
 * in-memory lines survive reconfiguration.
 */
package com.axhive.logging;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * Gives one Log that writes to the Android log and to every configured logger. The set of
 * enabled loggers is kept in the context's SharedPreferences; SAVE_LAST is always there.
 */
public class LogFactory {
    public enum LogNames {
        SAVE_LAST,
        SAVE_TO_FILE_NO_ENCRYPT
    }

    public static final String LOGS_FOLDER = "logs";
    private static final String PREFERENCES = "axhive_logging";
    private static final int LAST_LINES = 200;

    private static ContextGetter contextGetter;
    /**
     * An EnumMap iterates in enum order, so SAVE_LAST gets each line before the file logger; every
     * access synchronizes on the map itself.
     */
    private static final Map<LogNames, Log> loggers = new EnumMap<LogNames, Log>(LogNames.class);

    static {
        loggers.put(LogNames.SAVE_LAST, new SaveLastLogger(LAST_LINES));
    }

    /**
     * The single Log handed out by get(); it keeps no logger list of its own, so loggers added or
     * removed later are used from the next call on.
     */
    private static final Log all = new Log() {
        @Override
        public void i(Class clazz, String message) {
            android.util.Log.i(LineLog.tag(clazz), message);
            for (Log log : snapshot()) {
                log.i(clazz, message);
            }
        }

        @Override
        public void w(Class clazz, String message) {
            android.util.Log.w(LineLog.tag(clazz), message);
            for (Log log : snapshot()) {
                log.w(clazz, message);
            }
        }

        @Override
        public void e(Class clazz, String message) {
            android.util.Log.e(LineLog.tag(clazz), message);
            for (Log log : snapshot()) {
                log.e(clazz, message);
            }
        }

        @Override
        public void e(Class clazz, String message, Throwable throwable) {
            android.util.Log.e(LineLog.tag(clazz), message, throwable);
            for (Log log : snapshot()) {
                log.e(clazz, message, throwable);
            }
        }

        @Override
        public void close() {
            for (Log log : snapshot()) {
                log.close();
            }
        }
    };

    /**
     * Copies the loggers under the lock so each one is called outside it, letting configure() swap
     * the file logger while other threads log.
     */
    private static Log[] snapshot() {
        synchronized (loggers) {
            return loggers.values().toArray(new Log[0]);
        }
    }

    public static void setContextGetter(ContextGetter getter) {
        contextGetter = getter;
    }

    /**
     * Builds the loggers that the saved configuration enables. SAVE_LAST keeps its lines.
     */
    public static void configure() {
        ConfigurationHelper helper = new ConfigurationHelper();
        synchronized (loggers) {
            // Closing the old file logger first releases its writer; a new one reopens the same
            // file in append mode, so earlier lines stay.
            Log file = loggers.remove(LogNames.SAVE_TO_FILE_NO_ENCRYPT);
            if (file != null) {
                file.close();
            }
            if (helper.isLoggerEnabled(LogNames.SAVE_TO_FILE_NO_ENCRYPT)) {
                File dir = new File(contextGetter.getContext().getExternalFilesDir(null), LOGS_FOLDER);
                loggers.put(LogNames.SAVE_TO_FILE_NO_ENCRYPT, new FileLogger(new File(dir, "log.txt")));
            }
        }
    }

    public static Log get() {
        return all;
    }

    /**
     * Null when that logger is not configured, e.g. SAVE_TO_FILE_NO_ENCRYPT before configure() or
     * while it is disabled.
     */
    public static Log getBy(LogNames name) {
        synchronized (loggers) {
            return loggers.get(name);
        }
    }

    /**
     * Appends plain lines to one file, with the time and, for errors, the stack trace.
     */
    private static class FileLogger extends LineLog {
        private final File file;
        private PrintWriter writer;
        private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

        FileLogger(File file) {
            this.file = file;
        }

        @Override
        protected synchronized void line(String line) {
            try {
                // The writer is opened on the first line and again after close(), creating the
                // logs folder if needed.
                if (writer == null) {
                    file.getParentFile().mkdirs();
                    writer = new PrintWriter(new FileWriter(file, true));
                }
                writer.println(format.format(new Date()) + " " + line);
                writer.flush();
            } catch (IOException e) {
                // Goes straight to the Android log, not through get(), which would call back into
                // this logger.
                android.util.Log.e(tag(LogFactory.class), "Can't write log file " + file, e);
            }
        }

        @Override
        public void e(Class clazz, String message, Throwable throwable) {
            // The trace is folded into the message so the whole error, with its E/ prefix, passes
            // through line() as one timestamped entry.
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            e(clazz, message + "\n" + trace);
        }

        @Override
        public synchronized void close() {
            if (writer != null) {
                writer.close();
                writer = null;
            }
        }
    }

    /**
     * Reads and changes which loggers are enabled; saveConfig() stores the change.
     */
    public static class ConfigurationHelper {
        private final SharedPreferences preferences;
        private final SharedPreferences.Editor editor;

        public ConfigurationHelper() {
            // Each helper takes its own editor; its edits are stored only by that same helper's
            // saveConfig().
            preferences = contextGetter.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            editor = preferences.edit();
        }

        public boolean isLoggerEnabled(LogNames name) {
            // Any logger other than SAVE_LAST counts as disabled when no preference is saved for
            // it.
            return name == LogNames.SAVE_LAST || preferences.getBoolean(name.name(), false);
        }

        public void enableLogger(LogNames name) {
            editor.putBoolean(name.name(), true);
        }

        public void saveConfig() {
            // commit() writes synchronously; the running loggers change only when configure() is
            // called afterwards.
            editor.commit();
        }
    }
}
