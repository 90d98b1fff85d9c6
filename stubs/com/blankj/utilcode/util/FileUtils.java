/*
 * Stand-in for com.blankj.utilcode.util.FileUtils (AndroidUtilCode): the members the SDK calls,
 * written with java.io.
 */
package com.blankj.utilcode.util;

import java.io.File;

public final class FileUtils {
    private FileUtils() {
    }

    /** Makes the folder (and its parents) unless it exists; true when a folder stands there. */
    public static boolean createOrExistsDir(String dirPath) {
        if (dirPath == null || dirPath.trim().isEmpty()) {
            return false;
        }
        File file = new File(dirPath);
        return file.exists() ? file.isDirectory() : file.mkdirs();
    }
}
