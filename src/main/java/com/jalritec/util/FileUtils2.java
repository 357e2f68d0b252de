package com.jalritec.util;

import java.io.File;

/**
 * Deleting files and directory trees. The flag says whether a directory itself goes too (true) or
 * only its contents (false); a plain file is always deleted.
 */
public class FileUtils2 {

    public static boolean deleteFile(File file, boolean deleteSelf) {
        if (file == null || !file.exists()) {
            return false;
        }
        boolean ok = true;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    ok &= deleteFile(child, true);
                }
            }
            if (deleteSelf) {
                ok &= file.delete();
            }
        } else {
            ok = file.delete();
        }
        return ok;
    }

    public static boolean deleteFiles(File file, boolean deleteSelf) {
        return deleteFile(file, deleteSelf);
    }

    public static boolean deleteDirectory(File dir, boolean deleteSelf) {
        return deleteFile(dir, deleteSelf);
    }

    public static boolean deleteDir(File dir, boolean deleteSelf) {
        return deleteFile(dir, deleteSelf);
    }

    public static boolean clearDirectory(File dir, boolean deleteSelf) {
        return deleteFile(dir, deleteSelf);
    }
}
