package com.rennoria.dex;

import java.io.File;
import java.util.ArrayList;

/**
 * File helpers for the transform and the build listener.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Every file below dir, depth first; a plain file gives a list holding only itself.
     */
    public static ArrayList<File> listFiles(File dir) {
        ArrayList<File> files = new ArrayList<File>();
        File[] children = dir.listFiles();
        if (children == null) {
            if (dir.isFile()) {
                files.add(dir);
            }
            return files;
        }
        for (File child : children) {
            files.addAll(listFiles(child));
        }
        return files;
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * child's path below root, e.g. "com/a/B.class".
     */
    public static String relativePath(File child, File root) {
        return root.getAbsoluteFile().toPath().relativize(child.getAbsoluteFile().toPath()).toString();
    }
}
