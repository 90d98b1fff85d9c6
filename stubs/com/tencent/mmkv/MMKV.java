/*
 * Stand-in for com.tencent.mmkv.MMKV (the MMKV key-value store library): a small working
 * replacement, a file-backed key-value store with only the members the SDK calls.
 */
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class MMKV {
    private static final String DEFAULT_MMAP_ID = "mmkv.default";
    private static String rootDir;
    private static MMKV defaultInstance;

    // Each value is kept with a type tag ("s:" string, "i:" int), as MMKV keeps values typed.
    private final File file;
    private final Properties values = new Properties();

    private MMKV(File file) {
        this.file = file;
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
    }

    /** Sets the root folder to the app's files folder + "/mmkv" and returns it. */
    public static synchronized String initialize(Context context) {
        File dir = new File(context.getFilesDir(), "mmkv");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("cannot create " + dir);
        }
        String path = dir.getAbsolutePath();
        if (!path.equals(rootDir)) {
            rootDir = path;
            defaultInstance = null;
        }
        return rootDir;
    }

    public static synchronized MMKV defaultMMKV() {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        if (defaultInstance == null) {
            defaultInstance = new MMKV(new File(rootDir, DEFAULT_MMAP_ID));
        }
        return defaultInstance;
    }

    public synchronized boolean encode(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, "s:" + value);
        }
        return save();
    }

    public synchronized String decodeString(String key, String defaultValue) {
        String stored = values.getProperty(key);
        return stored != null && stored.startsWith("s:") ? stored.substring(2) : defaultValue;
    }

    public synchronized int decodeInt(String key, int defaultValue) {
        String stored = values.getProperty(key);
        return stored != null && stored.startsWith("i:") ? Integer.parseInt(stored.substring(2)) : defaultValue;
    }

    // Writes a temporary file and renames it over the store, so a crash never leaves half a file.
    private boolean save() {
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            values.store(out, null);
        } catch (IOException e) {
            return false;
        }
        return tmp.renameTo(file);
    }
}
