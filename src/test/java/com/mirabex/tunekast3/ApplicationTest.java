/*
 * Exercises the application object under Robolectric: its start-up wiring, module start-up driven
 * by configuration properties, the move of stored objects from an old directory into the new
 * store, the crash handler chain, and the file log switched on by a tester service. restartWith
 * rebuilds the base injector with a Config backed by a test Properties object and reruns onCreate,
 * so a changed property takes effect only through such a restart.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.axhive.utils.CustomToast;
import com.axhive.utils.TesterApp;
import com.axhive.utils.TesterServiceAccessor;
import com.google.inject.AbstractModule;
import com.google.inject.Stage;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.auto.MediaMenuItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.mirabex.tunekast3.modules.ApplicationModuleFactory;
import com.mirabex.tunekast3.utils.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    /**
     * Named through the testerClass property; the static flag records whether the application
     * created an instance through the public no-argument constructor.
     */
    public static class RecordingTester {
        static boolean created;

        public RecordingTester() {
            created = true;
        }
    }

    private final Application app = (Application) RuntimeEnvironment.getApplication();

    /**
     * Every property lookup goes to the given Properties, so an unset key reads as null, and later
     * setProperty calls on the same object are seen at the next restart.
     */
    private void restartWith(Properties properties) {
        RoboGuice.setBaseApplicationInjector(app, Stage.DEVELOPMENT, RoboGuice.newDefaultRoboModule(app),
            new AppModule(), new AbstractModule() {
                @Override
                protected void configure() {
                    bind(Config.class).toInstance(new Config(app) {
                        @Override
                        public String getProperty(String key) {
                            return properties.getProperty(key);
                        }
                    });
                }
            });
        app.onCreate();
    }

    @Test
    public void startRegistersReceiversAndSetsTheAppState() {
        assertSame(app, Application.getInstance());
        assertEquals("com.mirabex.WLXCFM.AFTER_NOTIFICATION", MediaPlayerService.AFTER_NOTIFICATION_ACTION);
        assertEquals(R.drawable.icon_notifications, MediaPlayerService.ICON_FOR_NOTIFICATION_RES);
        assertEquals(app.getString(R.string.notification_message), MediaPlayerService.DEFAULT_NOTIFICATION_TITLE);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SHARED_IS_DEBUG", false));

        // A car media status broadcast carrying the connected value must turn car mode on; idling
        // the main looper delivers it to the receiver registered at start-up.
        app.sendBroadcast(new Intent("com.google.android.gms.car.media.STATUS")
            .putExtra("media_connection_status", "media_connected"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CustomToast.carModeInformationProvider.isCarModeOn());

        // Both running flags are set first so the test can see the after-notification receiver
        // clear them.
        MainActivity.mainActivityRunning = true;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("RUNNING_INSTANCE", true).commit();
        app.sendBroadcast(new Intent(MediaPlayerService.AFTER_NOTIFICATION_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MainActivity.mainActivityRunning);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("RUNNING_INSTANCE", true));
    }

    @Test
    public void everyEnabledModuleStartsAndAFailingOneIsRemoved() {
        Properties properties = new Properties();
        // Each name becomes a support<Name> property set to true; getModule below must then return
        // a started module for every one of them.
        String[] modules = {"Flurry", "ComScore", "Omniture", "Nielsen", "HockeyApp", "AdIdProvider", "Freckle",
            "GroundTruth", "OneSignal", "Gigya", "AmazonS3", "Testing"};
        for (String module : modules) {
            properties.setProperty("support" + module, "true");
        }
        properties.setProperty("uploader", "AmazonS3");
        properties.setProperty("testerClass", RecordingTester.class.getName());
        restartWith(properties);

        ApplicationModuleFactory factory = RoboGuice.getBaseApplicationInjector(app).getInstance(ApplicationModuleFactory.class);
        for (String module : modules) {
            assertNotNull(module, factory.getModule(module));
        }
        assertTrue(RecordingTester.created);

        // A tester class that cannot be loaded must remove only the Testing module, while the
        // others, such as Gigya, still start.
        properties.setProperty("testerClass", "com.mirabex.tunekast3.NoSuchTester");
        restartWith(properties);
        factory = RoboGuice.getBaseApplicationInjector(app).getInstance(ApplicationModuleFactory.class);
        assertNull(factory.getModule("Testing"));
        assertNotNull(factory.getModule("Gigya"));
    }

    /**
     * Java serialization helpers for writing and reading the stored objects as single files.
     */
    private static void writeObject(File file, Object data) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(data);
        }
    }

    private static Object readObject(File file) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        }
    }

    @Test
    public void upgradeMovesTheOldStoreWithoutOverwriting() throws Exception {
        // Old objects sit in the temp directory; StationProfile_2 already exists in the new files
        // directory with another value, so the move must not replace it.
        File temp = app.getDir("temp", Context.MODE_PRIVATE);
        File files = app.getDir("files", Context.MODE_PRIVATE);
        writeObject(new File(temp, "TrafficEditorData"), new TrafficMaster());
        writeObject(new File(temp, "StationProfile_1"), new StationProfile());
        writeObject(new File(temp, "StationProfile_2"), new StationProfile());
        writeObject(new File(temp, "AUTO_MENU_STORAGE"), new MediaMenuItem());
        writeObject(new File(files, "StationProfile_2"), "kept");

        app.onCreate();

        assertTrue(readObject(new File(files, "TrafficEditorData")) instanceof TrafficMaster);
        assertTrue(readObject(new File(files, "StationProfile_1")) instanceof StationProfile);
        assertEquals("kept", readObject(new File(files, "StationProfile_2")));
        assertTrue(readObject(new File(files, "AUTO_MENU_STORAGE")) instanceof MediaMenuItem);
        // The source file is left in the old directory after the move.
        assertTrue(new File(temp, "StationProfile_1").exists());
    }

    @Test
    public void crashReachesThePreviousHandlerWithTheLastLogLines() {
        AtomicReference<Throwable> passed = new AtomicReference<Throwable>();
        // The current default handler is kept so it can be put back after the test.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A recording handler becomes the previous handler that the app's handler must pass the
        // crash on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passed.set(ex));
        try {
            // Puts the app's handler in front of the current default one, here the recording
            // handler.
            app.setOurUncaughtedExceptionsHandlerBeforeCurrent();
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("boom"));
        } finally {
            // Restored in finally so later tests run with the runner's own handler.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }

        assertTrue(passed.get() instanceof IllegalStateException);
        // The forwarded exception keeps its type, but its message gains the recent log lines after
        // "boom\nlogs:\n", including the app's own log of the crash.
        assertTrue(passed.get().getMessage(), passed.get().getMessage().startsWith("boom\nlogs:\n"));
        assertTrue(passed.get().getMessage(), passed.get().getMessage().contains("E/Application: Uncaught Exception"));
        // Exactly one crash- file must be written under logs in the external files directory.
        File[] saved = new File(app.getExternalFilesDir(null), "logs").listFiles((dir, name) -> name.startsWith("crash-"));
        assertEquals(1, saved.length);
    }

    @Test
    public void debugFromTheTesterServiceTurnsOnTheFileLog() throws Exception {
        TesterApp.install(TesterServiceAccessor.DEBUG);
        // periodicActions is private, so it is reached through reflection.
        Method periodicActions = Application.class.getDeclaredMethod("periodicActions");
        periodicActions.setAccessible(true);

        // The first call connects to the tester service; the second runs with it connected, after
        // which the status broadcast without an extra must appear in logs/log.txt as "car media
        // connected: false".
        periodicActions.invoke(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TesterServiceAccessor.get().connected());
        periodicActions.invoke(app);
        app.sendBroadcast(new Intent("com.google.android.gms.car.media.STATUS"));
        shadowOf(Looper.getMainLooper()).idle();

        File log = new File(app.getExternalFilesDir(null), "logs/log.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("car media connected: false"));
        // Stops the tester service so it does not stay connected for later tests.
        TesterServiceAccessor.get().stop();
    }
}
