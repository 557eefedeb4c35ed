/*
 * Writes the SAVE_LAST logger's retained lines to crash-<millis>.txt in the logs folder under the
 * app's external files directory. With writeHprof, it also writes a heap dump under the same base
 * name. Errors are logged, not thrown.
 */
package com.mirabex.tunekast3.utils;

import android.app.Application;
import android.os.Debug;

import com.axhive.logging.LogFactory;
import com.axhive.logging.SaveLastLogger;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Saves the last log lines, and on request a heap dump, to the logs folder.
 */
@Singleton
public class LogCollector {
    private final Application application;

    @Inject
    public LogCollector(Application application) {
        this.application = application;
    }

    public void saveLog(boolean writeHprof) {
        File dir = new File(application.getExternalFilesDir(null), LogFactory.LOGS_FOLDER);
        // The result is ignored. If the folder can't be made, the FileWriter fails and the error
        // is logged below.
        dir.mkdirs();
        String name = "crash-" + System.currentTimeMillis();
        // Throws ClassCastException if the SAVE_LAST logger is not a SaveLastLogger.
        SaveLastLogger last = (SaveLastLogger) LogFactory.getBy(LogFactory.LogNames.SAVE_LAST);
        try (Writer writer = new FileWriter(new File(dir, name + ".txt"))) {
            writer.write(last.getLastLogs());
            if (writeHprof) {
                // The dump runs inside the try, so its IOException is logged too. The text file is
                // still open while the dump is written.
                Debug.dumpHprofData(new File(dir, name + ".hprof").getPath());
            }
        } catch (IOException e) {
            LogFactory.get().e(LogCollector.class, "Can't save the log", e);
        }
    }
}
