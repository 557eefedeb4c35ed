/*
 * Stores and loads objects with Java serialization, one file per key, in two private app
 * directories: a "temp" store that can be listed by pattern, read and optionally cleared, and a
 * "files" store used for backups. Every read and write goes through read and write, which log
 * failures and never throw. Callers therefore get null from a read, or nothing from a write, when
 * a file is missing, unreadable or of the wrong type.
 */
package com.mirabex.tunekast3.utils;

import android.app.Application;
import android.content.Context;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Keeps objects by key as serialized files in two stores: "temp", where the previous version kept
 * them, and "files".
 */
@Singleton
public class StorageDAO {
    private final File tempDir;
    private final File filesDir;

    @Inject
    public StorageDAO(Application application) {
        // Context.getDir creates each directory if it does not exist yet, so both stores exist
        // from construction on; keys are used directly as file names inside them.
        tempDir = application.getDir("temp", Context.MODE_PRIVATE);
        filesDir = application.getDir("files", Context.MODE_PRIVATE);
    }

    public boolean hasInFiles(String key) {
        // isFile is false both for a missing key and for a directory of that name.
        return new File(filesDir, key).isFile();
    }

    public boolean hasInTemp(String key) {
        return new File(tempDir, key).isFile();
    }

    public String[] getKeysInTemp(String regex, int flags) {
        final Pattern pattern = Pattern.compile(regex, flags);
        // Only names the whole pattern matches are kept: the regex "song_.*" takes "song_1" but
        // not "old_song_1".
        String[] keys = tempDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return pattern.matcher(name).matches();
            }
        });
        // File.list returns null when the directory cannot be listed, and callers get an empty
        // array instead.
        return keys == null ? new String[0] : keys;
    }

    public <T> T restoreDataFromTemp(Class<T> clazz, String key) {
        return restoreDataFromTempWithParam(clazz, key, false);
    }

    /**
     * Null when the key is missing or does not hold a T; removeAfterRead deletes the temp copy.
     */
    public <T> T restoreDataFromTempWithParam(Class<T> clazz, String key, boolean removeAfterRead) {
        Object data = read(new File(tempDir, key));
        if (removeAfterRead) {
            // The delete runs whether or not the read succeeded, so a corrupt or wrongly typed
            // temp entry is removed as well.
            new File(tempDir, key).delete();
        }
        // isInstance is false for null, so a missing file and a wrong type both give null rather
        // than a ClassCastException.
        return clazz.isInstance(data) ? clazz.cast(data) : null;
    }

    public Serializable restoreSerialazableFromTemp(String key) {
        return (Serializable) read(new File(tempDir, key));
    }

    public <T> T restoreDataFromFiles(Class<T> clazz, String key) {
        Object data = read(new File(filesDir, key));
        return clazz.isInstance(data) ? clazz.cast(data) : null;
    }

    public void backupDataToFiles(String key, Object data) {
        write(new File(filesDir, key), data);
    }

    public void backupSerializableToFiles(String key, Serializable data) {
        write(new File(filesDir, key), data);
    }

    private Object read(File file) {
        if (!file.isFile()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            LogFactory.get().e(StorageDAO.class, "Can't read " + file, e);
            return null;
        }
    }

    private void write(File file, Object data) {
        // FileOutputStream replaces any earlier content under the key; a failure here, such as
        // data that is not Serializable, is only logged.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(data);
        } catch (Exception e) {
            LogFactory.get().e(StorageDAO.class, "Can't write " + file, e);
        }
    }
}
