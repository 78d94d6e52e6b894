/*
 * Small file helpers: empty or delete a directory tree, drop a .nomedia marker into a directory,
 * and strip a known suffix from a name.
 */
package com.meltatia.androidbridge.utils;

import timber.log.Timber;

import java.io.File;

public class FileUtils {
    public static void deleteRecursive(File fileOrDirectory, boolean deleteSelf) {
        // This is null for plain files and on I/O error, so recursion stops there.
        File[] files = fileOrDirectory.listFiles();
        if (files != null) {
            for (File child : files) {
                deleteRecursive(child, true);
            }
        }
        // With deleteSelf false the directory is emptied but kept; nested children are always
        // deleted.
        if (deleteSelf) {
            fileOrDirectory.delete();
        }
    }

    public static void createNoMediaFile(String dir) {
        try {
            new File(dir, ".nomedia").createNewFile();
        } catch (Throwable t) {
            Timber.d(t, t.getMessage());
            t.printStackTrace();
        }
    }

    public static String filenameWithoutExtension(String filename, String extension) {
        // Cuts extension.length() characters whether or not they match, so ("a.jpg", ".jpg") gives
        // "a". A longer extension throws StringIndexOutOfBoundsException.
        return filename.substring(0, filename.length() - extension.length());
    }
}
