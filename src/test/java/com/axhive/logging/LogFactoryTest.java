/*
 * Checks two LogFactory loggers: the in-memory SaveLastLogger, which keeps a fixed number of
 * recent lines, and the unencrypted file logger, which is switched on through ConfigurationHelper
 * and a reconfigure.
 */
package com.axhive.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogFactoryTest {
    @Test
    public void saveLastLoggerKeepsOnlyTheLastLines() {
        // Keeps two lines, so "one" is dropped. Each line reads "level/simple class name:
        // message", and an error adds ": " plus the exception's toString.
        SaveLastLogger logger = new SaveLastLogger(2);
        logger.i(LogFactoryTest.class, "one");
        logger.w(LogFactoryTest.class, "two");
        logger.e(LogFactoryTest.class, "three", new IllegalStateException("boom"));
        logger.close();

        assertEquals("W/LogFactoryTest: two\nE/LogFactoryTest: three: java.lang.IllegalStateException: boom",
            logger.getLastLogs());
    }

    @Test
    public void enabledFileLoggerAppendsPlainLinesAfterReconfigure() throws Exception {
        // The helper and the file logger need a Context, which the Robolectric application
        // supplies here.
        LogFactory.setContextGetter(RuntimeEnvironment::getApplication);
        LogFactory.ConfigurationHelper helper = new LogFactory.ConfigurationHelper();
        assertFalse(helper.isLoggerEnabled(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT));
        helper.enableLogger(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT);
        helper.saveConfig();
        // The old logger is closed before configure builds new loggers from the saved config; the
        // second close flushes the file before it is read.
        LogFactory.get().close();
        LogFactory.configure();

        LogFactory.get().i(LogFactoryTest.class, "to the file");
        LogFactory.get().close();

        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "logs/log.txt");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("I/LogFactoryTest: to the file"));
        // A fresh helper that reads the logger as enabled shows that saveConfig persisted the
        // change.
        assertTrue(new LogFactory.ConfigurationHelper().isLoggerEnabled(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT));
    }
}
